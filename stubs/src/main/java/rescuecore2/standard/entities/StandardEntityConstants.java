// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

public final class StandardEntityConstants {
	private StandardEntityConstants() {
	}

	/** Fire state of a building; the int fieryness is the ordinal. */
	public enum Fieryness {
		UNBURNT, HEATING, BURNING, INFERNO, WATER_DAMAGE, MINOR_DAMAGE, MODERATE_DAMAGE, SEVERE_DAMAGE, BURNT_OUT
	}
}
