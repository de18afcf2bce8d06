package ant.agent.command;

import java.util.List;

import rescuecore2.worldmodel.EntityID;

/**
 * A move along the path that ends at (x,y), a point inside the last area of the path.
 */
public class AntMoveXY extends AntCommand {

	private List<EntityID> path;
	private double x;
	private double y;

	public AntMoveXY(int time, List<EntityID> path, double x, double y) {
		super(time);
		this.path = path;
		this.x = x;
		this.y = y;
	}

	public List<EntityID> getPath() {
		return path;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
