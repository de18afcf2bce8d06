/*
 * Describes one passable edge of a road: the road, the edge's index in the road's edge list, its
 * midpoint, and whether the area across it is a road or a building. The constructor checks that
 * the edge belongs to the road and resolves the neighbour through the world model. A neighbour
 * that is neither a road nor a building makes it throw. Sides between two roads can be linked to a
 * RoadSidePair after construction, while building sides reject pair access. Identity is the road
 * together with the index, and sorting goes by road ID value, then index; RoadSidePair relies on
 * that order to choose left and right.
 */
package ant.map.objects;

import ant.utils.IPositioning;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class RoadSide implements Comparable<RoadSide>, IPositioning {
	private Road road;
	private int index;
	private Edge edge;
	private int x, y;
	private EntityID neighbourId;
	private boolean isRoadNeighbour;
	private boolean isBuildingNeighbour;
	private RoadSidePair pair;

	public RoadSide(StandardWorldModel world, Road road, Edge edge) {
		if (!edge.isPassable()) {
			throw new IllegalArgumentException("Non-passable edge! road:" + road
					+ " edge:" + edge);
		}
		// The midpoint uses integer division, so an edge from (0,0) to (10,5) gives (5,2).
		x = (edge.getStartX() + edge.getEndX()) / 2;
		y = (edge.getStartY() + edge.getEndY()) / 2;

		boolean find = false;
		// The edge is found by equals in the road's edge list; its index later drives equality,
		// hashing and sorting.
		for (int i = 0; i < road.getEdges().size(); i++) {
			if (road.getEdges().get(i).equals(edge)) {
				this.road = road;
				this.index = i;
				this.edge = edge;
				find = true;
				break;
			}
		}
		if (!find) {
			throw new IllegalArgumentException("Bad edge! road:" + road
					+ " edge:" + edge);
		}
		neighbourId = edge.getNeighbour();

		StandardEntity entity = world.getEntity(neighbourId);
		if (entity instanceof Road) {
			isRoadNeighbour = true;
			isBuildingNeighbour = false;
		} else if (entity instanceof Building) {
			isRoadNeighbour = false;
			isBuildingNeighbour = true;
		} else {
			throw new IllegalStateException();
		}
	}

	public Road getRoad() {
		return road;
	}

	public Edge getEdge() {
		return edge;
	}

	public int getEdgeIndex() {
		return index;
	}

	public boolean isRoadNeighbour() {
		return isRoadNeighbour;
	}

	public boolean isBuildingNeighbour() {
		return isBuildingNeighbour;
	}

	public RoadSidePair getPair() {
		// The pair is null until setPair is called; only road-to-road sides may ask for it.
		if (isRoadNeighbour) {
			return pair;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void setPair(RoadSidePair pair) {
		if (isRoadNeighbour) {
			// The pair must contain this side, compared by road and index.
			if (pair.getLeft().equals(this) || pair.getRight().equals(this)) {
				this.pair = pair;
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	public EntityID getNeighbourID() {
		return this.neighbourId;
	}

	@Override
	public String toString() {
		return "Side [road=" + road.getID() + ", To=" + edge.getNeighbour()
				+ "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash combines index and road, the same fields equals compares.
		result = prime * result + index;
		result = prime * result + ((road == null) ? 0 : road.hashCode());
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
		RoadSide other = (RoadSide) obj;
		if (index != other.index)
			return false;
		if (road == null) {
			if (other.road != null)
				return false;
		} else if (!road.equals(other.road))
			return false;
		return true;
	}

	@Override
	public int compareTo(RoadSide o) {
		// The sign of the ID difference gives the order, so a side on road 5 sorts before any side
		// on road 8 (5 minus 8 is negative).
		if (this.road.getID().getValue() != o.road.getID().getValue()) {
			return this.road.getID().getValue() - o.road.getID().getValue();
		}
		return this.index - o.index;
	}

}
