// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

/** The kinds of standard entity; toString() gives the URN string, fromString() reads it back. */
public enum StandardEntityURN {
	ROAD, BUILDING, REFUGE, FIRE_STATION, AMBULANCE_CENTRE, POLICE_OFFICE, BLOCKADE,
	CIVILIAN, FIRE_BRIGADE, AMBULANCE_TEAM, POLICE_FORCE;

	private static final String PREFIX = "urn:rescuecore2.standard:entity:";

	@Override
	public String toString() {
		return PREFIX + name().toLowerCase();
	}

	public static StandardEntityURN fromString(String urn) {
		for (StandardEntityURN u : values()) {
			if (u.toString().equals(urn)) {
				return u;
			}
		}
		throw new IllegalArgumentException("Unknown URN: " + urn);
	}
}
