// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.components;

/** The kernel refused a component (e.g. no free entity of the requested kinds is left). */
public class ComponentConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComponentConnectionException(String reason) {
		super(reason);
	}
}
