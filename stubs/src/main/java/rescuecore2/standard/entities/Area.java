// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import rescuecore2.worldmodel.EntityID;

/** A road or building: centre, outline (apex list and edges) and the blockades lying on it. */
public abstract class Area extends StandardEntity {
	private static final long serialVersionUID = 1L;

	protected Area(EntityID id) {
		super(id);
	}

	protected Area(Area other) {
		super(other);
	}

	public int getX() {
		return getInt("x");
	}

	public void setX(int x) {
		set("x", x);
	}

	public int getY() {
		return getInt("y");
	}

	public void setY(int y) {
		set("y", y);
	}

	/** Outline as [x0, y0, x1, y1, ...]. */
	public int[] getApexList() {
		return get("apexes");
	}

	public void setApexList(int[] apexes) {
		set("apexes", apexes);
	}

	public boolean isEdgesDefined() {
		return has("edges");
	}

	public List<Edge> getEdges() {
		return get("edges");
	}

	public void setEdges(List<Edge> edges) {
		set("edges", edges);
	}

	public boolean isBlockadesDefined() {
		return has("blockades");
	}

	public List<EntityID> getBlockades() {
		return get("blockades");
	}

	public void setBlockades(List<EntityID> blockades) {
		set("blockades", blockades);
	}

	/** Neighbours through the passable edges, in edge order. */
	public List<EntityID> getNeighbours() {
		List<EntityID> result = new ArrayList<EntityID>();
		if (isEdgesDefined()) {
			for (Edge e : getEdges()) {
				if (e.isPassable()) {
					result.add(e.getNeighbour());
				}
			}
		}
		return result;
	}

	/** The passable edge to this neighbour, null if none. */
	public Edge getEdgeTo(EntityID neighbour) {
		if (isEdgesDefined()) {
			for (Edge e : getEdges()) {
				if (neighbour.equals(e.getNeighbour())) {
					return e;
				}
			}
		}
		return null;
	}

	public Shape getShape() {
		return polygon(getApexList());
	}
}
