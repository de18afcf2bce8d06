// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages.control;

import java.io.Serializable;
import java.util.EnumSet;

import rescuecore2.standard.entities.StandardEntityURN;

/** Agent to kernel: asks to control a free entity of one of these kinds. */
public class AKConnect implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EnumSet<StandardEntityURN> requested;
	private final String name;

	public AKConnect(EnumSet<StandardEntityURN> requested, String name) {
		this.requested = requested;
		this.name = name;
	}

	public EnumSet<StandardEntityURN> getRequestedEntityTypes() {
		return requested;
	}

	public String getName() {
		return name;
	}
}
