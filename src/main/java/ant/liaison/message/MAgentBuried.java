/*
 * Carries a buried agent's hp, damage and buriedness with the building it is buried in and two
 * building flags. The building doubles as the location for all three of its interfaces, so
 * setBuriedBuilding also moves what getLocation returns. It has getHp, getDamage and getBuriedness
 * but does not declare IVoiceAgentBuried. equals, hashCode and toString cover all six fields on
 * top of the inherited state.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public class MAgentBuried extends AbstractMessage implements
		IAgentLocationMessage, IBuildingCivilianMessage, IBuildingFire {
	/**
	 * Annotation order runs 0 to 5 over the six fields, each bound to a MessageProperty kind.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.Hp)
	private int hp;
	@MessagePropertyDesc(order = 1, bind = MessageProperty.Damage)
	private int damage;
	@MessagePropertyDesc(order = 2, bind = MessageProperty.Buriesness)
	private int buriedness;
	@MessagePropertyDesc(order = 3, bind = MessageProperty.BuildingID)
	private EntityID buriedBuilding;
	@MessagePropertyDesc(order = 4, bind = MessageProperty.Boolean)
	private boolean civilianInBuilding;
	@MessagePropertyDesc(order = 5, bind = MessageProperty.Boolean)
	private boolean isBuildingOnFire;

	/**
	 * All numbers start at 0, the building at null and both flags at false; the null building
	 * makes getLocation return null.
	 */
	public MAgentBuried() {
		// EMPTY
	}

	/**
	 * civInBuilding is stored in civilianInBuilding; the values are taken as given, with no range
	 * checks.
	 */
	public MAgentBuried(int hp, int damage, int buriedness,
			EntityID buriedBuilding, boolean civInBuilding,
			boolean isBuildingOnFire) {
		this.hp = hp;
		this.damage = damage;
		this.buriedness = buriedness;
		this.buriedBuilding = buriedBuilding;
		this.civilianInBuilding = civInBuilding;
		this.isBuildingOnFire = isBuildingOnFire;
	}

	/**
	 * @return the hp
	 */
	public int getHp() {
		return hp;
	}

	/**
	 * @param hp
	 *            the hp to set
	 */
	public void setHp(int hp) {
		this.hp = hp;
	}

	/**
	 * @return the damage
	 */
	public int getDamage() {
		return damage;
	}

	/**
	 * @param damage
	 *            the damage to set
	 */
	public void setDamage(int damage) {
		this.damage = damage;
	}

	/**
	 * @return the buriedness
	 */
	public int getBuriedness() {
		return buriedness;
	}

	/**
	 * @param buriedness
	 *            the buriedness to set
	 */
	public void setBuriedness(int buriedness) {
		this.buriedness = buriedness;
	}

	/**
	 * @return the buriedBuilding
	 */
	public EntityID getBuriedBuilding() {
		return buriedBuilding;
	}

	/**
	 * @param buriedBuilding
	 *            the buriedBuilding to set
	 */
	public void setBuriedBuilding(EntityID buriedBuilding) {
		this.buriedBuilding = buriedBuilding;
	}

	/**
	 * @return the civilianInBuilding
	 */
	@Override
	public boolean isCivilianInBuilding() {
		return civilianInBuilding;
	}

	/**
	 * @param civilianInBuilding
	 *            the civilianInBuilding to set
	 */
	public void setCivilianInBuilding(boolean civilianInBuilding) {
		this.civilianInBuilding = civilianInBuilding;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.IAgentLocationMessage#getLocation()
	 */
	@Override
	public EntityID getLocation() {
		// Same field as getBuriedBuilding, so callers through IAgentLocationMessage,
		// IBuildingCivilianMessage and IBuildingFire all see the buried building.
		return buriedBuilding;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.IBuildingFire#isBuildingOnFire()
	 */
	@Override
	public boolean isBuildingOnFire() {
		return isBuildingOnFire;
	}

	public void setBuildingOnFire(boolean isBuildingOnFire) {
		this.isBuildingOnFire = isBuildingOnFire;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.IMessage#getMessageType()
	 */
	@Override
	public MessageType getMessageType() {
		// Fixed type; the voice comparator weighs its priority, voice-only flag and receiver
		// count.
		return MessageType.AgentBuried;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prefixes the inherited timestamp, e.g. "#7 MAgentBuried [hp=...".
		return "#" + timestamp + " " + "MAgentBuried [hp=" + hp + ", damage="
				+ damage + ", buriedness=" + buriedness + ", buriedBuilding="
				+ buriedBuilding + ", civilianInBuilding=" + civilianInBuilding
				+ ", isBuildingOnFire=" + isBuildingOnFire + "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.AbstractMessage#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Starts from the inherited hash and covers the same six fields equals compares, so equal
		// messages hash alike; a null building adds 0 and booleans add 1231 or 1237.
		result = prime * result
				+ ((buriedBuilding == null) ? 0 : buriedBuilding.hashCode());
		result = prime * result + buriedness;
		result = prime * result + (civilianInBuilding ? 1231 : 1237);
		result = prime * result + damage;
		result = prime * result + hp;
		result = prime * result + (isBuildingOnFire ? 1231 : 1237);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.AbstractMessage#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Inherited state must match before the exact class and then each field is compared; a
		// subclass instance never equals an MAgentBuried.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MAgentBuried other = (MAgentBuried) obj;
		// Null-safe: two null buildings count as equal, a null and a non-null one do not.
		if (buriedBuilding == null) {
			if (other.buriedBuilding != null) {
				return false;
			}
		} else if (!buriedBuilding.equals(other.buriedBuilding)) {
			return false;
		}
		if (buriedness != other.buriedness) {
			return false;
		}
		if (civilianInBuilding != other.civilianInBuilding) {
			return false;
		}
		if (damage != other.damage) {
			return false;
		}
		if (hp != other.hp) {
			return false;
		}
		if (isBuildingOnFire != other.isBuildingOnFire) {
			return false;
		}
		return true;
	}

}
