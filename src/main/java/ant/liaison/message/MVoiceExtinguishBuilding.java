/*
 * Reports the building the sender is extinguishing, as one building-id property at order 0. The
 * sender and timestamp from the base also feed hashing and equality, so repeated reports sent at
 * later times are distinct messages.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (a fire brigade) is extinguishing this building.
 */
public class MVoiceExtinguishBuilding extends AbstractMessage {
	/**
	 * Bound to the building-id property; null until set.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID building;

	public MVoiceExtinguishBuilding() {
		super();
	}

	public MVoiceExtinguishBuilding(EntityID building) {
		super();
		this.building = building;
	}

	public EntityID getBuilding() {
		return building;
	}

	public void setBuilding(EntityID building) {
		this.building = building;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.VoiceExtinguishBuilding;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((building == null) ? 0 : building.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Rejects null, other classes, and a different sender or timestamp before the building is
		// compared.
		if (!super.equals(obj))
			return false;
		MVoiceExtinguishBuilding other = (MVoiceExtinguishBuilding) obj;
		if (building == null) {
			if (other.building != null)
				return false;
		} else if (!building.equals(other.building))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// "#-1" marks a message not yet stamped.
		return "#" + timestamp + " MVoiceExtinguishBuilding [building=" + building + "]";
	}
}
