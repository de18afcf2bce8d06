/*
 * Reports which agent is stuck on a road and where, pairing the agent's ID with a RoadCoord under
 * the VoiceAgentStuckInRoad type tag. The RoadCoord is either passed in or built from a Road and
 * x, y coordinates. getLocation derives the road's ID from it, and getWho returns the agent ID.
 * Equality and hashing combine the superclass state with both fields.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;
import ant.liaison.RoadCoord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

public class MVoiceAgentStuckInRoad extends AbstractMessage implements IWho, IAgentLocationMessage {

    /**
     * A class-level logger, used only when getLocation finds no RoadCoord.
     */
    private static Log log = LogFactory.getLog(MVoiceAgentStuckInRoad.class);

    @MessagePropertyDesc(order = 0, bind = MessageProperty.AgentID)
    private EntityID   who;
    @MessagePropertyDesc(order = 1, bind = MessageProperty.RoadCoord)
    private RoadCoord  roadCoord;

    public MVoiceAgentStuckInRoad() {
        super();
    }

    public MVoiceAgentStuckInRoad(EntityID who, RoadCoord roadCoord) {
        super();
        this.roadCoord = roadCoord;
        this.who = who;
    }

    /**
     * Builds the RoadCoord from the road and coordinates as MStuckInRoad does, then stores the
     * agent ID.
     */
    public MVoiceAgentStuckInRoad(EntityID who, Road r, int x, int y) {
        super();
        this.roadCoord = new RoadCoord(r, x, y);
        this.who = who;
    }

    @Override
    public EntityID getWho() {
        return who;
    }

    public void setWho(EntityID who) {
        this.who = who;
    }

    public RoadCoord getRoadCoord() {
        return roadCoord;
    }

    public void setRoadCoord(RoadCoord roadCoord) {
        this.roadCoord = roadCoord;
    }

    @Override
    public EntityID getLocation() {
        // After the empty constructor roadCoord is null, so this logs an error and returns null
        // rather than throwing, and callers must handle a null location.
        if (roadCoord == null) {
            log.error("roadCoord:" + roadCoord);
            return null;
        }
        return roadCoord.getRoad().getID();
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.VoiceAgentStuckInRoad;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((roadCoord == null) ? 0 : roadCoord.hashCode());
        // For example, with super hash h, roadCoord hash r and a null who, the result is
        // 31*(31*h+r)+0.
        result = prime * result + ((who == null) ? 0 : who.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Relies on super.equals returning false for null, since obj.getClass() follows.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MVoiceAgentStuckInRoad other = (MVoiceAgentStuckInRoad) obj;
        if (roadCoord == null) {
            if (other.roadCoord != null)
                return false;
        }
        else if (!roadCoord.equals(other.roadCoord))
            return false;
        if (who == null) {
            if (other.who != null)
                return false;
        }
        else if (!who.equals(other.who))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Example output: "#7 MVoiceAgentStuckInRoad [who=..., roadCoord=...]".
        return new StringBuilder().append("#").append(timestamp).append(" ")
                .append("MVoiceAgentStuckInRoad [who=").append(who).append(", roadCoord=").append(roadCoord)
                .append("]").toString();
    }

}
