// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class FireBrigade extends Human {
	private static final long serialVersionUID = 1L;

	public FireBrigade(EntityID id) {
		super(id);
	}

	@Override
	public StandardEntityURN getStandardURN() {
		return StandardEntityURN.FIRE_BRIGADE;
	}

	@Override
	protected StandardEntity newInstance() {
		return new FireBrigade(getID());
	}

	public boolean isWaterDefined() {
		return has("water");
	}

	/** Water in the tank. */
	public int getWater() {
		return getInt("water");
	}

	public void setWater(int water) {
		set("water", water);
	}
}
