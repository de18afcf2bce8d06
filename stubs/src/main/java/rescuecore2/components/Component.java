// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.components;

import rescuecore2.config.Config;
import rescuecore2.messages.control.AKCommands;
import rescuecore2.messages.control.AKConnect;
import rescuecore2.messages.control.KAConnectOK;
import rescuecore2.messages.control.KASense;

/** Something a ComponentLauncher connects to the kernel and then drives. */
public interface Component {
	/** The request sent to the kernel when connecting. */
	AKConnect getConnectRequest();

	/** The kernel accepted: takes the id, initial world and config (the kernel's merged into the launcher's), then sets up. */
	void connected(KAConnectOK ok, Config config);

	/** One timestep: takes the sense and answers with the commands sent during it. */
	AKCommands handleSense(KASense sense);
}
