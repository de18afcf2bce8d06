package ant.liaison;

import rescuecore2.standard.entities.Road;

/**
 * A point (x, y) on a road; sent as the road id plus one cell of a 4x4 grid over
 * the road's bounding box, so a decoded point is the centre of that cell.
 */
public class RoadCoord {
	private Road road;
	private int x;
	private int y;

	public RoadCoord(Road road, int x, int y) {
		this.road = road;
		this.x = x;
		this.y = y;
	}

	public Road getRoad() {
		return road;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((road == null) ? 0 : road.getID().hashCode());
		result = prime * result + x;
		result = prime * result + y;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RoadCoord other = (RoadCoord) obj;
		if (road == null) {
			if (other.road != null)
				return false;
		} else if (other.road == null || !road.getID().equals(other.road.getID()))
			return false;
		return x == other.x && y == other.y;
	}

	@Override
	public String toString() {
		return "RoadCoord [road=" + (road == null ? null : road.getID()) + ", x=" + x + ", y=" + y + "]";
	}
}
