/*
 * Relays a buried agent's state as five ordered properties: hp, damage, buriedness, the agent id
 * and the building id. Getters for all five also serve the buried-agent interface it implements,
 * so receivers can read any such message the same way. Hashing and equality cover all five fields
 * plus the base's sender and timestamp, so a new report with changed numbers is a distinct
 * message.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * State of a buried agent, relayed by an agent that sees it.
 */
public class MVoiceAgentBuriedSimple extends AbstractMessage implements IVoiceAgentBuried {
	/**
	 * The three numbers come first, at orders 0 to 2, ahead of both ids.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.Hp)
	private int hp;
	@MessagePropertyDesc(order = 1, bind = MessageProperty.Damage)
	private int damage;
	@MessagePropertyDesc(order = 2, bind = MessageProperty.Buriesness)
	private int buriedness;
	@MessagePropertyDesc(order = 3, bind = MessageProperty.AgentID)
	private EntityID agent;
	/**
	 * The last property, order 4, bound to the building-id property.
	 */
	@MessagePropertyDesc(order = 4, bind = MessageProperty.BuildingID)
	private EntityID building;

	/**
	 * Numbers start at 0 and ids at null until the setters run.
	 */
	public MVoiceAgentBuriedSimple() {
		super();
	}

	public MVoiceAgentBuriedSimple(int hp, int damage, int buriedness, EntityID agent, EntityID building) {
		super();
		this.hp = hp;
		this.damage = damage;
		this.buriedness = buriedness;
		this.agent = agent;
		this.building = building;
	}

	@Override
	public int getHp() {
		return hp;
	}

	public void setHp(int hp) {
		this.hp = hp;
	}

	@Override
	public int getDamage() {
		return damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	@Override
	public int getBuriedness() {
		return buriedness;
	}

	public void setBuriedness(int buriedness) {
		this.buriedness = buriedness;
	}

	@Override
	public EntityID getAgent() {
		return agent;
	}

	public void setAgent(EntityID agent) {
		this.agent = agent;
	}

	@Override
	public EntityID getBuilding() {
		return building;
	}

	public void setBuilding(EntityID building) {
		this.building = building;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.VoiceAgentBuriedSimple;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Numbers are folded in before the ids, following the field order; with no sender and
		// timestamp -1 the running value starts from 960.
		result = prime * result + hp;
		result = prime * result + damage;
		result = prime * result + buriedness;
		result = prime * result + ((agent == null) ? 0 : agent.hashCode());
		result = prime * result + ((building == null) ? 0 : building.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MVoiceAgentBuriedSimple other = (MVoiceAgentBuriedSimple) obj;
		// The int comparisons run before the id checks.
		if (hp != other.hp)
			return false;
		if (damage != other.damage)
			return false;
		if (buriedness != other.buriedness)
			return false;
		if (agent == null) {
			if (other.agent != null)
				return false;
		} else if (!agent.equals(other.agent))
			return false;
		if (building == null) {
			if (other.building != null)
				return false;
		} else if (!building.equals(other.building))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MVoiceAgentBuriedSimple [hp=" + hp + ", damage=" + damage + ", buriedness=" + buriedness + ", agent=" + agent + ", building=" + building + "]";
	}
}
