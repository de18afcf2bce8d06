/*
 * Announces the civilian an ambulance starts digging out, as one civilian-id property at order 0.
 * Hashing and equality extend the base's sender and timestamp with that id.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (an ambulance) starts digging out this civilian.
 */
public class MRescueCivilianStart extends AbstractMessage {
	@MessagePropertyDesc(order = 0, bind = MessageProperty.CivilianID)
	private EntityID civilian;

	/**
	 * Leaves civilian null until setCivilian runs; hashCode counts null as 0.
	 */
	public MRescueCivilianStart() {
		super();
	}

	public MRescueCivilianStart(EntityID civilian) {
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
		return MessageType.RescueCivilianStart;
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
		// Passing here means the same class, sender and timestamp, so the cast holds and only the
		// civilian is left to compare.
		if (!super.equals(obj))
			return false;
		MRescueCivilianStart other = (MRescueCivilianStart) obj;
		if (civilian == null) {
			if (other.civilian != null)
				return false;
		} else if (!civilian.equals(other.civilian))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// "#-1" marks a message not yet stamped.
		return "#" + timestamp + " MRescueCivilianStart [civilian=" + civilian + "]";
	}
}
