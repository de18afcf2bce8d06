/*
 * Before each test, builds one fire scene and shows all of it at step 4. The scene is a 3x3
 * burning block, an unburnt building to the right of its middle row, and a lone fire far away.
 * Both the observed and the estimation variants of the split and convex-hull components run on it.
 * The tests check the two clusters, the hull geometry of the block and of the single building, and
 * which block buildings the estimation hull wants water on.
 */
package ant.component.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.map.component.AntMapBasisComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import rescuecore2.standard.entities.Building;

/**
 * A burning 3x3 block (ids 11..19, 5 m apart, 15 in the middle), an unburnt building 20 right of 16,
 * and a lone burning building 30 far away.
 */
public class FireSplitAndHullTest {

	/**
	 * Centre spacing of 25000 leaves a 5000 gap between neighbouring 20000-wide buildings.
	 */
	private static final int STEP = FireTestWorld.SIZE + 5000;

	private FireTestWorld world;
	private Set<Integer> block;

	@Before
	public void seeTheFires() throws Exception {
		// The brigade is given building 11, the first added, as its position.
		world = new FireTestWorld(0, -30000);
		List<Building> seen = new ArrayList<Building>();
		block = new HashSet<Integer>();
		for (int i = 0; i < 9; i++) {
			// i % 3 is the column and i / 3 the row. For example, i = 4 (id 15) sits at (STEP,
			// STEP), the middle, and id 16 sits at (2*STEP, STEP).
			Building b = world.addBuilding(11 + i, (i % 3) * STEP, (i / 3) * STEP);
			FireTestWorld.burn(b, 1, 150);
			seen.add(b);
			block.add(11 + i);
		}
		// Building 20 is one STEP right of 16, in the middle row.
		Building unburnt = world.addBuilding(20, 3 * STEP, STEP);
		FireTestWorld.burn(unburnt, 0, 20);
		seen.add(unburnt);
		Building lone = world.addBuilding(30, 400000, 0);
		FireTestWorld.burn(lone, 2, 300);
		seen.add(lone);
		world.start(AntMapBasisComponent.class, ChangeSetDetailComponent.class, BuildingConditionComponent.class,
				ExtinguishRecordComponent.class, FireSimulatorComponent.class, FireSplitComponent.class,
				FireConvexHullComponent.class, EstimationFireSplitComponent.class, EstimationFireConvexHullComponent.class);
		world.step(4, seen.toArray(new Building[seen.size()]));
	}

	private static Set<Integer> ids(Collection<FireBuilding> fireBuildings) {
		Set<Integer> rv = new HashSet<Integer>();
		for (FireBuilding fb : fireBuildings) {
			rv.add(fb.getBuilding().getID().getValue());
		}
		return rv;
	}

	private void assertClusters(List<Set<FireBuilding>> groups) {
		// The block's group is expected first and the lone one second, in the order the component
		// returns them.
		assertEquals(2, groups.size());
		assertEquals(block, ids(groups.get(0)));
		assertEquals(new HashSet<Integer>(Arrays.asList(30)), ids(groups.get(1)));
	}

	@Test
	public void burningBuildingsSplitIntoConnectedClusters() {
		assertClusters(world.get(FireSplitComponent.class).getFireBuildingGroups());
		assertClusters(world.get(EstimationFireSplitComponent.class).getFireBuildingGroups());
	}

	@Test
	public void hullsSurroundTheClusters() {
		List<AbstractFireConvexHullComponent.Hull> hulls = world.get(FireConvexHullComponent.class).getHulls();
		assertEquals(2, hulls.size());
		AbstractFireConvexHullComponent.Hull hull = hulls.get(0);
		// The hull's corners are 11, 13, 17 and 19, at (0,0), (2*STEP,0), (0,2*STEP) and
		// (2*STEP,2*STEP).
		assertEquals(new HashSet<Integer>(Arrays.asList(11, 13, 17, 19)), ids(hull.getBuildingsOnHull()));
		assertEquals(9, hull.getBuildingsInHull().size());
		// Measured from the centre (STEP,STEP) to a corner: hypot(25000,25000) is about 35355.3,
		// cast to 35355.
		assertEquals((int) Math.hypot(STEP, STEP), hull.getPolygon().getRadius());
		// From the centre of the 2*STEP square to any edge is STEP. The point (2*STEP, STEP) lies
		// on the east edge, so its distance is 0.
		assertEquals(STEP, hull.getDistanceToNearestEdge(STEP, STEP), 1e-6);
		assertEquals(0, hull.getDistanceToNearestEdge(2 * STEP, STEP), 1e-6);

		AbstractFireConvexHullComponent.Hull lone = hulls.get(1);
		assertEquals(1, lone.getBuildingsInHull().size());
		// A hull of one building has radius 0.
		assertEquals(0, lone.getPolygon().getRadius());
	}

	@Test
	public void estimationHullWantsWaterWhereTheFireCanSpread() {
		EstimationFireConvexHullComponent.HullForEstimation hull = world.get(EstimationFireConvexHullComponent.class)
				.getHulls().get(0);
		Set<Integer> worthy = ids(hull.getWorthyBuildings());
		// 16 borders the unburnt building 20. 15 is surrounded by burning buildings only.
		assertTrue("beside the unburnt building: " + worthy, worthy.contains(16));
		assertFalse("inside the block: " + worthy, worthy.contains(15));
		assertTrue(hull.getWaterQuantityToExtinguish() > 0);
		assertFalse(hull.isCoveredByOtherHull());
	}
}
