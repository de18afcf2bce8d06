// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

import rescuecore2.messages.AbstractCommand;
import rescuecore2.worldmodel.EntityID;

/** Put down the civilian being carried. */
public class AKUnload extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	public AKUnload(EntityID agentID, int time) {
		super(agentID, time);
	}
}
