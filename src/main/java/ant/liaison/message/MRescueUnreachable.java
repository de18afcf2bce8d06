/*
 * Names a building with victims that the sender cannot reach, as one building-id property at order
 * 0. The sender and timestamp from the base also take part in hashing and equality.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender cannot reach this building with victims: police should open the way.
 */
public class MRescueUnreachable extends AbstractMessage {
	/**
	 * Order 0, bound to the building-id property; null until set.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID loaction;

	public MRescueUnreachable() {
		super();
	}

	public MRescueUnreachable(EntityID loaction) {
		super();
		this.loaction = loaction;
	}

	public EntityID getLoaction() {
		return loaction;
	}

	public void setLoaction(EntityID loaction) {
		this.loaction = loaction;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.RescueUnreachable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Null maps to 0, so an unset building still hashes. Example with no sender and timestamp
		// -1: 31 * 960 + 0 = 29760.
		result = prime * result + ((loaction == null) ? 0 : loaction.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MRescueUnreachable other = (MRescueUnreachable) obj;
		if (loaction == null) {
			if (other.loaction != null)
				return false;
		} else if (!loaction.equals(other.loaction))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The timestamp leads the text, as "#-1" if the message is unstamped.
		return "#" + timestamp + " MRescueUnreachable [loaction=" + loaction + "]";
	}
}
