/*
 * Names a buried agent that no longer needs rescue. It holds one id property, plus the sender and
 * timestamp from the base, and all of them feed hashCode and equals.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The buried agent is rescued (or needs no rescue any more): ambulances drop it.
 */
public class MAgentRescued extends AbstractMessage {
	/**
	 * Bound to the agent-id property at order 0.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.AgentID)
	private EntityID agent;

	/**
	 * Leaves agent null until setAgent fills it.
	 */
	public MAgentRescued() {
		super();
	}

	public MAgentRescued(EntityID agent) {
		super();
		this.agent = agent;
	}

	public EntityID getAgent() {
		return agent;
	}

	public void setAgent(EntityID agent) {
		this.agent = agent;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.AgentRescued;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((agent == null) ? 0 : agent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Returns false for null, for another class, or for a different sender or timestamp, so
		// two reports of the same agent at different times are unequal.
		if (!super.equals(obj))
			return false;
		MAgentRescued other = (MAgentRescued) obj;
		if (agent == null) {
			if (other.agent != null)
				return false;
		} else if (!agent.equals(other.agent))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MAgentRescued [agent=" + agent + "]";
	}
}
