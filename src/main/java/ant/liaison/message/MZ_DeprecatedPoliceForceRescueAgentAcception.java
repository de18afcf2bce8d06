/*
 * Carries the id of one agent as a message of type PFRescueAgentAcception. The id arrives through
 * the constructor or setTargetAgent and is read back with getTargetAgent. equals and hashCode
 * build on the superclass's and add that id, with null counting as 0 in the hash and two null ids
 * counting as equal.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (a police force) accepts to free this agent.
 */
public class MZ_DeprecatedPoliceForceRescueAgentAcception extends AbstractMessage {
	/**
	 * Bound to the AgentID property at position 0; it is the only annotated field of this class.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.AgentID)
	private EntityID targetAgent;

	public MZ_DeprecatedPoliceForceRescueAgentAcception() {
		super();
	}

	public MZ_DeprecatedPoliceForceRescueAgentAcception(EntityID targetAgent) {
		super();
		this.targetAgent = targetAgent;
	}

	public EntityID getTargetAgent() {
		return targetAgent;
	}

	public void setTargetAgent(EntityID targetAgent) {
		this.targetAgent = targetAgent;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.PFRescueAgentAcception;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((targetAgent == null) ? 0 : targetAgent.hashCode());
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
		MZ_DeprecatedPoliceForceRescueAgentAcception other = (MZ_DeprecatedPoliceForceRescueAgentAcception) obj;
		if (targetAgent == null) {
			if (other.targetAgent != null)
				return false;
		} else if (!targetAgent.equals(other.targetAgent))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MZ_DeprecatedPoliceForceRescueAgentAcception [targetAgent=" + targetAgent + "]";
	}
}
