/*
 * Reports whether a building holds civilians, as two ordered properties: a building id, then a
 * flag. Hashing and equality build on the base's sender and timestamp, so messages that differ
 * only in either of these are distinct.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * Whether this building has civilians (false: nobody needs to search it).
 */
public class MBuildingCivilian extends AbstractMessage implements IBuildingCivilianMessage {
	@MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
	private EntityID location;
	/**
	 * Order 1, after the building id; false marks the building as needing no search.
	 */
	@MessagePropertyDesc(order = 1, bind = MessageProperty.Boolean)
	private boolean isCivilianInBuilding;

	/**
	 * The flag starts false and location null, so until the setters run the message reads as "no
	 * civilians".
	 */
	public MBuildingCivilian() {
		super();
	}

	public MBuildingCivilian(EntityID location, boolean isCivilianInBuilding) {
		super();
		this.location = location;
		this.isCivilianInBuilding = isCivilianInBuilding;
	}

	@Override
	public EntityID getLocation() {
		return location;
	}

	public void setLocation(EntityID location) {
		this.location = location;
	}

	public boolean isCivilianInBuilding() {
		return isCivilianInBuilding;
	}

	public void setCivilianInBuilding(boolean isCivilianInBuilding) {
		this.isCivilianInBuilding = isCivilianInBuilding;
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.BuildingCivilian;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag
		// changes the hash.
		result = prime * result + (isCivilianInBuilding ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		MBuildingCivilian other = (MBuildingCivilian) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		// The same building with opposite flags is unequal.
		if (isCivilianInBuilding != other.isCivilianInBuilding)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "#" + timestamp + " MBuildingCivilian [location=" + location + ", isCivilianInBuilding=" + isCivilianInBuilding + "]";
	}
}
