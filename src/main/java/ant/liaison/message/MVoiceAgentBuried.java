/*
 * Describes a buried agent: its hp, damage and buriedness, its own ID, its building, and whether
 * that building holds civilians or is on fire, under the VoiceAgentBuried type tag. Five
 * interfaces are served from one set of fields. getAgent and getWho both return the agent ID,
 * getBuilding and getLocation both return the building ID, and the two flags back
 * isCivilianInBuilding and isBuildingOnFire. Values come from the seven-argument constructor or
 * from setters after the empty constructor. Equality and hashing cover the superclass state and
 * all seven fields.
 */
package ant.liaison.message;

import ant.liaison.MessageProperty;
import ant.liaison.MessagePropertyDesc;
import ant.liaison.MessageType;

import rescuecore2.worldmodel.EntityID;

public class MVoiceAgentBuried extends AbstractMessage implements IAgentLocationMessage, IWho, IBuildingCivilianMessage,
        IBuildingFire, IVoiceAgentBuried {

    /**
     * The seven fields carry order values 0 to 6: the three integers first, then the two IDs, then
     * the two flags.
     */
    @MessagePropertyDesc(order = 0, bind = MessageProperty.Hp)
    private int        hp;
    @MessagePropertyDesc(order = 1, bind = MessageProperty.Damage)
    private int        damage;
    @MessagePropertyDesc(order = 2, bind = MessageProperty.Buriesness)
    private int        buriedness;
    @MessagePropertyDesc(order = 3, bind = MessageProperty.AgentID)
    private EntityID   agent;
    @MessagePropertyDesc(order = 4, bind = MessageProperty.BuildingID)
    private EntityID   building;
    @MessagePropertyDesc(order = 5, bind = MessageProperty.Boolean)
    private boolean    isCivilianInBuilding;
    @MessagePropertyDesc(order = 6, bind = MessageProperty.Boolean)
    private boolean    isBuildingOnFire;

    public MVoiceAgentBuried() {
        super();

    }

    /**
     * Parameters follow the same order as the field annotations, from hp first to isBuildingOnFire
     * last.
     */
    public MVoiceAgentBuried(int hp, int damage, int buriedness, EntityID agent, EntityID building,
            boolean isCivilianInBuilding, boolean isBuildingOnFire) {
        super();
        this.hp = hp;
        this.damage = damage;
        this.buriedness = buriedness;
        this.agent = agent;
        this.building = building;
        this.isCivilianInBuilding = isCivilianInBuilding;
        this.isBuildingOnFire = isBuildingOnFire;
    }

    @Override
    public int getHp() {
        return hp;
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public int getBuriedness() {
        return buriedness;
    }

    public void setBuriedness(int buriedness) {
        this.buriedness = buriedness;
    }

    @Override
    public EntityID getAgent() {
        return agent;
    }

    public void setAgent(EntityID agent) {
        this.agent = agent;
    }

    /**
     * Returns the same field as getAgent, so IWho callers and agent-ID callers always see one
     * value.
     */
    @Override
    public EntityID getWho() {

        return agent;
    }

    /**
     * Writes the same field as setAgent, so whichever of the two runs last decides the value.
     */
    public void setWho(EntityID who) {
        this.agent = who;
    }

    @Override
    public EntityID getBuilding() {
        return building;
    }

    public void setBuilding(EntityID building) {
        this.building = building;
    }

    /**
     * The location reported is the building ID, the same value getBuilding returns.
     */
    @Override
    public EntityID getLocation() {
        return this.building;
    }

    @Override
    public boolean isCivilianInBuilding() {
        return isCivilianInBuilding;
    }

    public void setCivilianInBuilding(boolean isCivilianInBuilding) {
        this.isCivilianInBuilding = isCivilianInBuilding;
    }

    @Override
    public boolean isBuildingOnFire() {
        return isBuildingOnFire;
    }

    public void setBuildingOnFire(boolean isBuildingOnFire) {
        this.isBuildingOnFire = isBuildingOnFire;
    }

    @Override
    public MessageType getMessageType() {

        return MessageType.VoiceAgentBuried;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Fields are mixed in alphabetical order rather than annotation order, which affects only
        // the hash value. For example, with super hash h and every field null, 0 or false, each
        // step multiplies by 31 and adds 0, or 1237 for each false flag.
        int result = super.hashCode();
        result = prime * result + ((agent == null) ? 0 : agent.hashCode());
        result = prime * result + ((building == null) ? 0 : building.hashCode());
        result = prime * result + buriedness;
        result = prime * result + damage;
        result = prime * result + hp;
        result = prime * result + (isBuildingOnFire ? 1231 : 1237);
        result = prime * result + (isCivilianInBuilding ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Relies on super.equals returning false for null before obj.getClass() runs.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MVoiceAgentBuried other = (MVoiceAgentBuried) obj;
        if (agent == null) {
            if (other.agent != null)
                return false;
        }
        else if (!agent.equals(other.agent))
            return false;
        if (building == null) {
            if (other.building != null)
                return false;
        }
        else if (!building.equals(other.building))
            return false;
        if (buriedness != other.buriedness)
            return false;
        if (damage != other.damage)
            return false;
        if (hp != other.hp)
            return false;
        if (isBuildingOnFire != other.isBuildingOnFire)
            return false;
        if (isCivilianInBuilding != other.isCivilianInBuilding)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // This output has no timestamp or sender prefix, unlike most other messages in this
        // package.
        return new StringBuilder().append("MVoiceAgentBuried [hp=").append(hp).append(", damage=").append(damage)
                .append(", buriedness=").append(buriedness).append(", agent=").append(agent).append(", building=")
                .append(building).append(", isCivilianInBuilding=").append(isCivilianInBuilding)
                .append(", isBuildingOnFire=").append(isBuildingOnFire).append("]").toString();
    }

}
