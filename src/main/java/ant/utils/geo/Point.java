/*
 * Holds fixed int coordinates, readable both as x()/y() and through the IPositioning getters,
 * which return the same values. Two points are equal only if they are of the same class and match
 * in both coordinates.
 */
package ant.utils.geo;

import ant.utils.IPositioning;

/**
 * An immutable point with int coordinates (mm).
 */
public class Point implements IPositioning {

	private final int x;
	private final int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	public double distance(Point other) {
		return GeoUtils.dist(x, y, other.x, other.y);
	}

	@Override
	public int hashCode() {
		// Collisions are possible: (0,31) and (1,0) both give 31.
		return 31 * x + y;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Point other = (Point) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public String toString() {
		return "Point [" + x + "," + y + "]";
	}
}
