// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

/** Registered with the Registry at launch; entities travel by Java serialization, so there is nothing to decode. */
public final class StandardEntityFactory {
	public static final StandardEntityFactory INSTANCE = new StandardEntityFactory();

	private StandardEntityFactory() {
	}
}
