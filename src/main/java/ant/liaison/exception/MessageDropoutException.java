/*
 * Holds no state of its own: the constructors forward a detail text, a cause, both or neither to
 * Exception, and being checked it must be caught or declared.
 */
package ant.liaison.exception;

/**
 * Exception for a dropped message.
 *
 */
public class MessageDropoutException extends Exception {

	public MessageDropoutException() {
		// EMPTY
	}

	public MessageDropoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageDropoutException(String message) {
		super(message);
	}

	public MessageDropoutException(Throwable cause) {
		super(cause);
	}

}
