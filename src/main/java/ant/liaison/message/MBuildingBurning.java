/*
 * Reports a burning building by entity ID, with its fieryness and temperature as integers, under
 * the BuildingBurning type tag. Fields come from the three-argument constructor or from setters
 * after the empty one. The other messages in this package that override equals also consult the
 * superclass, but hashCode and equals here look only at these three fields. Two reports with the
 * same building, fieryness and temperature therefore compare equal whatever their sender or
 * timestamp.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public class MBuildingBurning extends AbstractMessage {

    @MessagePropertyDesc(order = 0, bind = MessageProperty.BuildingID)
    private EntityID building;
    @MessagePropertyDesc(order = 1, bind = MessageProperty.Fieryness)
    private int      fieryness;
    @MessagePropertyDesc(order = 2, bind = MessageProperty.Temperature)
    private int      temperature;

    public MBuildingBurning() {
        super();
    }

    public MBuildingBurning(EntityID building, int fieryness, int temperature) {
        super();
        this.building = building;
        this.fieryness = fieryness;
        this.temperature = temperature;
    }

    @Override
    public MessageType getMessageType() {

        return MessageType.BuildingBurning;
    }

    public EntityID getBuilding() {
        return building;
    }

    public void setBuilding(EntityID building) {
        this.building = building;
    }

    public int getFieryness() {
        return fieryness;
    }

    public void setFieryness(int fieryness) {
        this.fieryness = fieryness;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from 1 rather than super.hashCode(), which keeps the hash consistent with equals.
        // For example, a null building, fieryness 3 and temperature 100 give
        // 31*(31*(31*1+0)+3)+100 = 31*964+100 = 29984.
        int result = 1;
        result = prime * result + ((building == null) ? 0 : building.hashCode());
        result = prime * result + fieryness;
        result = prime * result + temperature;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // This null check is explicit because this equals never delegates to super.equals, which
        // is what screens out null in the sibling messages.
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MBuildingBurning other = (MBuildingBurning) obj;
        if (building == null) {
            if (other.building != null)
                return false;
        }
        else if (!building.equals(other.building))
            return false;
        if (fieryness != other.fieryness)
            return false;
        if (temperature != other.temperature)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("#").append(timestamp).append(" ").append("MBuildingBurning [sender=")
                .append(sender).append(", building=").append(building).append(", fieryness=").append(fieryness)
                .append(", temperature=").append(temperature).append("]").toString();
    }

}
