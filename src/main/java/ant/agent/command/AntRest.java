/*
 * Command that carries only a time and names no target.
 */
package ant.agent.command;

public final class AntRest extends AntCommand {
	public AntRest(int time) {
		super(time);
	}
}
