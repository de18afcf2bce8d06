/*
 * Burns three buildings around the brigade and runs the fire components through one sense at step
 * 4. It then compares FireBuildingComparatorWithFSC costs on the resulting FireBuilding estimates.
 * The nearby building at fieryness 1 must cost less than both the nearby one at fieryness 3 and
 * the far one at fieryness 1, and it must sort first.
 */
package ant.component.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.map.component.AntMapBasisComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import rescuecore2.standard.entities.Building;

/**
 * The fire brigade at (0,0) sees a just ignited building beside it, an inferno beside it and a just ignited building
 * far away.
 */
public class FireBuildingComparatorWithFSCTest {

	@Test
	public void nearJustIgnitedBuildingIsExtinguishedFirst() throws Exception {
		FireTestWorld world = new FireTestWorld(0, 0);
		// The near buildings are centred 20000 to either side of (0,0). The far one is centred
		// 200000 away, ten times as far. addBuilding gives the brigade heating as its position.
		Building heating = world.addBuilding(41, 20000, 0);
		Building inferno = world.addBuilding(42, -20000, 0);
		Building far = world.addBuilding(43, 200000, 0);
		// heating and far get identical fire states, so only distance separates their costs.
		FireTestWorld.burn(heating, 1, 150);
		FireTestWorld.burn(inferno, 3, 800);
		FireTestWorld.burn(far, 1, 150);
		// The kit holds only these components; this FireSimulatorComponent builds the FireBuilding
		// estimates read below.
		world.start(AntMapBasisComponent.class, ChangeSetDetailComponent.class, BuildingConditionComponent.class,
				ExtinguishRecordComponent.class, FireSimulatorComponent.class, FireConfirmComponent.class);
		// One step at time 4 in which the brigade sees all three buildings.
		world.step(4, heating, inferno, far);

		FireSimulatorComponent fsc = world.get(FireSimulatorComponent.class);
		FireBuilding nearHeating = fsc.getFireBuilding(heating.getID());
		FireBuilding nearInferno = fsc.getFireBuilding(inferno.getID());
		FireBuilding farHeating = fsc.getFireBuilding(far.getID());
		FireBuildingComparatorWithFSC comparator = new FireBuildingComparatorWithFSC(world.context);
		assertTrue(comparator.cost(nearHeating) < comparator.cost(nearInferno));
		assertTrue(comparator.cost(nearHeating) < comparator.cost(farHeating));

		// The expected winner is listed last, so the sort has to move it to the front.
		List<FireBuilding> targets = new ArrayList<FireBuilding>(Arrays.asList(nearInferno, farHeating, nearHeating));
		Collections.sort(targets, comparator);
		assertEquals(nearHeating, targets.get(0));
	}
}
