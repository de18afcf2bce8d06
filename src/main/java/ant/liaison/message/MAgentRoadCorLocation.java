/*
 * Reports an agent's position on a road as a RoadCoord plus three sighting flags: fire around,
 * blockade on the road, and no civilian in sight. Only the location interface is implemented, and
 * the road's ID is read through the coordinate. When no coordinate is set, getX and getY give -1
 * and getLocation gives null. equals and hashCode rely on the equality and hash of RoadCoord.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;
import ant.liaison.RoadCoord;

import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

public class MAgentRoadCorLocation extends AbstractMessage implements
		IAgentLocationMessage {
	/**
	 * The four annotated fields are ordered 0 to 3, the coordinate first and the three flags after
	 * it.
	 */
	@MessagePropertyDesc(order = 0, bind = MessageProperty.RoadCoord)
	private RoadCoord roadCoord;
	@MessagePropertyDesc(order = 1, bind = MessageProperty.Boolean)
	private boolean isFireSeenAround;
	@MessagePropertyDesc(order = 2, bind = MessageProperty.Boolean)
	private boolean isBlockadeSeenOnTheRoad;
	@MessagePropertyDesc(order = 3, bind = MessageProperty.Boolean)
	private boolean isNoCivilianInSight;

	/**
	 * Leaves the coordinate null, which the coordinate getters turn into -1 and null.
	 */
	public MAgentRoadCorLocation() {
		// EMPTY
	}

	/**
	 * Wraps the road and x, y in a fresh RoadCoord; the flags are assigned in a different order
	 * from the parameters, but each goes to its namesake.
	 */
	public MAgentRoadCorLocation(Road r, int x, int y,
			boolean isFireSeenAround, boolean isBlockadeSeenOnTheRoad,
			boolean isNoCivilianInSight) {
		this.roadCoord = new RoadCoord(r, x, y);
		this.isBlockadeSeenOnTheRoad = isBlockadeSeenOnTheRoad;
		this.isFireSeenAround = isFireSeenAround;
		this.isNoCivilianInSight = isNoCivilianInSight;
	}

	/**
	 * @return the roadCoord
	 */
	public RoadCoord getRoadCoord() {
		return roadCoord;
	}

	/**
	 * @param roadCoord
	 *            the roadCoord to set
	 */
	public void setRoadCoord(RoadCoord roadCoord) {
		this.roadCoord = roadCoord;
	}

	/**
	 * @return x of coord
	 */
	public int getX() {
		// Returns -1 when no coordinate is set; getY uses the same fallback.
		if (roadCoord != null) {
			return roadCoord.getX();
		} else {
			return -1;
		}
	}

	/**
	 * @return y of coord
	 */
	public int getY() {
		if (roadCoord != null) {
			return roadCoord.getY();
		} else {
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.IAgentLocationMessage#getLocation()
	 */
	@Override
	public EntityID getLocation() {
		// The ID comes from the road object inside the coordinate, so it follows whatever road the
		// RoadCoord holds.
		if (roadCoord != null) {
			return roadCoord.getRoad().getID();
		} else {
			return null;
		}
	}

	public void setFireSeenAround(boolean isFireSeenAround) {
		this.isFireSeenAround = isFireSeenAround;
	}

	/**
	 * @return the isFireSeenAround
	 */
	public boolean isFireSeenAround() {
		return isFireSeenAround;
	}

	/**
	 * @return the isBlockadeSeenOnTheRoad
	 */
	public boolean isBlockadeSeenOnTheRoad() {
		return isBlockadeSeenOnTheRoad;
	}

	/**
	 * @param isBlockadeSeenOnTheRoad
	 *            the isBlockadeSeenOnTheRoad to set
	 */
	public void setBlockadeSeenOnTheRoad(boolean isBlockadeSeenOnTheRoad) {
		this.isBlockadeSeenOnTheRoad = isBlockadeSeenOnTheRoad;
	}

	/**
	 * @return the isNoCivilianInSight
	 */
	public boolean isNoCivilianInSight() {
		return isNoCivilianInSight;
	}

	/**
	 * @param isNoCivilianInSight
	 *            the isNoCivilianInSight to set
	 */
	public void setNoCivilianInSight(boolean isNoCivilianInSight) {
		this.isNoCivilianInSight = isNoCivilianInSight;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ant.liaison.message.IMessage#getMessageType()
	 */
	@Override
	public MessageType getMessageType() {
		// Fixed type; VoiceMessageComparator uses its priority, voice-only flag and receiver
		// count.
		return MessageType.AgentRoadCorLocation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prefixes the inherited timestamp and shows the RoadCoord through its own toString.
		return "#" + timestamp + " " + "MAgentRoadCorLocation [roadCoord="
				+ roadCoord + ", isFireSeenAround=" + isFireSeenAround
				+ ", isBlockadeSeenOnTheRoad=" + isBlockadeSeenOnTheRoad
				+ ", isNoCivilianInSight=" + isNoCivilianInSight + "]";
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
		// Starts from the inherited hash, adds 1231 or 1237 per flag and 0 for a null coordinate,
		// matching the fields equals compares.
		result = prime * result + (isBlockadeSeenOnTheRoad ? 1231 : 1237);
		result = prime * result + (isFireSeenAround ? 1231 : 1237);
		result = prime * result + (isNoCivilianInSight ? 1231 : 1237);
		result = prime * result
				+ ((roadCoord == null) ? 0 : roadCoord.hashCode());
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
		// Inherited state is checked first, then the exact class, so a subclass never equals this
		// one.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MAgentRoadCorLocation other = (MAgentRoadCorLocation) obj;
		if (isBlockadeSeenOnTheRoad != other.isBlockadeSeenOnTheRoad) {
			return false;
		}
		if (isFireSeenAround != other.isFireSeenAround) {
			return false;
		}
		if (isNoCivilianInSight != other.isNoCivilianInSight) {
			return false;
		}
		// Two null coordinates are equal; otherwise RoadCoord.equals decides.
		if (roadCoord == null) {
			if (other.roadCoord != null) {
				return false;
			}
		} else if (!roadCoord.equals(other.roadCoord)) {
			return false;
		}
		return true;
	}

}
