/*
 * A command listing channel numbers, which CommonAgent.send passes to sendSubscribe.
 */
package ant.agent.command;

public class AntSubscribe extends AntCommand {

	private final int[] channels;

	public AntSubscribe(int time, int[] channels) {
		super(time);
		this.channels = channels;
	}

	public int[] getChannels() {
		return channels;
	}
}
