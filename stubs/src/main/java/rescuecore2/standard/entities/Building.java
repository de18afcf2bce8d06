// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import java.util.EnumSet;
import java.util.Set;

import rescuecore2.standard.entities.StandardEntityConstants.Fieryness;
import rescuecore2.worldmodel.EntityID;

/** A building; also stands for the fire station, police office and ambulance centre (given by their URN). */
public class Building extends Area {
	private static final long serialVersionUID = 1L;

	/** The fieryness values of a building that is on fire. */
	public static final Set<Fieryness> BURNING = EnumSet.of(Fieryness.HEATING, Fieryness.BURNING, Fieryness.INFERNO);

	private final StandardEntityURN urn;

	public Building(EntityID id) {
		this(id, StandardEntityURN.BUILDING);
	}

	public Building(EntityID id, StandardEntityURN urn) {
		super(id);
		this.urn = urn;
	}

	@Override
	public StandardEntityURN getStandardURN() {
		return urn;
	}

	@Override
	protected StandardEntity newInstance() {
		return new Building(getID(), urn);
	}

	public boolean isFierynessDefined() {
		return has("fieryness");
	}

	/** Fire state 0..8, the ordinal of getFierynessEnum(). */
	public int getFieryness() {
		return getInt("fieryness");
	}

	public void setFieryness(int fieryness) {
		set("fieryness", fieryness);
	}

	public Fieryness getFierynessEnum() {
		return Fieryness.values()[getFieryness()];
	}

	public boolean isOnFire() {
		return isFierynessDefined() && BURNING.contains(getFierynessEnum());
	}

	public boolean isTemperatureDefined() {
		return has("temperature");
	}

	public int getTemperature() {
		return getInt("temperature");
	}

	public void setTemperature(int temperature) {
		set("temperature", temperature);
	}

	public boolean isIgnitionDefined() {
		return has("ignition");
	}

	public boolean getIgnition() {
		return this.<Boolean>get("ignition");
	}

	public void setIgnition(boolean ignition) {
		set("ignition", ignition);
	}
}
