// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.registry;

import rescuecore2.standard.entities.StandardEntityFactory;
import rescuecore2.standard.entities.StandardPropertyFactory;
import rescuecore2.standard.messages.StandardMessageFactory;

/** Where the launcher registers the standard factories. Entities and messages travel by Java serialization, so
 *  registering needs no decoder and keeps nothing. */
public final class Registry {
	public static final Registry SYSTEM_REGISTRY = new Registry();

	private Registry() {
	}

	public void registerEntityFactory(StandardEntityFactory factory) {
	}

	public void registerMessageFactory(StandardMessageFactory factory) {
	}

	public void registerPropertyFactory(StandardPropertyFactory factory) {
	}
}
