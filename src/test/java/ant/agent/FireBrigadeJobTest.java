package ant.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.worldmodel.EntityID;

/**
 * Fire brigade: a burning building near it is extinguished; with too little water it refills in the refuge first.
 * City: grid 2 2, buildings 1-4 (refuge 3, building 2 burning at 300 degrees), crossings 5-13, roads 14-25 (road 15
 * runs in front of building 2), then the fire brigade 26 on road 15.
 */
public class FireBrigadeJobTest {

	/**
	 * A brigade's water below this shows that some was spent.
	 */
	private static final int FULL = 7500;
	private static final String CITY = "grid 2 2\nrefuge 3\nfire 2 300 2\nconfig kernel.agents.ignoreuntil 3\n";

	@Test
	public void aBurningBuildingNearByIsExtinguished() throws Exception {
		// Ten steps are enough when the brigade starts next to the fire with its own water.
		final Kernel kernel = TeamRun.run(CITY + "steps 10\nagent fb 15\n");
		assertFalse("the fire is out", building(kernel, 2).isOnFire());
		assertTrue("the brigade's water was used", brigade(kernel).getWater() < FULL);
	}

	@Test
	public void aBrigadeWithTooLittleWaterRefillsInTheRefugeThenExtinguishes() throws Exception {
		// 500 water cools the fire by 50 degrees at most; the refuge (out of extinguishing range) refills 1000 a step
		final Kernel kernel = TeamRun.run(CITY + "steps 25\nagent fb 15 10000 0 0 500\n");
		assertFalse("the fire is out, with water from the refuge", building(kernel, 2).isOnFire());
		// More than the starting 500 left shows the refuge refilled the tank.
		assertTrue("water left after refilling", brigade(kernel).getWater() > 500);
	}

	private static Building building(final Kernel kernel, final int id) {
		return (Building) kernel.getWorld().getEntity(new EntityID(id));
	}

	private static FireBrigade brigade(final Kernel kernel) {
		return (FireBrigade) kernel.getWorld().getEntity(new EntityID(26));
	}
}
