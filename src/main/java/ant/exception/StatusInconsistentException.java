/*
 * Checked exception for an inconsistent status, with the usual four constructors: none, message,
 * cause, and message with cause.
 */
package ant.exception;

public class StatusInconsistentException extends Exception{

	public StatusInconsistentException() {
		
	}
	
	public StatusInconsistentException(String message, Throwable cause) {
		super(message, cause);

	}
	
	public StatusInconsistentException(String message) {
		super(message);

	}
	public StatusInconsistentException(Throwable cause) {
		super(cause);

	}
}
