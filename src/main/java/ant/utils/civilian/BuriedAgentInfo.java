package ant.utils.civilian;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.worldmodel.EntityID;

/**
 * Record information for buried human agents.
 */
public class BuriedAgentInfo {
  
  /**
   * Debug
   */
  private static Log log = LogFactory.getLog(BuriedAgentInfo.class);
  
  /**
   * ID of this human agent
   */
  private EntityID agentID;
  
  /**
   * HP value
   */
  private int hp;
  
  /**
   * Damage value
   */
  private int damage;
  
  /**
   * Buriedness value
   */
  private int buriedness;
  
  /**
   * Building agent at.
   */
  private Building building;
  
  /**
   * Death time of this agent.
   */
  private int deathTime;
  
  /**
   * Last update of this information.
   */
  private int lastUpdateTime;
  
  /**
   * Constructor of BuriedAgentInfo.
   * @param agentID
   * @param hp
   * @param damage
   * @param buriedness
   * @param building
   * @param deathTime
   * @param time
   */
  public BuriedAgentInfo(EntityID agentID, int hp, int damage, int buriedness, Building building, int deathTime, int time) {
    
    super();
    this.agentID = agentID;
    this.hp = hp;
    this.damage = damage;
    this.buriedness = buriedness;
    this.building = building;
    this.deathTime = deathTime;
    this.lastUpdateTime = time;
    
  }
  
  /**
   * Getters
   */
  public EntityID getAgentID() {
    return agentID;
  }

  public int getHp() {
    return hp;
  }

  public int getDamage() {
    return damage;
  }

  public int getBuriedness() {
    return buriedness;
  }

  public Building getBuilding() {
    return building;
  }

  public int getDeathTime() {
    return deathTime;
  }
  
  public int getLastUpdateTime() {
    return lastUpdateTime;
  }
  
  /**
   * Update information of this buried human agent.
   * Older information than the last update is ignored.
   * @param hp
   * @param dmg
   * @param buriedness
   * @param deathTime
   * @param time
   */
  public void update(int hp, int dmg, int buriedness, int deathTime, int time) {
    
    // Only reports older than the last one are dropped. One with the same time overwrites the
    // stored values, unlike CivilianInfo.updatePredictor, which also drops equal times.
    if(time < this.lastUpdateTime) return;
    this.hp = hp;
    this.damage = dmg;
    this.buriedness = buriedness;
    this.deathTime = deathTime;
    this.lastUpdateTime = time;
  
  }
  
  @Override
  public int hashCode() {
    // The hash covers every mutable field, so it changes after update. An instance kept in a hash
    // set or map key must not be updated while it is stored there.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((agentID == null) ? 0 : agentID.hashCode());
    result = prime * result
        + ((building == null) ? 0 : building.hashCode());
    result = prime * result + buriedness;
    result = prime * result + damage;
    result = prime * result + deathTime;
    result = prime * result + hp;
    result = prime * result + lastUpdateTime;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // All fields take part, so two records for the same agent taken at different times are not
    // equal.
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    BuriedAgentInfo other = (BuriedAgentInfo) obj;
    if (agentID == null) {
      if (other.agentID != null)
        return false;
    } else if (!agentID.equals(other.agentID))
      return false;
    if (building == null) {
      if (other.building != null)
        return false;
    } else if (!building.equals(other.building))
      return false;
    if (buriedness != other.buriedness)
      return false;
    if (damage != other.damage)
      return false;
    if (deathTime != other.deathTime)
      return false;
    if (hp != other.hp)
      return false;
    if (lastUpdateTime != other.lastUpdateTime)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "BuriedAgentInfo [agentID=" + agentID + ", hp=" + hp
        + ", damage=" + damage + ", buriedness=" + buriedness
        + ", building=" + building + ", deathTime=" + deathTime
        + ", lastUpdateTime=" + lastUpdateTime + "]";
  }
  
}
