/*
 * Each update rebuilds the hulls of the groups from EstimationFireSplitComponent's latest split,
 * then rates each hull from the fire simulator's saved estimates. The rating covers which burning
 * buildings are worth extinguishing and the water they need, whether the fire reaches little
 * outside the hull, whether most of it is burnt out or soon will be, and whether another hull
 * encloses it. evaluate is the only method that sets these fields, so before the first update a
 * hull's worthy set is null and its flags are false.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 估计火团的凸包, 并评估每个团: 值得灭的建筑, 需要的水, 是否被别的团覆盖, 对团外影响是否很小, 是否快烧完了
 */
public class EstimationFireConvexHullComponent
		extends AbstractFireConvexHullComponent<EstimationFireConvexHullComponent.HullForEstimation>
		implements AntComponent {

	private static final Log log = LogFactory.getLog(EstimationFireConvexHullComponent.class);

	/** 预计这么多个时钟内烧完的建筑不值得灭 */
	private static final int BURN_OUT_SOON_TIME = 3;
	/**
	 * A hull whose summed connection values to outside buildings that can still catch fire fall
	 * below this counts as having little outer affection.
	 */
	private static final double LITTLE_OUTER_AFFECTION = 0.1;
	/**
	 * The share of a hull's buildings that must be either not burning or burning out soon for the
	 * hull to count as dying.
	 */
	private static final double DYING_RATE = 0.8;

	private AgentContext context;
	private EstimationFireSplitComponent efs;
	private FireSimulatorComponent fsc;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		efs = (EstimationFireSplitComponent) context.getAntComponentKit().getAntComponent(EstimationFireSplitComponent.class);
		fsc = (FireSimulatorComponent) context.getAntComponentKit().getAntComponent(FireSimulatorComponent.class);
	}

	@Override
	public void update() {
		calHull();
		for (HullForEstimation hull : getHulls()) {
			evaluate(hull);
		}
	}

	@Override
	protected AbstractFireSpliteComponent getFireSpliteComponent() {
		return efs;
	}

	@Override
	protected HullForEstimation newHullInstance(List<FireBuilding> buildingsOnHull, Set<FireBuilding> buildingsInHull, int id) {
		return new HullForEstimation(buildingsOnHull, buildingsInHull, id);
	}

	private static boolean isBurning(FireBuilding fireBuilding) {
		int fieryness = fireBuilding.getCurrentEstiFieryness();
		return fieryness >= 1 && fieryness <= 3;
	}

	private boolean isBurningOutSoon(FireBuilding fireBuilding) {
		int burntOutTime = fsc.getBurntOutTime(fireBuilding.getBuilding().getID());
		// A burnt-out time of -1 never counts as soon. At time 50, a burnt-out time of 53 counts
		// and 54 does not.
		return burntOutTime != -1 && burntOutTime - context.getTimestamp() <= BURN_OUT_SOON_TIME;
	}

	/**
	 * 值得灭的建筑: 估计正在烧, 不会很快烧完, 并且连着团外还能烧起来的建筑
	 */
	private void evaluate(HullForEstimation hull) {
		Set<FireBuilding> inHull = hull.getBuildingsInHull();
		hull.worthyBuildings = new LinkedHashSet<FireBuilding>();
		hull.waterQuantityToExtinguish = 0;
		double outerAffection = 0;
		int dyingCount = 0;
		for (FireBuilding fireBuilding : inHull) {
			boolean burning = isBurning(fireBuilding);
			boolean burningOutSoon = burning && isBurningOutSoon(fireBuilding);
			// Buildings that are not burning and buildings burning out soon both count toward
			// dying, but only burning buildings go on to the affection check.
			if (!burning || burningOutSoon) {
				dyingCount++;
			}
			if (!burning) {
				continue;
			}
			double affection = 0;
			for (Map.Entry<FireBuilding, Float> entry : fireBuilding.getNearFireBuildings().entrySet()) {
				FireBuilding near = entry.getKey();
				// Counts only neighbours outside this group that are neither burning nor burnt out
				// (8); the value added is the share of this building's rays that hit that
				// neighbour.
				if (!inHull.contains(near) && !isBurning(near) && near.getCurrentEstiFieryness() != 8) {
					affection += entry.getValue();
				}
			}
			outerAffection += affection;
			if (affection > 0 && !burningOutSoon) {
				hull.worthyBuildings.add(fireBuilding);
				hull.waterQuantityToExtinguish += fireBuilding.getWaterQuantityToExtinguish();
			}
		}
		hull.littleOuterAffection = outerAffection < LITTLE_OUTER_AFFECTION;
		// For example, a group of 10 buildings needs at least 8 dying ones.
		hull.dyingHull = dyingCount >= DYING_RATE * inHull.size();
		hull.coveredByOtherHull = false;
		// A hull is covered when every vertex lies inside or on another hull of 3 or more
		// vertices. Containment depends only on hull geometry, so the result does not depend on
		// the order in which hulls are evaluated.
		for (HullForEstimation other : getHulls()) {
			if (other != hull && other.containsAll(hull)) {
				hull.coveredByOtherHull = true;
				break;
			}
		}
	}

	public static class HullForEstimation extends AbstractFireConvexHullComponent.Hull {
		private Set<FireBuilding> worthyBuildings;
		private double waterQuantityToExtinguish;
		private boolean coveredByOtherHull;
		private boolean littleOuterAffection;
		private boolean dyingHull;

		public HullForEstimation(List<FireBuilding> buildingsOnHull, Set<FireBuilding> buildingsInHull, int id) {
			super(buildingsOnHull, buildingsInHull, id);
		}

		/**
		 * Testing only the other hull's vertices is enough, because a convex hull that contains
		 * all of them contains the whole other hull.
		 */
		private boolean containsAll(Hull other) {
			for (FireBuilding fireBuilding : other.getBuildingsOnHull()) {
				Building b = fireBuilding.getBuilding();
				if (!contains(b.getX(), b.getY())) {
					return false;
				}
			}
			return true;
		}

		public Set<FireBuilding> getWorthyBuildings() {
			return worthyBuildings;
		}

		public double getWaterQuantityToExtinguish() {
			return waterQuantityToExtinguish;
		}

		public boolean isCoveredByOtherHull() {
			return coveredByOtherHull;
		}

		public boolean isLittleOuterAffection() {
			return littleOuterAffection;
		}

		public boolean isDyingHull() {
			return dyingHull;
		}
	}
}
