/*
 * Links two sides that face each other across adjacent roads: the roads differ, and each side's
 * edge points at the other side's road. The sides are stored in RoadSide order, so building the
 * pair from (a, b) or from (b, a) gives the same left and right. Its position is the left side's
 * midpoint, and pairs sort by their left side.
 */
package ant.map.objects;

import ant.utils.IPositioning;

public class RoadSidePair implements Comparable<RoadSidePair>, IPositioning {
	private final RoadSide left, right;
	private final int x, y;

	public RoadSidePair(RoadSide a, RoadSide b) {
		if (!check(a, b)) {
			throw new IllegalArgumentException("Non-Pair");
		}
		// For sides on roads 8 and 5, the side on road 5 becomes left.
		if (a.compareTo(b) <= 0) {
			left = a;
			right = b;
		} else {
			left = b;
			right = a;
		}
		x = left.getX();
		y = left.getY();
	}

	public RoadSide getLeft() {
		return left;
	}

	public RoadSide getRight() {
		return right;
	}

	private boolean check(RoadSide a, RoadSide b) {
		if (a.getRoad().getID().equals(b.getRoad().getID())) {
			return false;
		}
		// Both directions are checked, so each road must list the other as the neighbour of that
		// edge.
		if (!a.getEdge().getNeighbour().equals(b.getRoad().getID())) {
			return false;
		}
		if (!b.getEdge().getNeighbour().equals(a.getRoad().getID())) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(RoadSidePair o) {
		return left.compareTo(o.left);
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public String toString() {
		return "Pair [left=" + left + ", right=" + right + "]";
	}
}
