// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages.control;

import java.io.Serializable;
import java.util.Collection;

import rescuecore2.messages.Command;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

/** Kernel to agent, once per timestep: what the agent perceived and what it heard. */
public class KASense implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EntityID agentID;
	private final int time;
	private final ChangeSet changes;
	private final Collection<Command> hearing;

	public KASense(EntityID agentID, int time, ChangeSet changes, Collection<Command> hearing) {
		this.agentID = agentID;
		this.time = time;
		this.changes = changes;
		this.hearing = hearing;
	}

	public EntityID getAgentID() {
		return agentID;
	}

	public int getTime() {
		return time;
	}

	public ChangeSet getChangeSet() {
		return changes;
	}

	public Collection<Command> getHearing() {
		return hearing;
	}
}
