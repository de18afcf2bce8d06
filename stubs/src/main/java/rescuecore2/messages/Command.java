// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages;

import java.io.Serializable;

import rescuecore2.worldmodel.EntityID;

/** An agent's command (or speech) for one timestep. */
public interface Command extends Serializable {
	EntityID getAgentID();

	int getTime();
}
