package ant.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * Every platoon: one that is buried rests and calls for help, one that is hurt goes to the refuge. City: grid 3 3,
 * buildings 1-9 (refuge 1), crossings 10-25, roads 26-49, then the agents 50, 51, ...
 */
public class PlatoonSelfCareJobTest {

	private static final int STEPS = 15, IGNORE = 3;
	private static final String CITY = "grid 3 3\nsteps " + STEPS + "\nrefuge 1\nconfig kernel.agents.ignoreuntil " + IGNORE + "\n";

	@Test
	public void buriedPlatoonsRestAndCallForHelpByVoice() throws Exception {
		// buried fb 50, pf 51, at 52, out of each other's voice range; only the voice channel: every speak is on channel 0
		final Kernel kernel = TeamRun.run(CITY + "config comms.channels.count 1\nagent fb 3 10000 0 30\nagent pf 5 10000 0 30\n"
				+ "agent at 7 10000 0 30\n");
		final Map<EntityID, Map<String, Integer>> counts = kernel.getCommandCountsByAgent();
		for (int id = 50; id <= 52; id++) {
			final Map<String, Integer> c = counts.get(new EntityID(id));
			// Buried agents rest on every step, those before ignoreuntil included.
			assertEquals("buried agent " + id + " rests every step: " + c, STEPS, (int) c.get("rest"));
			// Steps 3 to 15 inclusive: 15 - 3 + 1 = 13 speaks at least.
			assertTrue("buried agent " + id + " calls for help each step: " + c, c.get("speak") >= STEPS - IGNORE + 1);
		}
	}

	@Test
	public void hurtPlatoonsGoToTheRefuge() throws Exception {
		// hurt fb 50, pf 51, at 52 far from the refuge; pf 53, not hurt, next to it: the refuge is its share of the city,
		// so only its self-care takes pf 51 there
		final Kernel kernel = TeamRun.run(CITY + "agent fb 8 2000 20\nagent pf 9 2000 20\nagent at 6 2000 20\nagent pf 2\n");
		String damage = "";
		for (int id = 50; id <= 52; id++) {
			damage += " " + id + ":" + ((Human) kernel.getWorld().getEntity(new EntityID(id))).getDamage();
		}
		// The three damages are joined into one string, so a failure shows all of them at once.
		assertEquals("hurt agents treated (damage taken away) in the refuge", " 50:0 51:0 52:0", damage);
	}
}
