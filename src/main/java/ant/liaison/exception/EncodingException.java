/*
 * Checked exception raised by encoding; VoiceSender catches it for each command slot, logs it and
 * carries on with the next slot.
 */
package ant.liaison.exception;

public class EncodingException extends Exception {

	public EncodingException() {
		// EMPTY
	}

	public EncodingException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public EncodingException(String arg0) {
		super(arg0);
	}

	public EncodingException(Throwable arg0) {
		super(arg0);
	}

}
