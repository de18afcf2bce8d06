// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

import rescuecore2.messages.AbstractCommand;
import rescuecore2.worldmodel.EntityID;

/** Dig a buried human out. */
public class AKRescue extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	private final EntityID target;

	public AKRescue(EntityID agentID, int time, EntityID target) {
		super(agentID, time);
		this.target = target;
	}

	public EntityID getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return super.toString() + " on " + target;
	}
}
