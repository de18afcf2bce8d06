// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.components;

import rescuecore2.connection.ConnectionException;

/** Connects components to a kernel. */
public abstract class ComponentLauncher {
	/**
	 * Connects c, sets it up, and lets it run on its own; returns once c is connected.
	 * @throws ComponentConnectionException if the kernel refuses c
	 */
	public abstract void connect(Component c) throws InterruptedException, ConnectionException, ComponentConnectionException;
}
