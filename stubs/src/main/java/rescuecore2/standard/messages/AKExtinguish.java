// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

import rescuecore2.messages.AbstractCommand;
import rescuecore2.worldmodel.EntityID;

/** Pour water on a building. */
public class AKExtinguish extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	private final EntityID target;
	private final int water;

	public AKExtinguish(EntityID agentID, int time, EntityID target, int water) {
		super(agentID, time);
		this.target = target;
		this.water = water;
	}

	public EntityID getTarget() {
		return target;
	}

	public int getWater() {
		return water;
	}

	@Override
	public String toString() {
		return super.toString() + " on " + target + " water " + water;
	}
}
