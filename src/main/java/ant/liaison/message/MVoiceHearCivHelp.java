/*
 * Message that carries one civilian entity ID and reports its type as VoiceHearCivHelp. Two
 * instances are equal only when the superclass's equality holds, their runtime classes match and
 * their IDs match, with two null IDs counting as equal.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public class MVoiceHearCivHelp extends AbstractMessage{
	/**
	 * The annotation binds this field to MessageProperty.CivilianID at property position 0.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.CivilianID)
	private EntityID civID;

	//Constructors =============================================================
	public MVoiceHearCivHelp() {
		super();
	}

	public MVoiceHearCivHelp(EntityID civID) {
		super();
		this.civID = civID;
	}

	public EntityID getCivID() {
		return civID;
	}

	public void setCivID(EntityID civID) {
		this.civID = civID;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.VoiceHearCivHelp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Starts from the superclass hash and mixes in the ID, where a null ID contributes 0, so
		// messages equal under equals hash alike.
		result = prime * result + ((civID == null) ? 0 : civID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		// Comparing runtime classes rather than using instanceof keeps a subclass instance from
		// ever being equal to this one.
		if (getClass() != obj.getClass()) return false;
		MVoiceHearCivHelp other = (MVoiceHearCivHelp) obj;
		if (civID == null) {
			if (other.civID != null) return false;
		} else if (!civID.equals(other.civID)) return false;
		return true;
	}

	@Override
	public String toString() {
		return "MVoiceHearCivHelp [civID=" + civID + "]";
	}

}
