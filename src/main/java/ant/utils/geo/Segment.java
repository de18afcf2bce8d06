package ant.utils.geo;

/**
 * A closed segment: a Line whose contains() means lying on the segment itself.
 */
public class Segment extends Line {

	public Segment(Point origin, Point end) {
		super(origin, end);
	}

	public Segment(int x1, int y1, int x2, int y2) {
		super(x1, y1, x2, y2);
	}

	public int getX1() {
		return getOrigin().x();
	}

	public int getY1() {
		return getOrigin().y();
	}

	public int getX2() {
		return getEnd().x();
	}

	public int getY2() {
		return getEnd().y();
	}

	@Override
	public boolean contains(Point p) {
		return GeoUtils.isOnSegment(p.x(), p.y(), getX1(), getY1(), getX2(), getY2());
	}
}
