/*
 * Runs a 2x2 city with a fire station, police office and ambulance centre on buildings 2-4 plus
 * one police force, launched through TeamRun with one agent of each kind, then checks that four
 * agents connect and that each centre's rest count equals the step count.
 */
package ant.agent;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class CentresJobTest {

	// ids: buildings 1-4 (fire station 2, police office 3, ambulance centre 4), crossings 5-13, road pieces 14-25; pf 26
	private static final int STEPS = 6;
	private static final String CITY = "grid 2 2\nsteps " + STEPS + "\nrefuge 1\ncentre fs 2\ncentre po 3\ncentre ac 4\n"
			+ "config kernel.agents.ignoreuntil 3\nagent pf 5\n";

	@Test
	public void eachCentreConnectsAndRestsEveryStep() throws Exception {
		final Kernel kernel = TeamRun.run(CITY, "-fb", "0", "-pf", "1", "-at", "0", "-fs", "1", "-po", "1", "-ac", "1");
		assertEquals(4, kernel.getConnectedAgents().size());
		final StandardEntityURN[] kinds = { StandardEntityURN.FIRE_STATION, StandardEntityURN.POLICE_OFFICE,
				StandardEntityURN.AMBULANCE_CENTRE };
		for (int i = 0; i < kinds.length; i++) {
			// Buildings 2, 3 and 4 hold the centres in the same order as kinds, so index i maps to
			// id 2 + i.
			final EntityID id = new EntityID(2 + i);
			assertEquals(kinds[i], kernel.getWorld().getEntity(id).getStandardURN());
			final Map<String, Integer> counts = kernel.getCommandCountsByAgent().get(id);
			assertEquals(kinds[i] + " rests each step", STEPS, (int) counts.get("rest"));
		}
	}
}
