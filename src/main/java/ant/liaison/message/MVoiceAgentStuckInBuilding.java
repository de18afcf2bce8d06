/*
 * Relays which agent is stuck in which building, as two ordered properties: agent id, then
 * building id. The agent is held apart from the sender, so a speaker can pass on another agent's
 * state. Hashing and equality add both ids to the base's sender and timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * The agent who is stuck inside this building (the speaker may relay it).
 */
public class MVoiceAgentStuckInBuilding extends AbstractMessage implements IWho {
	/**
	 * Order 0; read through getWho, which the interface requires.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.AgentID)
	private EntityID who;
	/**
	 * Order 1, bound to the building-id property.
	 */
	@MessagePropertyDesc(order = 1, bind = MessageProperty.BuildingID)
	private EntityID building;

	public MVoiceAgentStuckInBuilding() {
		super();
	}

	public MVoiceAgentStuckInBuilding(EntityID who, EntityID building) {
		super();
		this.who = who;
		this.building = building;
	}

	@Override
	public EntityID getWho() {
		return who;
	}

	public void setWho(EntityID who) {
		this.who = who;
	}

	public EntityID getBuilding() {
		return building;
	}

	public void setBuilding(EntityID building) {
		this.building = building;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.VoiceAgentStuckInBuilding;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((who == null) ? 0 : who.hashCode());
		result = prime * result + ((building == null) ? 0 : building.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MVoiceAgentStuckInBuilding other = (MVoiceAgentStuckInBuilding) obj;
		if (who == null) {
			if (other.who != null)
				return false;
		} else if (!who.equals(other.who))
			return false;
		// Checked only after the agents match; two nulls count as equal.
		if (building == null) {
			if (other.building != null)
				return false;
		} else if (!building.equals(other.building))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// "#-1" marks an unstamped message.
		return "#" + timestamp + " MVoiceAgentStuckInBuilding [who=" + who + ", building=" + building + "]";
	}
}
