// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages.control;

import java.io.Serializable;

/** Kernel to agent: the connect request is refused; the kernel then closes the connection. */
public class KAConnectError implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String reason;

	public KAConnectError(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}
}
