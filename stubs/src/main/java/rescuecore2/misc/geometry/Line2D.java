// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.misc.geometry;

import java.io.Serializable;

/** A segment: an origin and a direction; the end point is origin + direction. */
public class Line2D implements Serializable {
	private static final long serialVersionUID = 1L;

	final double x;
	final double y;
	final double dx;
	final double dy;

	public Line2D(double x, double y, double dx, double dy) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
	}

	public Line2D(Point2D origin, Point2D end) {
		this(origin.getX(), origin.getY(), end.getX() - origin.getX(), end.getY() - origin.getY());
	}

	public Line2D(Point2D origin, Vector2D direction) {
		this(origin.getX(), origin.getY(), direction.dx, direction.dy);
	}

	public Point2D getOrigin() {
		return new Point2D(x, y);
	}

	public Point2D getEndPoint() {
		return getPoint(1);
	}

	/** origin + t * direction. */
	Point2D getPoint(double t) {
		return new Point2D(x + t * dx, y + t * dy);
	}

	/** The parameter t along this line where it crosses the infinite line other (0..1 = within this segment); not finite when parallel. */
	public double getIntersection(Line2D other) {
		return ((other.x - x) * other.dy - (other.y - y) * other.dx) / (dx * other.dy - dy * other.dx);
	}

	@Override
	public String toString() {
		return getOrigin() + " -> " + getEndPoint();
	}
}
