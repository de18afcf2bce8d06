/*
 * Launches the team through TeamRun against a 2x2 city with two fire brigades, a police force, an
 * ambulance team and two centres, checking how the count options limit which agents connect and
 * that agent threads stop once the kernel ends.
 */
package ant.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.worldmodel.EntityID;

public class LaunchTest {

	// ids: buildings 1-4, crossings 5-13, road pieces 14-25; then fb 26, fb 27, pf 28, at 29
	private static final String CITY = "grid 2 2\nsteps 7\nrefuge 1\ncentre fs 2\ncentre po 3\nconfig kernel.agents.ignoreuntil 3\n"
			+ "agent fb 5\nagent fb 6\nagent pf 7\nagent at 8\n";

	@Test
	public void countsConnectThatManyAgentsWhoActAndEndWithTheKernel() throws Exception {
		final PrintStream err = System.err;
		final ByteArrayOutputStream warnings = new ByteArrayOutputStream();
		// Standard error goes to a buffer so the warning for -xy can be read; the finally block
		// restores it even if the run throws.
		System.setErr(new PrintStream(warnings, true));
		final Kernel kernel;
		try {
			kernel = TeamRun.run(CITY, "-fb", "1", "-pf", "1", "-at", "1", "-fs", "1", "-po", "0", "-ac", "0", "-xy");
		} finally {
			System.setErr(err);
		}
		assertTrue(warnings.toString().contains("Unrecognised option: -xy"));
		// One each of fb, pf, at and fs gives 4, since the police office count is zero.
		assertEquals(4, kernel.getConnectedAgents().size());
		assertFalse("the second fire brigade was not asked for", kernel.getConnectedAgents().contains(new EntityID(27)));
		for (final int id : new int[] { 26, 28, 29 }) {
			final Map<String, Integer> counts = kernel.getCommandCountsByAgent().get(new EntityID(id));
			assertTrue("agent " + id + " did more than rest", counts.get("move") + counts.get("clear") + counts.get("subscribe") > 0);
		}
		awaitAgentThreadsEnded();
	}

	@Test
	public void withoutCountsEveryFreeAgentAndCentreConnects() throws Exception {
		final Kernel kernel = TeamRun.run(CITY);
		// Four platoons plus the fire station and police office give 6.
		assertEquals(6, kernel.getConnectedAgents().size());
		awaitAgentThreadsEnded();
	}

	private static void awaitAgentThreadsEnded() throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so about ten seconds in all.
		for (int i = 0; i < 100 && agentThreads() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("agent threads still running after the kernel ended", 0, agentThreads());
	}

	private static int agentThreads() {
		int n = 0;
		for (final Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().matches("(Common|Empty) .*")) {
				n++;
			}
		}
		return n;
	}
}
