/*
 * Reports a stuck position on a road as a RoadCoord, which is either passed in or built from a
 * Road and x, y coordinates, under the StuckInRoad type tag. getLocation derives the road's entity
 * ID from that RoadCoord for IAgentLocationMessage. Equality and hashing combine the superclass
 * state with the RoadCoord.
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

public class MStuckInRoad extends AbstractMessage implements IMessage, IAgentLocationMessage {

    /**
     * A class-level logger, used only by getLocation to report a missing RoadCoord.
     */
    private static Log log = LogFactory.getLog(MStuckInRoad.class);

    @MessagePropertyDesc(order = 0, bind = MessageProperty.RoadCoord)
    private RoadCoord roadCoord;

    public MStuckInRoad() {
        super();

    }

    public MStuckInRoad(RoadCoord roadCoord) {
        super();
        this.roadCoord = roadCoord;
    }

    /**
     * Wraps the road and coordinates in a new RoadCoord, so callers need not build one themselves.
     */
    public MStuckInRoad(Road r, int x, int y) {
        super();
        this.roadCoord = new RoadCoord(r, x, y);
    }

    @Override
    public MessageType getMessageType() {

        return MessageType.StuckInRoad;
    }

    public RoadCoord getRoadCoord() {
        return roadCoord;
    }

    public void setRoadCoord(RoadCoord roadCoord) {
        this.roadCoord = roadCoord;
    }

    @Override
    public EntityID getLocation() {

        // With no RoadCoord set, for example after the empty constructor, this logs an error and
        // returns null instead of throwing.
        if (roadCoord == null) {
            log.error("roadCoord:" + roadCoord);
            return null;
        }
        return roadCoord.getRoad().getID();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((roadCoord == null) ? 0 : roadCoord.hashCode());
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
        MStuckInRoad other = (MStuckInRoad) obj;
        if (roadCoord == null) {
            if (other.roadCoord != null)
                return false;
        }
        else if (!roadCoord.equals(other.roadCoord))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("#").append(timestamp).append(" ").append("MAgentBlockInRoad [roadCoord=")
                .append(roadCoord).append("]").toString();
    }

}
