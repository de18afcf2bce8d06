/*
 * Reports the building the sender is stuck in. It is also a location message, since getLocation
 * returns the same building id, so code that reads locations through that interface treats it like
 * an agent-location report.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender is stuck inside this building.
 */
public class MStuckInBuilding extends AbstractMessage implements IAgentLocationMessage {
	/**
	 * Order 0, bound to the building-id property rather than the general area id.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID building;

	public MStuckInBuilding() {
		super();
	}

	public MStuckInBuilding(EntityID building) {
		super();
		this.building = building;
	}

	public EntityID getBuilding() {
		return building;
	}

	public void setBuilding(EntityID building) {
		this.building = building;
	}

	/**
	 * Returns the building field, the same value as getBuilding.
	 */
	@Override
	public EntityID getLocation() {
		return building;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.StuckInBuilding;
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
		// Different senders or timestamps make two reports of the same building unequal.
		if (!super.equals(obj))
			return false;
		MStuckInBuilding other = (MStuckInBuilding) obj;
		if (building == null) {
			if (other.building != null)
				return false;
		} else if (!building.equals(other.building))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MStuckInBuilding [building=" + building + "]";
	}
}
