/*
 * Base for messages about a civilian: the constructor stores the civilian's ID in the inherited
 * sender field, and getCivilianID reads it back from there. All subclasses report the
 * CivilianMessage type; the two nested ones add nothing beyond their own class.
 */
package ant.liaison.message;

import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public abstract class AbstractCivilianMessage extends AbstractMessage {

	public AbstractCivilianMessage(EntityID sender) {
		this.sender = sender;
	}

	public EntityID getCivilianID() {
		return sender;
	}
	
	/* (non-Javadoc)
	 * @see ant.liaison.message.IMessage#getMessageType()
	 */
	@Override
	public MessageType getMessageType() {
		return MessageType.CivilianMessage;
	}

	public static class MCivilianSayHelp extends AbstractCivilianMessage {
		public MCivilianSayHelp(EntityID sender) {
			super(sender);
		}
	}

	public static class MCivilianSayOuch extends AbstractCivilianMessage {
		public MCivilianSayOuch(EntityID sender) {
			super(sender);
		}
	}
}
