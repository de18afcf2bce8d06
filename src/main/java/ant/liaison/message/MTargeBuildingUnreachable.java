/*
 * Names a building that the sender finds no reachable position to extinguish from, as one
 * building-id property at order 0. Hashing and equality add that id to the base's sender and
 * timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (a fire brigade) finds no reachable position to extinguish this
 * building: police should open roads there.
 */
public class MTargeBuildingUnreachable extends AbstractMessage {
	/**
	 * Bound to the building-id property; null until set through the constructor or setTarget.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID target;

	public MTargeBuildingUnreachable() {
		super();
	}

	public MTargeBuildingUnreachable(EntityID target) {
		super();
		this.target = target;
	}

	public EntityID getTarget() {
		return target;
	}

	public void setTarget(EntityID target) {
		this.target = target;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.TargeBuildingUnreachable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// With no sender and timestamp -1 the base hash is 960, so an unset target gives 31 * 960
		// = 29760.
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MTargeBuildingUnreachable other = (MTargeBuildingUnreachable) obj;
		if (target == null) {
			if (other.target != null)
				return false;
		} else if (!target.equals(other.target))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The timestamp comes first, as "#-1" while unstamped.
		return "#" + timestamp + " MTargeBuildingUnreachable [target=" + target + "]";
	}
}
