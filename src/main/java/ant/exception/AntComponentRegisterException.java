/*
 * Checked exception for failures while registering or fetching components, declared by
 * LiaisonCommunicationKit's constructor and its registration helper.
 */
package ant.exception;

public class AntComponentRegisterException extends Exception {

	public AntComponentRegisterException() {

	}

	public AntComponentRegisterException(String message, Throwable cause) {
		super(message, cause);
	}

	public AntComponentRegisterException(String message) {
		super(message);

	}

	public AntComponentRegisterException(Throwable cause) {
		super(cause);

	}

}
