package ant.utils.geo;

import ant.utils.IPositioning;

import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Area;

/**
 * Plane geometry on int coordinates (mm). Polygons are flat apex arrays [x0,y0,x1,y1,...].
 */
public final class GeoUtils {

	/** |sin| of the largest angle between two directions that still count as parallel */
	private static final double NEAR_PARALLEL_SIN = 0.1;

	private GeoUtils() {
	}

	public static double dist(double x1, double y1, double x2, double y2) {
		return Math.hypot(x1 - x2, y1 - y2);
	}

	public static long distSquareL(Point a, Point b) {
		long dx = a.x() - b.x();
		long dy = a.y() - b.y();
		return dx * dx + dy * dy;
	}

	public static long manhattanDistance(int x1, int y1, int x2, int y2) {
		return Math.abs((long) x1 - x2) + Math.abs((long) y1 - y2);
	}

	public static long manhattanDistance(Area a, Area b) {
		return manhattanDistance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	public static double manhattanDistance(Area a, double x, double y) {
		return Math.abs(a.getX() - x) + Math.abs(a.getY() - y);
	}

	public static long manhattanDistance(IPositioning a, IPositioning b) {
		return manhattanDistance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	public static long manhattanDistance(IPositioning a, int x, int y) {
		return manhattanDistance(a.getX(), a.getY(), x, y);
	}

	public static long manhattanDistance(IPositioning a, Area b) {
		return manhattanDistance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	/**
	 * Cross product of a->b and a->p: &gt;0 when p is left of a->b, 0 when collinear, &lt;0 when right.
	 */
	public static long onWhichSide(Point a, Point b, Point p) {
		return cross(a.x(), a.y(), b.x(), b.y(), p.x(), p.y());
	}

	/**
	 * @return whether p1 and p2 lie on the same side of the line a-b
	 */
	public static boolean onSameSide(Point a, Point b, Point p1, Point p2) {
		return Long.signum(onWhichSide(a, b, p1)) == Long.signum(onWhichSide(a, b, p2));
	}

	/**
	 * @return whether p lies in the strip between the line (x1,y1)-(x2,y2) and the line (x3,y3)-(x4,y4)
	 *         (both drawn in the same direction); on a line counts as between
	 */
	public static boolean betweenTwoLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int px, int py) {
		return Long.signum(cross(x1, y1, x2, y2, px, py)) * Long.signum(cross(x3, y3, x4, y4, px, py)) <= 0;
	}

	/**
	 * @return whether (px,py) lies on the closed segment (x1,y1)-(x2,y2), up to 1mm off the line
	 */
	public static boolean isOnSegment(int px, int py, int x1, int y1, int x2, int y2) {
		if (px < Math.min(x1, x2) || px > Math.max(x1, x2) || py < Math.min(y1, y2) || py > Math.max(y1, y2)) {
			return false;
		}
		return Math.abs(cross(x1, y1, x2, y2, px, py)) <= dist(x1, y1, x2, y2);
	}

	/**
	 * @return whether the closed segments meet; touching counts
	 */
	public static boolean isSegmentIntersect(Segment a, Segment b) {
		long d1 = onWhichSide(a.getOrigin(), a.getEnd(), b.getOrigin());
		long d2 = onWhichSide(a.getOrigin(), a.getEnd(), b.getEnd());
		long d3 = onWhichSide(b.getOrigin(), b.getEnd(), a.getOrigin());
		long d4 = onWhichSide(b.getOrigin(), b.getEnd(), a.getEnd());
		if (Long.signum(d1) * Long.signum(d2) < 0 && Long.signum(d3) * Long.signum(d4) < 0) {
			return true;
		}
		return (d1 == 0 && inBox(b.getOrigin(), a)) || (d2 == 0 && inBox(b.getEnd(), a))
				|| (d3 == 0 && inBox(a.getOrigin(), b)) || (d4 == 0 && inBox(a.getEnd(), b));
	}

	/**
	 * @return the crossing point of the two segments, or null when they do not meet (or overlap in a line)
	 */
	public static Point getSegmentIntersectionPoint(Segment a, Segment b) {
		if (!isSegmentIntersect(a, b)) {
			return null;
		}
		return getIntersectionPoint(a, b);
	}

	/**
	 * @return the crossing point of the two infinite lines, or null when they are parallel
	 */
	public static Point getIntersectionPoint(Line a, Line b) {
		long dax = a.getEnd().x() - a.getOrigin().x();
		long day = a.getEnd().y() - a.getOrigin().y();
		long dbx = b.getEnd().x() - b.getOrigin().x();
		long dby = b.getEnd().y() - b.getOrigin().y();
		double denom = (double) dax * dby - (double) day * dbx;
		if (denom == 0) {
			return null;
		}
		double t = ((double) (b.getOrigin().x() - a.getOrigin().x()) * dby
				- (double) (b.getOrigin().y() - a.getOrigin().y()) * dbx) / denom;
		return new Point((int) Math.round(a.getOrigin().x() + t * dax), (int) Math.round(a.getOrigin().y() + t * day));
	}

	/**
	 * @return the foot of the perpendicular from p to the segment, or null when it falls outside the segment
	 */
	public static Point2D getClosestPointOnSegment(Line2D seg, Point2D p) {
		Point2D o = seg.getOrigin();
		Point2D e = seg.getEndPoint();
		double dx = e.getX() - o.getX();
		double dy = e.getY() - o.getY();
		double len2 = dx * dx + dy * dy;
		if (len2 == 0) {
			return null;
		}
		double t = ((p.getX() - o.getX()) * dx + (p.getY() - o.getY()) * dy) / len2;
		if (t < 0 || t > 1) {
			return null;
		}
		return new Point2D(o.getX() + t * dx, o.getY() + t * dy);
	}

	/**
	 * The point on the perpendicular bisector of line at the given distance from its midpoint,
	 * on the side of ref when sameSide, else on the other side.
	 * 
	 * @return null for a line of no length
	 */
	public static Point getPerpendicular(Line line, int distance, Point ref, boolean sameSide) {
		double dx = line.getEnd().x() - line.getOrigin().x();
		double dy = line.getEnd().y() - line.getOrigin().y();
		double len = Math.hypot(dx, dy);
		if (len == 0) {
			return null;
		}
		Point mid = line.getMidPoint();
		// the left normal (-dy,dx) points to the side where onWhichSide > 0
		double sign = (onWhichSide(line.getOrigin(), line.getEnd(), ref) >= 0) == sameSide ? 1 : -1;
		return new Point((int) Math.round(mid.x() - sign * dy * distance / len),
				(int) Math.round(mid.y() + sign * dx * distance / len));
	}

	/**
	 * @return whether the two segments run in almost the same (or opposite) direction
	 */
	public static boolean nearParallel(Segment a, Segment b) {
		double dax = a.getX2() - a.getX1();
		double day = a.getY2() - a.getY1();
		double dbx = b.getX2() - b.getX1();
		double dby = b.getY2() - b.getY1();
		return Math.abs(dax * dby - day * dbx) <= NEAR_PARALLEL_SIN * Math.hypot(dax, day) * Math.hypot(dbx, dby);
	}

	/**
	 * @return whether (x,y) is inside the polygon or on its boundary
	 */
	public static boolean inPolygon(int[] apexes, int x, int y) {
		return onBoundary(apexes, x, y) || crossingsOdd(apexes, x, y);
	}

	/**
	 * @return whether (x,y) is strictly inside the polygon
	 */
	public static boolean inPolygonNotOnEdge(int[] apexes, int x, int y) {
		return !onBoundary(apexes, x, y) && crossingsOdd(apexes, x, y);
	}

	private static boolean onBoundary(int[] apexes, int x, int y) {
		int n = apexes.length;
		for (int i = 0; i + 1 < n; i += 2) {
			if (isOnSegment(x, y, apexes[i], apexes[i + 1], apexes[(i + 2) % n], apexes[(i + 3) % n])) {
				return true;
			}
		}
		return false;
	}

	/** even-odd rule: a ray to +x crosses the boundary an odd number of times */
	private static boolean crossingsOdd(int[] apexes, int x, int y) {
		boolean inside = false;
		int n = apexes.length;
		for (int i = 0, j = n - 2; i + 1 < n; j = i, i += 2) {
			int xi = apexes[i], yi = apexes[i + 1], xj = apexes[j], yj = apexes[j + 1];
			if ((yi > y) != (yj > y) && x < xi + (double) (xj - xi) * (y - yi) / (yj - yi)) {
				inside = !inside;
			}
		}
		return inside;
	}

	private static long cross(long ax, long ay, long bx, long by, long px, long py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	private static boolean inBox(Point p, Segment s) {
		return p.x() >= Math.min(s.getX1(), s.getX2()) && p.x() <= Math.max(s.getX1(), s.getX2())
				&& p.y() >= Math.min(s.getY1(), s.getY2()) && p.y() <= Math.max(s.getY1(), s.getY2());
	}
}
