/*
 * Carries the area the sender is in as its one property. The sender and timestamp live in the base
 * class and also take part in hashing, equality and the printed form.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * Location of the sender: the area (road or building) it is in.
 */
public class MAgentLocation extends AbstractMessage implements IAgentLocationMessage {
	/**
	 * Order 0, bound to the area-id property; the only field this message adds.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.AreaID)
	private EntityID location;

	public MAgentLocation() {
		super();
	}

	public MAgentLocation(EntityID location) {
		super();
		this.location = location;
	}

	@Override
	public EntityID getLocation() {
		return location;
	}

	public void setLocation(EntityID location) {
		this.location = location;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.AgentLocation;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base check already compares classes, sender and timestamp, so the cast below cannot
		// fail once it passes.
		if (!super.equals(obj))
			return false;
		MAgentLocation other = (MAgentLocation) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// An unstamped message prints as "#-1".
		return "#" + timestamp + " MAgentLocation [location=" + location + "]";
	}
}
