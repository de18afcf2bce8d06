/*
 * Command to rescue the entity named by target at a given time; the target can be replaced after
 * construction through setTarget.
 */
package ant.agent.command;

import rescuecore2.worldmodel.EntityID;

public class AntRescue extends AntCommand {

	private EntityID target = null;
	
	public AntRescue(int time, EntityID ID) {
		super(time);
		target = ID;
	}
	
	public EntityID getTarget() {
		return target;
	}
	
	public void setTarget(EntityID tar) {
		target = tar;
	}

}
