/*
 * Extinguish command holding a time, a target entity and an amount of water. The target and the
 * water amount can both be replaced after construction, and the target starts out as whatever ID
 * the caller passes, which may be null.
 */
package ant.agent.command;

import rescuecore2.worldmodel.EntityID;

public class AntExtinguish extends AntCommand {

	private EntityID target = null;
	private int water = 0;
	
	public AntExtinguish(int time, EntityID id, int water) {
		super(time);
		this.target = id;
		this.water = water;
	}
	
	public EntityID getTarget() {
		return target;
	}
	
	public void setTarget(EntityID tar) {
		target = tar;
	}
	
	public int getWater() {
		return water;
	}
	
	public void setWater(int water) {
		this.water = water;
	}
}
