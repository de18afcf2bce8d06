/*
 * Checked exception with no fields beyond those of Exception; each constructor passes its detail
 * text and cause through unchanged.
 */
package ant.liaison.exception;

public class MessagePropertyDescriptionException extends Exception {

	public MessagePropertyDescriptionException() {
		// EMPTY
	}

	public MessagePropertyDescriptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessagePropertyDescriptionException(String message) {
		super(message);
	}

	public MessagePropertyDescriptionException(Throwable cause) {
		super(cause);
	}

}
