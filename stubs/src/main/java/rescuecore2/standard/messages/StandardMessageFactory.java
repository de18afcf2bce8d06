// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

/** Registered with the Registry at launch; messages travel by Java serialization, so there is nothing to decode. */
public final class StandardMessageFactory {
	public static final StandardMessageFactory INSTANCE = new StandardMessageFactory();

	private StandardMessageFactory() {
	}
}
