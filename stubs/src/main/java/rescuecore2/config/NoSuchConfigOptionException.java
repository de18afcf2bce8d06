// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.config;

/** A required config key is absent. */
public class NoSuchConfigOptionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoSuchConfigOptionException(String key) {
		super("No such config option: " + key);
	}
}
