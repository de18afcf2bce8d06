// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages;

import rescuecore2.worldmodel.EntityID;

/** The agent and timestep every command carries. */
public abstract class AbstractCommand implements Command {
	private static final long serialVersionUID = 1L;

	private final EntityID agentID;
	private final int time;

	protected AbstractCommand(EntityID agentID, int time) {
		this.agentID = agentID;
		this.time = time;
	}

	@Override
	public EntityID getAgentID() {
		return agentID;
	}

	@Override
	public int getTime() {
		return time;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " from " + agentID + " @" + time;
	}
}
