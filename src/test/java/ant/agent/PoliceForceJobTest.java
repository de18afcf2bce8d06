package ant.agent;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

/**
 * Police force: it starts stuck in a blockade and clears its way out, then finds a blockade on another road and clears it.
 * City: grid 2 2, buildings 1-4, crossings 5-13, roads 14-25; blockade 26 across road 14 (west-east, south row), blockade 27
 * across road 17 (west-east, middle row, out of sight at the start), then the police force 28 at the centre of road 14,
 * inside blockade 26: the kernel lets it leave road 14 only once the blockade is gone.
 */
public class PoliceForceJobTest {

	@Test
	public void aStuckPoliceForceClearsItsWayOutThenClearsABlockedRoad() throws Exception {
		// The two blockades take ids 26 and 27 in file order, so the pf is 28.
		final Kernel kernel = TeamRun.run("grid 2 2\nsteps 20\nconfig kernel.agents.ignoreuntil 3\nblockade 14 30\nblockade 17 30\n"
				+ "agent pf 14\n", "-fb", "0", "-pf", "1", "-at", "0");
		// Checked in order: the pf's own blockade, then its leaving road 14, then the blockade on
		// road 17.
		assertCleared(kernel, 26, 14);
		assertNotEquals("the police force left the road it was stuck on", new EntityID(14), entity(kernel, 28, Human.class).getPosition());
		assertCleared(kernel, 27, 17);
	}

	private static void assertCleared(final Kernel kernel, final int blockade, final int road) {
		// A cleared blockade is gone from the kernel's world, so getEntity returns null.
		assertNull("blockade " + blockade + " was cleared", kernel.getWorld().getEntity(new EntityID(blockade)));
		assertTrue("road " + road + " holds no blockade", entity(kernel, road, Road.class).getBlockades().isEmpty());
	}

	private static <T> T entity(final Kernel kernel, final int id, final Class<T> type) {
		return type.cast(kernel.getWorld().getEntity(new EntityID(id)));
	}
}
