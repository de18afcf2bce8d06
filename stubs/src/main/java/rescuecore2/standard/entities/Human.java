// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import rescuecore2.misc.Pair;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

/** A civilian or an agent: where it is (an area, or the agent carrying it) and its condition. */
public abstract class Human extends StandardEntity {
	private static final long serialVersionUID = 1L;

	protected Human(EntityID id) {
		super(id);
	}

	/** The position entity resolved in the world, null if unknown. */
	public StandardEntity getPosition(WorldModel<? extends StandardEntity> world) {
		return isPositionDefined() ? world.getEntity(getPosition()) : null;
	}

	/** Own x/y, or else the location of the position entity (e.g. the area, or the ambulance carrying it). */
	@Override
	public Pair<Integer, Integer> getLocation(WorldModel<? extends StandardEntity> world) {
		Pair<Integer, Integer> own = super.getLocation(world);
		if (own != null) {
			return own;
		}
		StandardEntity position = getPosition(world);
		return position == null ? null : position.getLocation(world);
	}

	public boolean isPositionDefined() {
		return has("position");
	}

	public EntityID getPosition() {
		return get("position");
	}

	public void setPosition(EntityID position) {
		set("position", position);
	}

	public boolean isXDefined() {
		return has("x");
	}

	public int getX() {
		return getInt("x");
	}

	public void setX(int x) {
		set("x", x);
	}

	public boolean isYDefined() {
		return has("y");
	}

	public int getY() {
		return getInt("y");
	}

	public void setY(int y) {
		set("y", y);
	}

	public boolean isHPDefined() {
		return has("hp");
	}

	public int getHP() {
		return getInt("hp");
	}

	public void setHP(int hp) {
		set("hp", hp);
	}

	public boolean isDamageDefined() {
		return has("damage");
	}

	public int getDamage() {
		return getInt("damage");
	}

	public void setDamage(int damage) {
		set("damage", damage);
	}

	public boolean isBuriednessDefined() {
		return has("buriedness");
	}

	public int getBuriedness() {
		return getInt("buriedness");
	}

	public void setBuriedness(int buriedness) {
		set("buriedness", buriedness);
	}

	public boolean isDirectionDefined() {
		return has("direction");
	}

	public int getDirection() {
		return getInt("direction");
	}

	public void setDirection(int direction) {
		set("direction", direction);
	}

	public boolean isStaminaDefined() {
		return has("stamina");
	}

	public int getStamina() {
		return getInt("stamina");
	}

	public void setStamina(int stamina) {
		set("stamina", stamina);
	}

	public boolean isTravelDistanceDefined() {
		return has("travelDistance");
	}

	public int getTravelDistance() {
		return getInt("travelDistance");
	}

	public void setTravelDistance(int travelDistance) {
		set("travelDistance", travelDistance);
	}
}
