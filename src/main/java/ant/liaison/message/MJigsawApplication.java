/*
 * Carries the objective jigsaw id that a police force applies for, as a plain int. Hashing and
 * equality add it to the base's sender and timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

/**
 * The sender (a police force) applies for this objective jigsaw.
 */
public class MJigsawApplication extends AbstractMessage {
	/**
	 * Order 0; since the field is an int, an unset id is 0 rather than null.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.ObjectiveJigsawID)
	private int objectiveJigsawID;

	public MJigsawApplication() {
		super();
	}

	public MJigsawApplication(int objectiveJigsawID) {
		super();
		this.objectiveJigsawID = objectiveJigsawID;
	}

	public int getObjectiveJigsawID() {
		return objectiveJigsawID;
	}

	public void setObjectiveJigsawID(int objectiveJigsawID) {
		this.objectiveJigsawID = objectiveJigsawID;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.JigsawApplication;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Example: no sender and timestamp -1 give a base of 960, so id 5 hashes to 31 * 960 + 5 =
		// 29765.
		result = prime * result + objectiveJigsawID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MJigsawApplication other = (MJigsawApplication) obj;
		// The same jigsaw id from different senders or at different times stays unequal.
		if (objectiveJigsawID != other.objectiveJigsawID)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MJigsawApplication [objectiveJigsawID=" + objectiveJigsawID + "]";
	}
}
