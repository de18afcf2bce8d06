/*
 * Carries an ambulance team ID, a civilian ID and a building ID under the RescueNextOrder type
 * tag. Values come from the three-argument constructor or from setters after the empty
 * constructor. hashCode and equals use the superclass state plus the team and civilian IDs.
 * toString prints the timestamp, team and civilian. None of the three reads the building ID, so
 * orders that differ only in building compare equal and print alike.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public class MRescueNextOrder extends AbstractMessage {

    @MessagePropertyDesc(order = 0, bind = MessageProperty.AgentID)
    private EntityID ambulanceTeam;
    @MessagePropertyDesc(order = 1, bind = MessageProperty.CivilianID)
    private EntityID civilian;
    @MessagePropertyDesc(order = 2, bind = MessageProperty.BuildingID)
    private EntityID loaction;

    /**
     * Leaves all three IDs null until the setters run.
     */
    public MRescueNextOrder() {
        super();

    }

    public MRescueNextOrder(EntityID ambulanceTeam, EntityID civilian, EntityID loaction) {
        super();
        this.ambulanceTeam = ambulanceTeam;
        this.civilian = civilian;
        this.loaction = loaction;
    }

    public EntityID getAmbulanceTeam() {
        return ambulanceTeam;
    }

    public void setAmbulanceTeam(EntityID ambulanceTeam) {
        this.ambulanceTeam = ambulanceTeam;
    }

    public EntityID getCivilian() {
        return civilian;
    }

    public void setCivilian(EntityID civilian) {
        this.civilian = civilian;
    }

    public EntityID getLoaction() {
        return loaction;
    }

    public void setLoaction(EntityID loaction) {
        this.loaction = loaction;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // For example, with super hash h, team hash a and a null civilian, the result is
        // 31*(31*h+a)+0.
        int result = super.hashCode();
        result = prime * result + ((ambulanceTeam == null) ? 0 : ambulanceTeam.hashCode());
        result = prime * result + ((civilian == null) ? 0 : civilian.hashCode());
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
        // The cast cannot fail because the exact-class check above has already passed.
        MRescueNextOrder other = (MRescueNextOrder) obj;
        if (ambulanceTeam == null) {
            if (other.ambulanceTeam != null)
                return false;
        }
        else if (!ambulanceTeam.equals(other.ambulanceTeam))
            return false;
        if (civilian == null) {
            if (other.civilian != null)
                return false;
        }
        else if (!civilian.equals(other.civilian))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Example output: "#5 MRescueNextOrder [ambulanceTeam=..., civilian=...]".
        return new StringBuilder().append("#").append(timestamp).append(" ").append("MRescueNextOrder [ambulanceTeam=")
                .append(ambulanceTeam).append(", civilian=").append(civilian).append("]").toString();
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.RescueNextOrder;
    }
}
