/*
 * Reports which jigsaw the sender is clearing, as one int property at order 0. Hashing and
 * equality add it to the base's sender and timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

/**
 * The sender (a police force) is clearing this jigsaw.
 */
public class MJigsawDoing extends AbstractMessage {
	/**
	 * Bound to the jigsaw-id property, not the objective-jigsaw one that applications use.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.JigsawID)
	private int jigsawID;

	/**
	 * The id defaults to 0 until setJigsawID runs.
	 */
	public MJigsawDoing() {
		super();
	}

	public MJigsawDoing(int jigsawID) {
		super();
		this.jigsawID = jigsawID;
	}

	public int getJigsawID() {
		return jigsawID;
	}

	public void setJigsawID(int jigsawID) {
		this.jigsawID = jigsawID;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.JigsawDoing;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + jigsawID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MJigsawDoing other = (MJigsawDoing) obj;
		if (jigsawID != other.jigsawID)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// An unstamped message shows "#-1" before the class name.
		return "#" + timestamp + " MJigsawDoing [jigsawID=" + jigsawID + "]";
	}
}
