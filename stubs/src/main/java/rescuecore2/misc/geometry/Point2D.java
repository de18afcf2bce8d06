// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.misc.geometry;

import java.io.Serializable;

/** A point; equal when the coordinates are equal. */
public class Point2D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double x;
	private final double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point2D && Double.compare(x, ((Point2D) o).x) == 0 && Double.compare(y, ((Point2D) o).y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
