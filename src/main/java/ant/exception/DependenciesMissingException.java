/*
 * Unchecked exception for missing dependencies; because it extends RuntimeException, callers may
 * throw it without declaring or catching it.
 */
package ant.exception;

public class DependenciesMissingException extends RuntimeException {
	public DependenciesMissingException() {
	}

	public DependenciesMissingException(String message) {
		super(message);
	}

	public DependenciesMissingException(Throwable cause) {
		super(cause);
	}

	public DependenciesMissingException(String message, Throwable cause) {
		super(message, cause);
	}
}
