// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import java.io.Serializable;

import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.worldmodel.EntityID;

/** A segment of an area's outline; passable when it has a neighbour on the other side, a wall otherwise. */
public class Edge implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int startX;
	private final int startY;
	private final int endX;
	private final int endY;
	private final EntityID neighbour;

	public Edge(int startX, int startY, int endX, int endY) {
		this(startX, startY, endX, endY, null);
	}

	public Edge(int startX, int startY, int endX, int endY, EntityID neighbour) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.neighbour = neighbour;
	}

	public Edge(Point2D start, Point2D end) {
		this((int) start.getX(), (int) start.getY(), (int) end.getX(), (int) end.getY());
	}

	public int getStartX() {
		return startX;
	}

	public int getStartY() {
		return startY;
	}

	public int getEndX() {
		return endX;
	}

	public int getEndY() {
		return endY;
	}

	public Point2D getStart() {
		return new Point2D(startX, startY);
	}

	public Point2D getEnd() {
		return new Point2D(endX, endY);
	}

	public Line2D getLine() {
		return new Line2D(getStart(), getEnd());
	}

	/** The area on the other side, null for a wall. */
	public EntityID getNeighbour() {
		return neighbour;
	}

	public boolean isPassable() {
		return neighbour != null;
	}

	@Override
	public String toString() {
		return "Edge " + getStart() + " - " + getEnd() + (neighbour == null ? "" : " to " + neighbour);
	}
}
