/*
 * Tells every receiver to drop a civilian. It carries only the civilian id; the sender and
 * timestamp from the base are folded into hashCode and equals as well.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The civilian is loaded, rescued, dead or gone: everybody drops it.
 */
public class MCivilianRescued extends AbstractMessage {
	/**
	 * Order 0, bound to the civilian-id property.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.CivilianID)
	private EntityID civilian;

	/**
	 * civilian stays null until setCivilian runs; hashCode maps null to 0, and equals treats two
	 * nulls as equal.
	 */
	public MCivilianRescued() {
		super();
	}

	public MCivilianRescued(EntityID civilian) {
		super();
		this.civilian = civilian;
	}

	public EntityID getCivilian() {
		return civilian;
	}

	public void setCivilian(EntityID civilian) {
		this.civilian = civilian;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.CivilianRescued;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((civilian == null) ? 0 : civilian.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MCivilianRescued other = (MCivilianRescued) obj;
		if (civilian == null) {
			if (other.civilian != null)
				return false;
		} else if (!civilian.equals(other.civilian))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the timestamp first, which is "#-1" before the message is stamped.
		return "#" + timestamp + " MCivilianRescued [civilian=" + civilian + "]";
	}
}
