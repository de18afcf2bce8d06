/*
 * Reports an injured civilian found on a road, as five ordered properties: civilian id, road id,
 * hp, damage and buriedness. Hashing and equality cover all five plus the base's sender and
 * timestamp, so a later report on the same civilian with changed health is a distinct message.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * An injured civilian on a road, with its state.
 */
public class MFindCivilianOnRoad extends AbstractMessage {
	@MessagePropertyDesc(order = 0, bind = MessageProperty.CivilianID)
	private EntityID id;
	/**
	 * Order 1, bound to the road-id property rather than the area id that location messages use.
	 */
	@MessagePropertyDesc(order = 1, bind = MessageProperty.RoadID)
	private EntityID position;
	/**
	 * Orders 2 to 4 hold hp, damage and buriedness as plain ints taken as given; no range is
	 * checked here.
	 */
	@MessagePropertyDesc(order = 2, bind = MessageProperty.Hp)
	private int hp;
	@MessagePropertyDesc(order = 3, bind = MessageProperty.Damage)
	private int damage;
	@MessagePropertyDesc(order = 4, bind = MessageProperty.Buriesness)
	private int buriedness;

	/**
	 * All ids are null and all numbers 0 until the setters run.
	 */
	public MFindCivilianOnRoad() {
		super();
	}

	public MFindCivilianOnRoad(EntityID id, EntityID position, int hp, int damage, int buriedness) {
		super();
		this.id = id;
		this.position = position;
		this.hp = hp;
		this.damage = damage;
		this.buriedness = buriedness;
	}

	public EntityID getId() {
		return id;
	}

	public void setId(EntityID id) {
		this.id = id;
	}

	public EntityID getPosition() {
		return position;
	}

	public void setPosition(EntityID position) {
		this.position = position;
	}

	public int getHp() {
		return hp;
	}

	public void setHp(int hp) {
		this.hp = hp;
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	public int getBuriedness() {
		return buriedness;
	}

	public void setBuriedness(int buriedness) {
		this.buriedness = buriedness;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.FindCivilianOnRoad;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash of sender and timestamp. With no sender and timestamp -1 that
		// base is 960, and then each field is folded in by multiplying by 31 and adding.
		int result = super.hashCode();
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((position == null) ? 0 : position.hashCode());
		result = prime * result + hp;
		result = prime * result + damage;
		result = prime * result + buriedness;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MFindCivilianOnRoad other = (MFindCivilianOnRoad) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		// The int fields are compared only after both ids match.
		if (hp != other.hp)
			return false;
		if (damage != other.damage)
			return false;
		if (buriedness != other.buriedness)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MFindCivilianOnRoad [id=" + id + ", position=" + position + ", hp=" + hp + ", damage=" + damage + ", buriedness=" + buriedness + "]";
	}
}
