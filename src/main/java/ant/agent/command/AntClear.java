/*
 * Command naming one entity to clear at a given time; the target may be null and can be replaced
 * through setTarget after construction.
 */
package ant.agent.command;

import rescuecore2.worldmodel.EntityID;

public class AntClear extends AntCommand {
	
	private EntityID target = null;
	
	public AntClear(int time, EntityID ID) {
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
