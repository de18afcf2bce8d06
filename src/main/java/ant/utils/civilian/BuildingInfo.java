package ant.utils.civilian;

import rescuecore2.worldmodel.EntityID;

/**
 * This class stores information about Building.
 */
@Deprecated
public class BuildingInfo {
  
  /** ID of building */
  private EntityID id;
  
  /** Is this Building on fire? */
  private boolean isOnFire;
  
  /** Starting timeIngnition of fire. */
  private int startIgnition;

  /**
   * Constructor of BuildingInfo
   * @param id ID of building
   */
  public BuildingInfo(EntityID id) {
    super();
    this.id = id;
    setOnFire(false);
    // Until an ignition time is set, it reads as MAX_IGNITION_TIME, which is 300, and the building
    // is not on fire.
    setStartIgnition(MAX_IGNITION_TIME);
  }

  /**
   * Set starting ignition of this Building.
   */
  public void setStartIgnition(int startIgnition) {
    this.startIgnition = startIgnition;
  }

  /**
   * Get starting ignition time.
   * @return Starting ignition time.
   */
  public int getStartIgnition() {
    return startIgnition;
  }

  /**
   * Set Building's fire status.
   * @param isOnFire Is this Building on fire?
   */
  public void setOnFire(boolean isOnFire) {
    this.isOnFire = isOnFire;
  }

  /**
   * Determine if this Building is on fire.
   * @return Is this Building on fire?
   */
  public boolean isOnFire() {
    return isOnFire;
  }

  /**
   * Get ID of this Building
   * @return ID of this Building
   */
  public EntityID getID() {
    return this.id;
  }

  /**
   * Magic number represents maximum ignition time.
   */
  private final int MAX_IGNITION_TIME = 300;
  
}
