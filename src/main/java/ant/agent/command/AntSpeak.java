/*
 * A radio or voice command: raw bytes for one channel, which CommonAgent.send forwards with
 * sendSpeak.
 */
package ant.agent.command;

public class AntSpeak extends AntCommand {

	private final int channel;
	private final byte[] data;

	public AntSpeak(int time, int channel, byte[] data) {
		super(time);
		this.channel = channel;
		this.data = data;
	}

	public int getChannel() {
		return channel;
	}

	public byte[] getData() {
		return data;
	}
}
