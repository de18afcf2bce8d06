package ant.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import kernel.Kernel;

import org.junit.Test;

import rescuecore2.standard.entities.Building;
import rescuecore2.worldmodel.EntityID;

/**
 * ant.properties with commkit.simple=true: the team runs with SimpleAntCommunicationKit. AntProperties reads the file
 * once per JVM, when first used (by the agents' start), so it is written first here (surefire: one JVM per test class).
 */
public class SimpleCommKitJobTest {

	// grid 3 3: buildings 1-9, crossings 10-25, road pieces 26-49; pf 50 in the burning building 9, fb 51 in building 1
	// (140000 mm away, it sees 30000), at 52 in building 3
	private static final String CITY = "grid 3 3\nsteps 20\nconfig kernel.agents.ignoreuntil 3\nfire 9 300 2\nagent pf 9\n"
			+ "agent fb 1\nagent at 3\n";

	@Test
	public void theSimpleKitCarriesTheFireOnlyThePoliceForceSeesToTheBrigade() throws Exception {
		final File props = new File("ant.properties");
		// Skips the test rather than overwrite a file the finally block would then delete.
		assumeFalse("an ant.properties is already in the working directory", props.exists());
		final Kernel kernel;
		try {
			// Written before TeamRun starts the agents, since the file is read only once per JVM.
			Files.write(props.toPath(), "commkit.simple=true\n".getBytes(StandardCharsets.UTF_8));
			kernel = TeamRun.run(CITY);
		} finally {
			// Deleted even if the run fails, so no later run in this working directory picks it
			// up.
			props.delete();
		}
		final Map<EntityID, Map<String, Integer>> counts = kernel.getCommandCountsByAgent();
		for (final int id : new int[] { 50, 51, 52 }) {
			// the simple kit's mark: channel 1 subscribed every step, no channel detection (LiaisonCommunicationKit: twice)
			assertEquals(20, (int) counts.get(new EntityID(id)).get("subscribe"));
			// Every agent ends on channel 1.
			assertArrayEquals(new int[] { 1 }, kernel.getSubscriptions().get(new EntityID(id)));
		}
		assertTrue("the brigade went to the fire", counts.get(new EntityID(51)).get("extinguish") > 0);
		assertFalse("the fire is out", ((Building) kernel.getWorld().getEntity(new EntityID(9))).isOnFire());
	}
}
