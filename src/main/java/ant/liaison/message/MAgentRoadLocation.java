/*
 * Carries an agent's current road as an entity ID, together with two flags: fire seen around it
 * and a blockade seen on the road. Fields are set either by the three-argument constructor or by
 * setters after the empty constructor. getLocation returns the road ID for IAgentLocationMessage.
 * Equality and hashing combine the superclass state with all three fields.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

/**
 * message of agent's location on road
 * 
 * 
 */
public class MAgentRoadLocation extends AbstractMessage implements IAgentLocationMessage {

    @MessagePropertyDesc(order = 0, bind = MessageProperty.RoadID)
    private EntityID  location;
    /**
     * Fire seen around current location
     */
    @MessagePropertyDesc(order = 1, bind = MessageProperty.Boolean)
    private boolean   isFireSeenAround;
    @MessagePropertyDesc(order = 2, bind = MessageProperty.Boolean)
    private boolean   isBlockadeSeenOnTheRoad;

    /**
     * Leaves location null and both flags false until the setters run, so getLocation returns null
     * in the meantime.
     */
    public MAgentRoadLocation() {
        super();
    }

    /**
     * The arguments are the location, the fire flag and the blockade flag, in that order.
     */
    public MAgentRoadLocation(EntityID location, boolean isFireSeenAround, boolean isBlockadeSeenOnTheRoad) {
        super();
        this.location = location;
        this.isBlockadeSeenOnTheRoad = isBlockadeSeenOnTheRoad;
        this.isFireSeenAround = isFireSeenAround;
    }

    public void setLocation(EntityID location) {
        this.location = location;
    }

    @Override
    public EntityID getLocation() {
        return location;
    }

    public void setFireSeenAround(boolean isFireSeenAround) {
        this.isFireSeenAround = isFireSeenAround;

    }

    public boolean isFireSeenAround() {
        return isFireSeenAround;
    }

    public boolean isBlockadeSeenOnTheRoad() {
        return isBlockadeSeenOnTheRoad;
    }

    public void setBlockadeSeenOnTheRoad(boolean isBlockadeSeenOnTheRoad) {
        this.isBlockadeSeenOnTheRoad = isBlockadeSeenOnTheRoad;
    }

    @Override
    public MessageType getMessageType() {

        return MessageType.AgentRoadLocation;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Booleans hash as 1231 for true and 1237 for false. For example, with super hash h,
        // blockade true, fire false and a null location, the result is 31*(31*(31*h+1231)+1237)+0.
        result = prime * result + (isBlockadeSeenOnTheRoad ? 1231 : 1237);
        result = prime * result + (isFireSeenAround ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Relies on super.equals returning false for a null argument, because the obj.getClass()
        // call on the next check would otherwise throw.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MAgentRoadLocation other = (MAgentRoadLocation) obj;
        if (isBlockadeSeenOnTheRoad != other.isBlockadeSeenOnTheRoad)
            return false;
        if (isFireSeenAround != other.isFireSeenAround)
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        }
        else if (!location.equals(other.location))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prefixes the inherited timestamp and sender, for example "#12 MAgentRoadLocation
        // [sender=..., location=..., fireSeenAround=true, blockadeSeenOnTheRoad=false]".
        return new StringBuilder().append("#").append(timestamp).append(" ").append("MAgentRoadLocation [sender=")
                .append(sender).append(", location=").append(location).append(", fireSeenAround=")
                .append(isFireSeenAround).append(", blockadeSeenOnTheRoad=").append(isBlockadeSeenOnTheRoad)
                .append("]").toString();
    }

}
