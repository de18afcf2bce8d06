// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.misc.geometry;

import java.util.ArrayList;
import java.util.List;

public final class GeometryTools2D {
	private static final double EPSILON = 1e-10;

	private GeometryTools2D() {
	}

	/** [x0, y0, x1, y1, ...] to points. */
	public static List<Point2D> vertexArrayToPoints(int[] apexes) {
		List<Point2D> points = new ArrayList<Point2D>();
		for (int i = 0; i + 1 < apexes.length; i += 2) {
			points.add(new Point2D(apexes[i], apexes[i + 1]));
		}
		return points;
	}

	/** Segments between consecutive points; close adds the last-to-first one. */
	public static List<Line2D> pointsToLines(List<Point2D> points, boolean close) {
		List<Line2D> lines = new ArrayList<Line2D>();
		for (int i = 0; i + 1 < points.size(); i++) {
			lines.add(new Line2D(points.get(i), points.get(i + 1)));
		}
		if (close && points.size() > 1) {
			lines.add(new Line2D(points.get(points.size() - 1), points.get(0)));
		}
		return lines;
	}

	/** Area of the polygon (non-negative, either winding). */
	public static double computeArea(List<Point2D> polygon) {
		double sum = 0;
		for (int i = 0; i < polygon.size(); i++) {
			Point2D a = polygon.get(i);
			Point2D b = polygon.get((i + 1) % polygon.size());
			sum += a.getX() * b.getY() - b.getX() * a.getY();
		}
		return Math.abs(sum) / 2;
	}

	/** The point of the segment nearest to p. */
	public static Point2D getClosestPointOnSegment(Line2D segment, Point2D p) {
		double len2 = segment.dx * segment.dx + segment.dy * segment.dy;
		if (nearlyZero(len2)) {
			return segment.getOrigin();
		}
		double t = ((p.getX() - segment.x) * segment.dx + (p.getY() - segment.y) * segment.dy) / len2;
		return segment.getPoint(Math.max(0, Math.min(1, t)));
	}

	public static double getDistance(Point2D a, Point2D b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}

	/** Where the two infinite lines cross, null if they are parallel. */
	public static Point2D getIntersectionPoint(Line2D a, Line2D b) {
		if (nearlyZero(a.dx * b.dy - a.dy * b.dx)) {
			return null;
		}
		return a.getPoint(a.getIntersection(b));
	}

	/** Where the two segments cross, null if they do not. */
	public static Point2D getSegmentIntersectionPoint(Line2D a, Line2D b) {
		Point2D p = getIntersectionPoint(a, b);
		if (p == null) {
			return null;
		}
		double t = a.getIntersection(b);
		double s = b.getIntersection(a);
		return t >= 0 && t <= 1 && s >= 0 && s <= 1 ? p : null;
	}

	public static boolean nearlyZero(double d) {
		return Math.abs(d) < EPSILON;
	}
}
