package ant.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kernel.Kernel;
import kernel.Scenario;

import org.junit.Test;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * Communication: radio channels detected then assigned, a fire only one agent sees carried by radio to the brigade, a
 * civilian's "Help" heard. The effects come and go during the run, so the kernel is watched step by step (TeamRun only
 * returns it at the end).
 */
public class CommunicationJobTest {

	/**
	 * In grid 3 3 these ids follow the 49 buildings, crossings and road pieces, in file order.
	 */
	private static final EntityID PF = new EntityID(50), FB = new EntityID(51), AT = new EntityID(52);

	@Test
	public void channelsAreDetectedThenAssignedAndAFireOnlyThePoliceForceSeesReachesTheBrigadeByRadio() throws Exception {
		// grid 3 3: buildings 1-9, crossings 10-25, road pieces 26-49; pf 50 in the burning building 9, fb 51 in building 1
		// (140000 mm away, it sees 30000), at 52 in building 3
		final Map<Integer, Map<EntityID, int[]>> subscriptions = new HashMap<>();
		// The watch runs many times a step; putIfAbsent keeps only the first snapshot taken at
		// each kernel time.
		final Kernel kernel = run("grid 3 3\nsteps 20\nconfig kernel.agents.ignoreuntil 3\nfire 9 300 2\nagent pf 9\nagent fb 1\n"
				+ "agent at 3\n", k -> subscriptions.putIfAbsent(k.getTime(), k.getSubscriptions()));
		// step 3 (ignoreuntil): each agent probes both radio channels and listens to the one the detection gives it
		assertChannels(subscriptions.get(4), 1, 2, 1);
		// step 5: the channels assigned by kind after the detection: at on channel 1 (1024), fb and pf on channel 2 (2048)
		assertChannels(kernel.getSubscriptions(), 2, 2, 1);
		for (final EntityID id : new EntityID[] { PF, FB, AT }) {
			// Exactly two subscribes each: one after detection and one on assignment.
			assertEquals("subscribed at steps 3 and 5", 2, (int) kernel.getCommandCountsByAgent().get(id).get("subscribe"));
		}
		assertTrue("the brigade went to the fire", kernel.getCommandCountsByAgent().get(FB).get("extinguish") > 0);
		assertFalse("the fire is out", ((Building) kernel.getWorld().getEntity(new EntityID(9))).isOnFire());
	}

	@Test
	public void aBuriedCivilianCallingForHelpDrawsThePoliceForceIntoItsBuilding() throws Exception {
		// grid 2 2: buildings 1-4, crossings 5-13, road pieces 14-25; civilian 26 buried in building 4, pf 27 on road 17 in
		// front of it. Sight 10000 stands in for the walls: the pf (14000 mm away) hears the civilian but does not see it.
		final Set<EntityID> visited = new HashSet<>();
		// Sight 10000 is under the 14000 mm between pf and civilian, so only the voice can draw
		// the pf in.
		run("grid 2 2\nsteps 14\nconfig kernel.agents.ignoreuntil 3\nconfig perception.los.max-distance 10000\n"
				+ "civilian 4 9000 10 3\nagent pf 17\n", k -> visited.add(((Human) k.getWorld().getEntity(new EntityID(27))).getPosition()));
		assertTrue("the pf entered the building the voice came from: " + visited, visited.contains(new EntityID(4)));
	}

	private static void assertChannels(final Map<EntityID, int[]> subscriptions, final int pf, final int fb, final int at) {
		assertArrayEquals(new int[] { pf }, subscriptions.get(PF));
		assertArrayEquals(new int[] { fb }, subscriptions.get(FB));
		assertArrayEquals(new int[] { at }, subscriptions.get(AT));
	}

	/** As TeamRun.run, watching the kernel (under its lock) every few ms until the end. */
	private static Kernel run(final String scenario, final Consumer<Kernel> watch) throws Exception {
		final Config settings = new Config();
		settings.setValue("kernel.port", "0");
		final Kernel kernel = new Kernel(Scenario.parse(scenario), settings);
		kernel.start();
		ServerLauncher.main(new String[] { "--kernel.port=" + kernel.getPort() });
		// Three minutes, the same limit TeamRun allows.
		final long end = System.currentTimeMillis() + 180000;
		// Loops until the run ends; each pass waits up to 5 ms before watching again.
		while (!kernel.awaitEnd(5)) {
			assertTrue("the kernel's run ended", System.currentTimeMillis() < end);
			// Holds the kernel's monitor, so a snapshot is not read while the kernel changes it
			// under that lock.
			synchronized (kernel) {
				watch.accept(kernel);
			}
		}
		return kernel;
	}
}
