/*
 * Reports an agent's building together with two flags, one for civilians present and one for fire.
 * One object answers as location, building-civilian and fire message through its three interfaces,
 * and each of them reads the same location field. equals and hashCode extend the inherited ones
 * with all three fields, and toString prefixes the inherited timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * Message for telling the current building and status of the agent.
 * 
 */
public class MAgentBuildingLocation extends AbstractMessage implements
		IAgentLocationMessage, IBuildingCivilianMessage, IBuildingFire {
	/**
	 * The annotations number the three fields 0 to 2 and bind each to a MessageProperty kind.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID location;
	@MessagePropertyDesc(order = 1, bind = MessageProperty.Boolean)
	private boolean isCivilianInBuilding;
	@MessagePropertyDesc(order = 2, bind = MessageProperty.Boolean)
	private boolean isBuildingOnFire;

	/**
	 * Leaves location null and both flags false until the setters fill them; equals, hashCode and
	 * toString all handle a null location.
	 */
	public MAgentBuildingLocation() {
		// EMPTY
	}

	public MAgentBuildingLocation(EntityID location,
			boolean civilianInBuilding, boolean isBuildingOnFire) {
		this.location = location;
		this.isCivilianInBuilding = civilianInBuilding;
		this.isBuildingOnFire = isBuildingOnFire;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(EntityID location) {
		this.location = location;
	}

	/**
	 * @return the location
	 */
	@Override
	public EntityID getLocation() {
		return location;
	}

	/**
	 * @param civilianInBuilding
	 *            the civilianInBuilding to set
	 */
	public void setCivilianInBuilding(boolean civilianInBuilding) {
		this.isCivilianInBuilding = civilianInBuilding;
	}

	/**
	 * @return the civilianInBuilding
	 */
	@Override
	public boolean isCivilianInBuilding() {
		return isCivilianInBuilding;
	}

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
		// VoiceMessageComparator scores a message by this type's voice-only flag, priority and
		// receiver count.
		return MessageType.AgentBuildingLocation;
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
		// Booleans add 1231 or 1237 and a null location adds 0; e.g. super hash 0, both flags true
		// and no location give (0*31+1231)*31+1231 = 39392, then *31 = 1221152.
		result = prime * result + (isCivilianInBuilding ? 1231 : 1237);
		result = prime * result + (isBuildingOnFire ? 1231 : 1237);
		result = prime * result + ((location == null) ? 0 : location.hashCode());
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
		// Inherited fields are compared first; the exact-class check then means no subclass
		// instance is ever equal to this class.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MAgentBuildingLocation other = (MAgentBuildingLocation) obj;
		if (isCivilianInBuilding != other.isCivilianInBuilding) {
			return false;
		}
		if (isBuildingOnFire != other.isBuildingOnFire) {
			return false;
		}
		if (location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!location.equals(other.location)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "#" + timestamp + " " + "MAgentBuildingLocation [location="
				+ location + ", civilianInBuilding=" + isCivilianInBuilding
				+ ", isBuildingOnFire=" + isBuildingOnFire + "]";
	}

}
