/*
 * A move command holding the route as area IDs, which CommonAgent.send passes to sendMove.
 */
package ant.agent.command;

import java.util.List;

import rescuecore2.worldmodel.EntityID;

public class AntMove extends AntCommand {

	private List<EntityID> path;

	public AntMove(int time, List<EntityID> path) {
		super(time);
		this.path = path;
	}

	public List<EntityID> getPath() {
		return path;
	}
}
