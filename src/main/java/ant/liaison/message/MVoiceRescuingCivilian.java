/*
 * Carries the id of one civilian as a message of type VoiceRescuingCivilian. The id arrives
 * through the constructor or setCivilian and is read back with getCivilian. equals and hashCode
 * extend the superclass's with that id, and treat two null ids as equal.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (an ambulance) is digging out this civilian; the ambulances that hear
 * it elect the one with the lowest id to load it.
 */
public class MVoiceRescuingCivilian extends AbstractMessage {
	/**
	 * Bound to the CivilianID property at position 0; it is the only annotated field of this
	 * class.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.CivilianID)
	private EntityID civilian;

	public MVoiceRescuingCivilian() {
		super();
	}

	public MVoiceRescuingCivilian(EntityID civilian) {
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
		return MessageType.VoiceRescuingCivilian;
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
		// This cast holds only if super.equals returns true just for objects of this same class;
		// otherwise it throws ClassCastException.
		MVoiceRescuingCivilian other = (MVoiceRescuingCivilian) obj;
		if (civilian == null) {
			if (other.civilian != null)
				return false;
		} else if (!civilian.equals(other.civilian))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MVoiceRescuingCivilian [civilian=" + civilian + "]";
	}
}
