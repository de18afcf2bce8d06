package ant.liaison.message;

import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * A negative timestamp means unset. VoiceSender stamps it with the current time and refuses
 * timestamps later than now.
 */
public interface IMessage {
	/**
	 * @return The message type of this message.
	 */
	MessageType getMessageType();

	/**
	 * @return The sender's agent Entity ID of this Message
	 */
	EntityID getSender();

	/**
	 * Set the sender's agent Entity ID of this Message
	 * 
	 * @param sender
	 */
	void setSender(EntityID sender);

	/**
	 * @return the timestamp sending this message.
	 */
	int getTimestamp();

	/**
	 * Set timestamp.
	 * 
	 * @param timestamp
	 */
	void setTimestamp(int timestamp);
}
