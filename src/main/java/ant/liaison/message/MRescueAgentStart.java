/*
 * Announces the agent an ambulance starts digging out, as a single agent-id property at order 0.
 * The sender and timestamp from the base also feed hashCode and equals.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The sender (an ambulance) starts digging out this agent.
 */
public class MRescueAgentStart extends AbstractMessage {
	@MessagePropertyDesc(order = 0, bind = MessageProperty.AgentID)
	private EntityID agent;

	public MRescueAgentStart() {
		super();
	}

	/**
	 * Sets only the agent; the sender stays null and the timestamp -1 until they are set.
	 */
	public MRescueAgentStart(EntityID agent) {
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
		return MessageType.RescueAgentStart;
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
		// Fails for null, for another class, or for a different sender or timestamp before the
		// agent is compared.
		if (!super.equals(obj))
			return false;
		MRescueAgentStart other = (MRescueAgentStart) obj;
		if (agent == null) {
			if (other.agent != null)
				return false;
		} else if (!agent.equals(other.agent))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints "#-1" while the message is unstamped.
		return "#" + timestamp + " MRescueAgentStart [agent=" + agent + "]";
	}
}
