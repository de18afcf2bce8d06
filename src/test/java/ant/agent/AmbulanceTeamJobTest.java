package ant.agent;

import static org.junit.Assert.assertEquals;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class AmbulanceTeamJobTest {

	// ids: buildings 1-4 (refuge 1), crossings 5-13, road pieces 14-25; then 26, 27 in file order. The ambulance team starts
	// on crossing 7, east of building 2's road piece, and finds the buried human in building 2 by itself.
	private static final String CITY = "grid 2 2\nsteps 15\nrefuge 1\nconfig kernel.agents.ignoreuntil 3\n";

	private static Human human(final Kernel kernel, final int id) {
		return (Human) kernel.getWorld().getEntity(new EntityID(id));
	}

	@Test
	public void buriedCivilianIsDugOutCarriedToTheRefugeAndSaved() throws Exception {
		// The civilian in building 2 is id 26, as the first human in file order. It must end
		// unburied and in refuge 1.
		final Kernel kernel = TeamRun.run(CITY + "civilian 2 9000 10 3\nagent at 7\n", "-fb", "0", "-pf", "0", "-at", "1");
		final Civilian civ = (Civilian) human(kernel, 26);
		assertEquals(0, civ.getBuriedness());
		// Exactly one saved human, which is the civilian.
		assertEquals(1, kernel.getSavedCount());
		assertEquals(new EntityID(1), civ.getPosition());
	}

	@Test
	public void buriedFireBrigadeIsDugOut() throws Exception {
		// Here id 26 is the buried fire brigade, listed before the ambulance team.
		final Kernel kernel = TeamRun.run(CITY + "agent fb 2 10000 0 4\nagent at 7\n", "-fb", "1", "-pf", "0", "-at", "1");
		assertEquals(0, human(kernel, 26).getBuriedness());
	}
}
