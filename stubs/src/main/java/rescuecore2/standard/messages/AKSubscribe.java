// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

import java.util.Arrays;

import rescuecore2.messages.AbstractCommand;
import rescuecore2.worldmodel.EntityID;

/** Listen to these radio channels from now on. */
public class AKSubscribe extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	private final int[] channels;

	public AKSubscribe(EntityID agentID, int time, int... channels) {
		super(agentID, time);
		this.channels = channels;
	}

	public int[] getChannels() {
		return channels;
	}

	@Override
	public String toString() {
		return super.toString() + " to " + Arrays.toString(channels);
	}
}
