// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

import rescuecore2.messages.AbstractCommand;
import rescuecore2.worldmodel.EntityID;

/** Say or radio bytes on a channel (0 = voice). */
public class AKSpeak extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	private final int channel;
	private final byte[] content;

	public AKSpeak(EntityID agentID, int time, int channel, byte[] content) {
		super(agentID, time);
		this.channel = channel;
		this.content = content;
	}

	public int getChannel() {
		return channel;
	}

	public byte[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		return super.toString() + " on channel " + channel + ", " + content.length + " bytes";
	}
}
