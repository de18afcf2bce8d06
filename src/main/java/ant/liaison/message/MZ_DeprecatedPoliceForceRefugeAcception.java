/*
 * Message that carries the entity ID of one refuge and reports its type as PFRefugeAcception. It
 * has an empty constructor plus a setter, or a constructor taking the ID. Equality and hashing
 * combine the superclass's versions with the refuge ID, and toString prefixes the text with the
 * inherited timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public class MZ_DeprecatedPoliceForceRefugeAcception extends AbstractMessage {
	/**
	 * The annotation binds this field to MessageProperty.RefugeID at property position 0.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.RefugeID)
	private EntityID targetRefuge;

	@Override
	public MessageType getMessageType() {
		return MessageType.PFRefugeAcception;
	}

	//Constructors =============================================================
	public MZ_DeprecatedPoliceForceRefugeAcception() {
		super();
	}

	public MZ_DeprecatedPoliceForceRefugeAcception(EntityID targetRefuge) {
		super();
		this.targetRefuge = targetRefuge;
	}
	//Getters & Setters ========================================================
	public EntityID getTargetRefuge() {
		return targetRefuge;
	}

	public void setTargetRefuge(EntityID targetRefuge) {
		this.targetRefuge = targetRefuge;
	}
	//Others Section ===========================================================
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null refuge ID contributes 0, which matches equals treating two null IDs as equal.
		result = prime * result + ((targetRefuge == null) ? 0 : targetRefuge.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		// Requires an identical runtime class, so a subclass instance never compares equal.
		if (getClass() != obj.getClass()) return false;
		MZ_DeprecatedPoliceForceRefugeAcception other = (MZ_DeprecatedPoliceForceRefugeAcception) obj;
		if (targetRefuge == null) {
			if (other.targetRefuge != null) return false;
		} else if (!targetRefuge.equals(other.targetRefuge)) return false;
		return true;
	}

	@Override
	public String toString() {
		// timestamp is inherited from AbstractMessage; a message stamped 12 with refuge 250 prints
		// as "#12 MPFRefugeAcception [targetRefuge=250]".
		return "#" + timestamp + " " + "MPFRefugeAcception [targetRefuge=" + targetRefuge + "]";
	}

}
