package ant.utils.civilian;

import java.util.HashSet;
import java.util.Set;

import rescuecore2.standard.entities.Building;
import rescuecore2.worldmodel.EntityID;

/**
 * This class represent information of a civilian.
 */
public class CivilianInfo {

	/**
	 * Identification number of this civilian
	 */
	private EntityID id;

	/**
	 * Current position of this civilian
	 */
	private EntityID position;

	/**
	 * Current HP(Health point) of this civilian
	 */
	private int hp;

	/**
	 * Current damage of this civilian. Damage cause HP decay.
	 */
	private int dmg;

	/**
	 * Raw buriedness of civilian.
	 */
	private int buriedness;

	/**
	 * Predict health status of this agent
	 */
	private ParticleFilter predictor;

	/**
	 * Time to die of agent.
	 */
	private int timeToDie = 299;

	/**
	 * Second dead time of this civilian.
	 */
	private int secondDeadTime = 299;

	/**
	 * General priority information of this civilian was found.
	 */
	private int rescuePriority = -1;
	
	/**
	 * Time that civilian discovered
	 */
	private int discoverTime = -1;
	
	/**
	 * Locker of lifetime.
	 */
	private boolean lifeTimeLocker = false;
	
	/**
	 * Nearest burning building.
	 */
	private Building nearestBurningBuilding = null;
	
	/**
	 * Death time from fire.
	 */
	private int deadTimeFromFire = 500;
	
	/**
	 * Agents' ID who head to rescue this civilian.
	 */
	private Set<EntityID> resuceATSet;
	
	/**
	 * Time to refuge of this civilian
	 */
	private int timeCostToRefuge = 5;
	
	/**
	 * Last update time for the predictor of the civilian
	 */
	private int lastUpdateTime = -1;

	/**
	 * Constructor of CivillianInformation
	 */
	public CivilianInfo(EntityID id, EntityID position, int hp, int dmg,
			int buriedness, int time) {
		// Defaults until set: timeToDie and secondDeadTime are 299, deadTimeFromFire is 500,
		// timeCostToRefuge is 5, and rescuePriority and discoverTime are -1.
		super();
		this.id = id;
		this.position = position;
		this.hp = hp;
		this.dmg = dmg;
		this.buriedness = buriedness;
		
		// The construction time counts as the first update, so a later updatePredictor with this
		// same time is ignored.
		this.lastUpdateTime = time;

		this.resuceATSet = new HashSet<EntityID>();

		// The predictor is seeded with the first readings and stepped to the construction time.
		predictor = new ParticleFilter();
		predictor.setHp(hp, time);
		predictor.setDmg(dmg, time);
		predictor.setBury(buriedness);
		predictor.step(time);
	}
	
	/**
	 * Merge information about a civilian. According to the time information.
	 * 
	 * @param hp
	 * @param dmg
	 * @param buriedness
	 * @param time
	 */
	public void updatePredictor(int hp, int dmg, int buriedness, int time) {
		
		// Only strictly newer reports are taken. A second report for the same time keeps the
		// values from the first.
		if(lastUpdateTime >= time) return;
		this.hp = hp;
		this.dmg = dmg;
		this.buriedness = buriedness;
		this.lastUpdateTime = time;
		
		// The readings are handed over before step so that the step uses the new values.
		predictor.setHp(hp, time);
		predictor.setDmg(dmg, time);
		predictor.setBury(buriedness);
		predictor.step(time);
		
	}

	/**
	 * Get unique ID of this civilian.
	 * 
	 * @return Unique ID of this civilian.
	 */
	public EntityID getID() {
		return id;
	}

	/**
	 * Set ID of a civilian.
	 * 
	 * @param id
	 *            ID of a civilian.
	 */
	public void setID(EntityID id) {
		this.id = id;
	}

	/**
	 * Get the position(Building) of this civilian.
	 * 
	 * @return Position of this civilian.
	 */
	public EntityID getPosition() {
		return position;
	}

	/**
	 * Set the position(Building) of this civilian.
	 * 
	 * @param position
	 *            Position of this civilian.
	 */
	public void setPosition(EntityID position) {
		this.position = position;
	}

	/**
	 * Get current HP of this civilian.
	 * 
	 * @return HP of this civilian.
	 */
	public int getHp() {
		return hp;
	}

	/**
	 * Set HP of this civilian
	 * 
	 * @param hp
	 *            HP of this civilian.
	 */
	public void setHp(int hp) {
		// Changes only the stored field. The predictor and lastUpdateTime are not touched, so the
		// next updatePredictor overwrites it.
		this.hp = hp;
	}

	/**
	 * Get Damage of this civilian.
	 * 
	 * @return Damage of this civilian.
	 */
	public int getDmg() {
		return dmg;
	}

	/**
	 * Set Damage of this civilian
	 * 
	 * @param dmg
	 *            Damage of this civilian.
	 */
	public void setDmg(int dmg) {
		this.dmg = dmg;
	}

	/**
	 * Get buriedness raw value of this civilian.
	 * 
	 * @return Buriedness of this civilian.
	 */
	public int getBuriedness() {
		return buriedness;
	}

	/**
	 * Set buriedness value of this civilian.
	 * 
	 * @param buriedness
	 *            Buriedness value of this civilian.
	 */
	public void setBuriedness(int buriedness) {
		this.buriedness = buriedness;
	}

	/**
	 * Get the time white this civilian will die.
	 * 
	 * @return Time while this civilian will die.
	 */
	public int getTimeToDie() {
		// Returns 299 until setTimeToDie is called.
		return timeToDie;
	}

	/**
	 * Set the time when this civilian will die.
	 * 
	 * @param timeToDie
	 *            Time when this civilian will die.
	 */
	public void setTimeToDie(int timeToDie) {
		this.timeToDie = timeToDie;
	}

	/**
	 * Determine whether the life time of this civilian is locked or not.
	 * @return
	 */
	public boolean isLocked() {
		// The flag is only recorded. setTimeToDie in this class does not check it.
		return this.lifeTimeLocker;
	}
	
	/**
	 * Lock the life time of this civilian.
	 */
	public void lock() {
		this.lifeTimeLocker = true;
	}
	
	/**
	 * Unlock the life time of this civilian.
	 */
	public void unlock() {
		this.lifeTimeLocker = false;
	}
	
	/**
	 * Set second dead time of this civilian.
	 * @param secondDeadTime Second dead time
	 */
	public void setSecondDeadTime(int secondDeadTime) {
		this.secondDeadTime = secondDeadTime;
	}
	
	/**
	 * Get second dead time of this civilian.
	 * @return Second dead time.
	 */
	@Deprecated
	public int getSecondDeadTime() {
		return secondDeadTime;
	}
	
	/**
	 * Get rescue priority of this civilian.
	 * @return Rescue priority
	 */
	public int getRescuePriority() {
		return rescuePriority;
	}
	
	/**
	 * Set rescue priority of this civilian.
	 * @param rescuePriority Rescue priority
	 */
	public void setRescuePriority(int rescuePriority) {
		this.rescuePriority = rescuePriority;
	}
	
	/**
	 * Set first discover time.
	 * @param discoverTime Discover time
	 */
	public void setDiscoverTime(int discoverTime) {
		this.discoverTime = discoverTime;
	}
	
	/**
	 * Get first discover time.
	 * @return First discover time.
	 */
	public int getDiscoverTime() {
		return this.discoverTime;
	}
	
	/**
	 * Get predictor.
	 * @return Predictor.
	 */
	public ParticleFilter getPredictor() {
		return this.predictor;
	}
	
	/**
	 * Get the nearest burning building.
	 * It will be null if there are not any burning building.
	 * @return
	 */
	public Building getNearestBurningBuilding() {
		// Stays null until setNearestBurningBuilding is called.
		return nearestBurningBuilding;
	}

	/**
	 * Set nearest burning building.
	 * @param nearestBurningBuilding
	 */
	public void setNearestBurningBuilding(Building nearestBurningBuilding) {
		this.nearestBurningBuilding = nearestBurningBuilding;
	}
	
	/**
	 * Get set of resucing ambulance teams.
	 * @return Set of resucing ambulance teams.
	 */
	public Set<EntityID> getResuceATSet() {
		// Returns the internal set itself, so callers that add or remove IDs change this
		// civilian's record.
		return resuceATSet;
	}


	/**
	 * Set death time of this civilian.
	 * @param deadTimeFromFire
	 */
	public void setDeadTimeFromFire(int deadTimeFromFire) {
		this.deadTimeFromFire = deadTimeFromFire;
	}
	
	/**
	 * Get death time from fire.
	 * @return Death time from fire.
	 */
	public int getDeadTimeFromFire() {
		// Returns 500 until setDeadTimeFromFire is called.
		return deadTimeFromFire;
	}
	
	/**
	 * Get lastUpdateTime
	 * @return
	 */
	public int getLastUpdateTime() {
		return this.lastUpdateTime;
	}
	
	/**
	 * Get Time cost to refuge
	 * @return
	 */
	public int getTimeCostToRefuge() {
		return this.timeCostToRefuge;
	}
	
	/**
	 * Set Time cost to refuge
	 * @param timeToRefuge
	 */
	public void setTimeCostToRefuge(int timeToRefuge) {
		this.timeCostToRefuge = timeToRefuge;
	}

	/**
	 * The hash covers mutable fields, the predictor and the rescuer set. Any setter, lock or
	 * updatePredictor changes it, so instances must not be mutated while they are hash keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + buriedness;
		result = prime * result + deadTimeFromFire;
		result = prime * result + discoverTime;
		result = prime * result + dmg;
		result = prime * result + hp;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + lastUpdateTime;
		result = prime * result + (lifeTimeLocker ? 1231 : 1237);
		result = prime
				* result
				+ ((nearestBurningBuilding == null) ? 0 : nearestBurningBuilding
						.hashCode());
		result = prime * result
				+ ((position == null) ? 0 : position.hashCode());
		result = prime * result
				+ ((predictor == null) ? 0 : predictor.hashCode());
		result = prime * result + rescuePriority;
		result = prime * result
				+ ((resuceATSet == null) ? 0 : resuceATSet.hashCode());
		result = prime * result + secondDeadTime;
		result = prime * result + timeToDie;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CivilianInfo other = (CivilianInfo) obj;
		if (buriedness != other.buriedness)
			return false;
		if (deadTimeFromFire != other.deadTimeFromFire)
			return false;
		if (discoverTime != other.discoverTime)
			return false;
		if (dmg != other.dmg)
			return false;
		if (hp != other.hp)
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (lastUpdateTime != other.lastUpdateTime)
			return false;
		if (lifeTimeLocker != other.lifeTimeLocker)
			return false;
		if (nearestBurningBuilding == null) {
			if (other.nearestBurningBuilding != null)
				return false;
		} else if (!nearestBurningBuilding.equals(other.nearestBurningBuilding))
			return false;
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		if (predictor == null) {
			if (other.predictor != null)
				return false;
		} else if (!predictor.equals(other.predictor))
			return false;
		if (rescuePriority != other.rescuePriority)
			return false;
		if (resuceATSet == null) {
			if (other.resuceATSet != null)
				return false;
		} else if (!resuceATSet.equals(other.resuceATSet))
			return false;
		if (secondDeadTime != other.secondDeadTime)
			return false;
		if (timeToDie != other.timeToDie)
			return false;
		return true;
	}

	

}
