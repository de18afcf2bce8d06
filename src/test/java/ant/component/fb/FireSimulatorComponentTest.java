/*
 * Builds a burning building A, a neighbour B and a far building C, registers the components up to
 * FireSimulatorComponent, and shows A and B at step 4. It reads FireBuilding estimates back:
 * connections between neighbours, temperatures, predicted ignition times, agreement between two
 * separate runs, and the effect of an extinguish command recorded at step 4 on the estimate at
 * step 5. Each call to seeAFire replaces world, a, b, c and fsc, so every test starts from a fresh
 * scene.
 */
package ant.component.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ant.agent.command.AntExtinguish;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.map.component.AntMapBasisComponent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import rescuecore2.standard.entities.Building;

/**
 * A burning building A, its neighbour B 2 m away and a far building C, seen at step 4.
 */
public class FireSimulatorComponentTest {

	private FireTestWorld world;
	private Building a, b, c;
	private FireSimulatorComponent fsc;

	private void seeAFire() throws Exception {
		world = new FireTestWorld(0, 30000);
		a = world.addBuilding(1, 0, 0);
		// A spans -10000..10000 and B's centre at 22000 spans 12000..32000, leaving a 2000 gap.
		b = world.addBuilding(2, FireTestWorld.SIZE + 2000, 0);
		c = world.addBuilding(3, 300000, 0);
		world.start(AntMapBasisComponent.class, ChangeSetDetailComponent.class, BuildingConditionComponent.class,
				ExtinguishRecordComponent.class, FireSimulatorComponent.class);
		fsc = world.get(FireSimulatorComponent.class);
		// The fire states are set after start but before step 4, which is when the brigade senses
		// them.
		FireTestWorld.burn(a, 1, 300);
		// B is unburnt but seen, with a small temperature.
		FireTestWorld.burn(b, 0, 20);
		world.step(4, a, b);
	}

	private FireBuilding fire(Building building) {
		return fsc.getFireBuilding(building.getID());
	}

	@Test
	public void burningBuildingHeatsOnlyItsConnectedNeighbour() throws Exception {
		seeAFire();
		// B's weight in A's neighbour map must exist and lie strictly between 0 and 1; C, 300000
		// away, must not be a neighbour.
		Float connection = fire(a).getNearFireBuildings().get(fire(b));
		assertTrue(connection != null && connection > 0 && connection < 1);
		assertFalse(fire(a).getNearFireBuildings().containsKey(fire(c)));

		assertTrue(fire(a).isEstiOnFire());
		assertTrue("a burning building gets hotter", fire(a).getCurrentEstiTemperature() > 300);
		assertTrue(fire(b).getCurrentEstiTemperature() > 0);
		assertEquals(0, fire(b).getCurrentEstiFieryness());
		// C is never sensed, and no heat is expected to reach it by step 4.
		assertEquals(0, fire(c).getCurrentEstiTemperature(), 0);

		int ignition = fsc.getIgnitionTime(b.getID());
		assertTrue("the neighbour is predicted to catch fire later: " + ignition, ignition > 4);
		// -1 marks no predicted ignition.
		assertEquals(-1, fsc.getIgnitionTime(c.getID()));
	}

	@Test
	public void estimateIsTheSameForEveryFireBrigade() throws Exception {
		seeAFire();
		// The maps are keyed by building id because the FireBuilding objects of two runs are
		// different instances.
		Map<Integer, Float> first = connections(fire(a));
		seeAFire();
		assertEquals(first, connections(fire(a)));
	}

	private static Map<Integer, Float> connections(FireBuilding fireBuilding) {
		Map<Integer, Float> rv = new HashMap<Integer, Float>();
		for (Map.Entry<FireBuilding, Float> entry : fireBuilding.getNearFireBuildings().entrySet()) {
			rv.put(entry.getKey().getBuilding().getID().getValue(), entry.getValue());
		}
		return rv;
	}

	/** the water of my extinguish command at step 4 cools the estimate at step 5 */
	private FireBuilding extinguishA(double shareOfNeededWater) throws Exception {
		seeAFire();
		// The water is a share of what the estimate says A needs: 0.5 gives half, 2 gives double.
		int water = (int) (fire(a).getWaterQuantityToExtinguish() * shareOfNeededWater);
		// The command is put in the context's command map under step 4, as if the brigade had sent
		// it then.
		world.context.getCommands().put(4, new AntExtinguish(4, a.getID(), water));
		world.step(5);
		ExtinguishRecordComponent.BuildingExtinguishRecord record = world.get(ExtinguishRecordComponent.class)
				.getExtinguishRecord(a.getID());
		// The record counts the one extinguish at step 4 and none at step 5.
		assertEquals(1, record.getExtinguishCountSinceLastUpdate(4));
		assertEquals(0, record.getExtinguishCountSinceLastUpdate(5));
		return fire(a);
	}

	@Test
	public void waterPutsTheEstimatedFireOutOnlyWhenEnough() throws Exception {
		assertTrue(extinguishA(0.5).isEstiOnFire());
		FireBuilding extinguished = extinguishA(2);
		assertFalse(extinguished.isEstiOnFire());
		// Being put out still leaves a fieryness other than 0.
		assertNotEquals(0, extinguished.getCurrentEstiFieryness());
		assertTrue(extinguished.getCurrentEstiTemperature() < extinguished.getIgnitionPoint());
	}
}
