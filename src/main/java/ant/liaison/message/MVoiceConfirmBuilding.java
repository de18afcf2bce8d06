/*
 * Tells others which building the sender goes to confirm and from which area, as two ordered
 * properties: the building id, then an area id. Both ids, plus the base's sender and timestamp,
 * take part in hashing and equality, so the same building confirmed from another position is a
 * different message.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (a fire brigade), now at position, goes to confirm the fire of this
 * building.
 */
public class MVoiceConfirmBuilding extends AbstractMessage {
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID building;
	/**
	 * Order 1, bound to the area-id property, so it may name any area, unlike the building-only
	 * field above.
	 */
	@MessagePropertyDesc(order = 1, bind = MessageProperty.AreaID)
	private EntityID position;

	/**
	 * Both ids stay null until the setters run.
	 */
	public MVoiceConfirmBuilding() {
		super();
	}

	public MVoiceConfirmBuilding(EntityID building, EntityID position) {
		super();
		this.building = building;
		this.position = position;
	}

	public EntityID getBuilding() {
		return building;
	}

	public void setBuilding(EntityID building) {
		this.building = building;
	}

	public EntityID getPosition() {
		return position;
	}

	public void setPosition(EntityID position) {
		this.position = position;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.VoiceConfirmBuilding;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((building == null) ? 0 : building.hashCode());
		result = prime * result + ((position == null) ? 0 : position.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MVoiceConfirmBuilding other = (MVoiceConfirmBuilding) obj;
		if (building == null) {
			if (other.building != null)
				return false;
		} else if (!building.equals(other.building))
			return false;
		// The position is compared last; a null matches only another null.
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MVoiceConfirmBuilding [building=" + building + ", position=" + position + "]";
	}
}
