/*
 * Checked exception for decoding failures; its four constructors take a detail text, a cause, both
 * or neither and pass them to Exception.
 */
package ant.liaison.exception;

/**
 * Exception for Decoding.
 *
 */
public class DecodingException extends Exception {
	public DecodingException() {
		// EMPTY
	}

	public DecodingException(String arg0) {
		super(arg0);
	}

	public DecodingException(Throwable arg0) {
		super(arg0);
	}

	public DecodingException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
