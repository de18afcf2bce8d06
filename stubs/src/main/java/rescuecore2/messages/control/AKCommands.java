// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages.control;

import java.io.Serializable;
import java.util.List;

import rescuecore2.messages.Command;
import rescuecore2.worldmodel.EntityID;

/** Agent to kernel, one answer per KASense: the commands sent during that step (possibly none). */
public class AKCommands implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EntityID agentID;
	private final int time;
	private final List<Command> commands;

	public AKCommands(EntityID agentID, int time, List<Command> commands) {
		this.agentID = agentID;
		this.time = time;
		this.commands = commands;
	}

	public EntityID getAgentID() {
		return agentID;
	}

	public int getTime() {
		return time;
	}

	public List<Command> getCommands() {
		return commands;
	}
}
