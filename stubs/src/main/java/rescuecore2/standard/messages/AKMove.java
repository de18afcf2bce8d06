// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.messages;

import java.util.List;

import rescuecore2.messages.AbstractCommand;
import rescuecore2.worldmodel.EntityID;

/** Walk along a path of adjacent areas, optionally to a point of the last one (-1 when none). */
public class AKMove extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	private final List<EntityID> path;
	private final int destX;
	private final int destY;

	public AKMove(EntityID agentID, int time, List<EntityID> path, int destX, int destY) {
		super(agentID, time);
		this.path = path;
		this.destX = destX;
		this.destY = destY;
	}

	public AKMove(EntityID agentID, int time, List<EntityID> path) {
		this(agentID, time, path, -1, -1);
	}

	public List<EntityID> getPath() {
		return path;
	}

	public int getDestinationX() {
		return destX;
	}

	public int getDestinationY() {
		return destY;
	}

	@Override
	public String toString() {
		return super.toString() + " path " + path + (destX == -1 ? "" : " to (" + destX + ", " + destY + ")");
	}
}
