/*
 * Base of the agent commands, holding an integer time set at construction and changeable later
 * through setTime.
 */
package ant.agent.command;

public class AntCommand {
	private int time;
	
	protected AntCommand(int time) {
		this.time = time;
	}
	
	public final void setTime(int time) {
		this.time = time;
	}

	public final int getTime() {
		return time;
	}
}
