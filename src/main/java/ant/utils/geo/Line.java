/*
 * Holds a line or segment as two mutable Point endpoints, with helpers to test a point against the
 * line through them, interpolate along it and take its midpoint; equality and hashing both use the
 * endpoint coordinates in order.
 */
package ant.utils.geo;

/**
 * This class represents a segment/Line.
 *
 */
public class Line {

	private Point origin;

	private Point end;

	public Line(Point origin, Point end) {
		this.origin = origin;
		this.end = end;
	}

	public Line(int x1, int y1, int x2, int y2) {
		origin = new Point(x1, y1);
		end = new Point(x2, y2);
	}


	public Point getOrigin() {
		return origin;
	}

	public Point getEnd() {
		return end;
	}

	public void setOrigin(Point origin) {
		this.origin = origin;
	}

	public void setEnd(Point end) {
		this.end = end;
	}

	/**
	 * Returns true only when GeoUtils.onWhichSide gives zero for p against origin and end; nothing
	 * here checks that p falls between the endpoints.
	 */
	public boolean contains(Point p) {
		long ret = GeoUtils.onWhichSide(origin, end, p);
		if(ret==0) return true;
		else return false;
	}

	/**
	 * Each offset is truncated to int: t=0.5 from (0,0) to (3,5) gives (1,2), and t outside 0..1
	 * lands beyond the endpoints.
	 */
	public Point getPoint(double t) {
		return new Point(origin.x() + (int) (t * (end.x() - origin.x())),
				origin.y() + (int) (t * (end.y() - origin.y())));
	}

	public Point getMidPoint() {
		return new Point((origin.x() + end.x()) / 2,
				(origin.y() + end.y()) / 2);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Line [(").append(origin.x()).append(",").append(origin.y()).append("), (").append(end.x()).append(",").append(end.y()).append(")]").toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + origin.x();
		result = prime * result + origin.y();
		result = prime * result + end.x();
		result = prime * result + end.y();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Line other = (Line) obj;
		// Direction counts, so a Line with swapped endpoints is not equal.
		if (!origin.equals(other.origin))
			return false;
		if (!end.equals(other.end))
			return false;
		return true;
	}
	
}
