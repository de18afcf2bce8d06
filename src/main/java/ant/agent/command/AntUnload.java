/*
 * Command that carries only a time and names no target.
 */
package ant.agent.command;

public final class AntUnload extends AntCommand {
	public AntUnload(int time) {
		super(time);
	}

}
