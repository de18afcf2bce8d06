/*
 * Assigns every active fire brigade, including this agent, to one estimated fire hull that still
 * needs water, and keeps this agent's hull for getHullForMyself. update() first filters the hulls
 * from EstimationFireConvexHullComponent. It then builds one candidate per brigade and hull,
 * scored by the distance from the brigade's last known area to the nearest building on that hull.
 * The candidates are sorted, and hulls are handed out greedily in that order. Because the sort
 * ends on brigade ID and then hull index, agents holding the same hulls and locations compute the
 * same assignment.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.universal.AgentLocationComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 把活动的消防员分配到需要水的估计火团: 每轮每个团按 水量/每次最大灭火量 要人, 近的消防员先去, 
 * 直到每个消防员都有团. 只按ID排序, 所以每个消防员(知道相同的信息时)算出相同的分配
 */
public class FireConvexHullPickComponent implements AntComponent {

	private static final Log log = LogFactory.getLog(FireConvexHullPickComponent.class);

	private AgentContext context;
	private StandardWorldModel world;
	/**
	 * Largest amount of water one extinguish action can use, read from config; the hull's water
	 * need is divided by it to get how many brigades the hull asks for.
	 */
	private int maxPower;
	private ActiveFireBrigadeComponent afb;
	private EstimationFireConvexHullComponent efc;
	private AgentLocationComponent alc;
	/**
	 * Result of the last update(); null when no hull qualified.
	 */
	private EstimationFireConvexHullComponent.HullForEstimation hullForMyself;

	/**
	 * One brigade-hull pairing; hull is an index into the filtered list built in update(), not
	 * into efc.getHulls().
	 */
	private static class Candidate {
		final EntityID fireBrigade;
		final int hull;
		final double distance;

		Candidate(EntityID fireBrigade, int hull, double distance) {
			this.fireBrigade = fireBrigade;
			this.hull = hull;
			this.distance = distance;
		}
	}

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		this.maxPower = ConfigKey.getFireMaxPower(context.getConfig());
		this.afb = (ActiveFireBrigadeComponent) context.getAntComponentKit().getAntComponent(ActiveFireBrigadeComponent.class);
		this.efc = (EstimationFireConvexHullComponent) context.getAntComponentKit().getAntComponent(
				EstimationFireConvexHullComponent.class);
		this.alc = context.getAntComponentKit().getAgentLocationComponent();
	}

	@Override
	public void update() {
		// Cleared first so a round with no qualifying hull reports null instead of the previous
		// round's pick.
		hullForMyself = null;
		List<EstimationFireConvexHullComponent.HullForEstimation> hulls = new ArrayList<EstimationFireConvexHullComponent.HullForEstimation>();
		for (EstimationFireConvexHullComponent.HullForEstimation hull : efc.getHulls()) {
			if (!hull.getWorthyBuildings().isEmpty() && hull.getWaterQuantityToExtinguish() > 0 && !hull.isCoveredByOtherHull()) {
				hulls.add(hull);
			}
		}
		if (hulls.isEmpty()) {
			return;
		}
		List<EntityID> fireBrigades = new ArrayList<EntityID>(afb.getActiveFireBrigades());
		// Ensures this agent is in the list, so the lookup of its own ID in the assignment below
		// has an entry.
		if (!fireBrigades.contains(context.getAgentID())) {
			fireBrigades.add(context.getAgentID());
		}
		List<Candidate> candidates = new ArrayList<Candidate>();
		for (EntityID fireBrigade : fireBrigades) {
			Area location = (Area) world.getEntity(alc.getAgentLastLocation(fireBrigade));
			for (int i = 0; i < hulls.size(); i++) {
				// Stays MAX_VALUE if the hull lists no buildings on its boundary, which puts that
				// pairing last.
				double distance = Double.MAX_VALUE;
				for (FireBuilding fireBuilding : hulls.get(i).getBuildingsOnHull()) {
					Building b = fireBuilding.getBuilding();
					distance = Math.min(distance, Math.hypot(b.getX() - location.getX(), b.getY() - location.getY()));
				}
				candidates.add(new Candidate(fireBrigade, i, distance));
			}
		}
		// Ties in distance fall back to brigade ID and then hull index, so the order is total and
		// the same on every agent.
		Collections.sort(candidates, new Comparator<Candidate>() {
			@Override
			public int compare(Candidate o1, Candidate o2) {
				int rv = Double.compare(o1.distance, o2.distance);
				if (rv == 0) {
					rv = Integer.compare(o1.fireBrigade.getValue(), o2.fireBrigade.getValue());
				}
				return rv == 0 ? Integer.compare(o1.hull, o2.hull) : rv;
			}
		});
		Map<EntityID, Integer> assignment = new HashMap<EntityID, Integer>();
		// Each pass refreshes need and walks the sorted list again, so when there are more
		// brigades than the total need, the leftovers are spread in further passes. Example: hulls
		// needing 1 and 2 with five brigades; the first pass places the three closest pairings,
		// and the second pass places the other two.
		while (assignment.size() < fireBrigades.size()) {
			int[] need = new int[hulls.size()];
			for (int i = 0; i < need.length; i++) {
				need[i] = (int) Math.ceil(hulls.get(i).getWaterQuantityToExtinguish() / maxPower);
			}
			for (Candidate candidate : candidates) {
				// A brigade keeps its first, and so closest, hull; later candidates for it are
				// skipped.
				if (need[candidate.hull] > 0 && !assignment.containsKey(candidate.fireBrigade)) {
					assignment.put(candidate.fireBrigade, candidate.hull);
					need[candidate.hull]--;
				}
			}
		}
		hullForMyself = hulls.get(assignment.get(context.getAgentID()));
	}

	/**
	 * @return null if no hull needs water
	 */
	public EstimationFireConvexHullComponent.HullForEstimation getHullForMyself() {
		return hullForMyself;
	}
}
