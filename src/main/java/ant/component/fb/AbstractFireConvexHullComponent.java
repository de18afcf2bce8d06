/*
 * Builds one convex hull over building centre points for each fire-building group of the split
 * component that the subclass supplies. calHull reads getFireBuildingGroups, runs a monotone chain
 * on each group, and replaces the hull list in one assignment, numbering hulls by their position
 * in that list. Subclasses supply the split component and create the Hull subtype. Each Hull keeps
 * its counter-clockwise vertex list, the whole group and a Polygon of the vertices, and answers
 * distance-to-edge and point-in-hull queries.
 */
package ant.component.fb;

import ant.utils.geo.Polygon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;

/**
 * 对分团组件的每个火团求凸包(建筑中心点), 凸包顶点按逆时针排列
 */
public abstract class AbstractFireConvexHullComponent<H extends AbstractFireConvexHullComponent.Hull> {

	private static final Log log = LogFactory.getLog(AbstractFireConvexHullComponent.class);

	/**
	 * Sorts by x, then y, then building ID, so buildings with equal centres still get a fixed
	 * order and every agent builds the same chain from the same group.
	 */
	private static final Comparator<FireBuilding> XY_COMPARATOR = new Comparator<FireBuilding>() {
		@Override
		public int compare(FireBuilding o1, FireBuilding o2) {
			Building b1 = o1.getBuilding();
			Building b2 = o2.getBuilding();
			int rv = Integer.compare(b1.getX(), b2.getX());
			if (rv == 0) {
				rv = Integer.compare(b1.getY(), b2.getY());
			}
			return rv == 0 ? FireBuilding.ID_COMPARATOR.compare(o1, o2) : rv;
		}
	};

	private List<H> hulls = new ArrayList<H>();

	protected abstract AbstractFireSpliteComponent getFireSpliteComponent();

	protected abstract H newHullInstance(List<FireBuilding> buildingsOnHull, Set<FireBuilding> buildingsInHull, int id);

	protected void calHull() {
		List<H> rv = new ArrayList<H>();
		for (Set<FireBuilding> group : getFireSpliteComponent().getFireBuildingGroups()) {
			rv.add(newHullInstance(getConvexHull(group), group, rv.size()));
		}
		// Assigned only after every group is done, so getHulls returns the previous run's list
		// until this one completes.
		hulls = rv;
	}

	public List<H> getHulls() {
		return hulls;
	}

	/** Andrew's monotone chain */
	private static List<FireBuilding> getConvexHull(Collection<FireBuilding> buildings) {
		List<FireBuilding> sorted = new ArrayList<FireBuilding>(buildings);
		Collections.sort(sorted, XY_COMPARATOR);
		// Fewer than 3 points enclose no area, so the sorted points themselves become the hull: a
		// 1- or 2-building group gets a 1- or 2-vertex hull.
		if (sorted.size() < 3) {
			return sorted;
		}
		FireBuilding[] hull = new FireBuilding[2 * sorted.size()];
		int k = 0;
		for (FireBuilding p : sorted) {
			// Lower chain: pops while the last two points and p make a clockwise turn or lie
			// collinear (cross <= 0), so collinear points are dropped and only left turns remain.
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) {
				k--;
			}
			hull[k++] = p;
		}
		// The upper chain walks back from the second-to-last point; lower = k + 1 keeps the pops
		// from reaching into the finished lower chain.
		for (int i = sorted.size() - 2, lower = k + 1; i >= 0; i--) {
			FireBuilding p = sorted.get(i);
			while (k >= lower && cross(hull[k - 2], hull[k - 1], p) <= 0) {
				k--;
			}
			hull[k++] = p;
		}
		List<FireBuilding> rv = new ArrayList<FireBuilding>();
		// The last point added is the first point again, so k - 1 vertices are kept: a square of 4
		// centres ends with k = 5 and yields 4 vertices.
		for (int i = 0; i < k - 1; i++) {
			rv.add(hull[i]);
		}
		return rv;
	}

	private static long cross(FireBuilding o, FireBuilding a, FireBuilding b) {
		return cross(o.getBuilding(), a.getBuilding(), b.getBuilding().getX(), b.getBuilding().getY());
	}

	/** > 0 when (x,y) is left of o->a */
	private static long cross(Building o, Building a, int x, int y) {
		// Cast to long before multiplying, because products of millimetre coordinate differences
		// can exceed the int range.
		return (long) (a.getX() - o.getX()) * (y - o.getY()) - (long) (a.getY() - o.getY()) * (x - o.getX());
	}

	public static class Hull {
		private final List<FireBuilding> buildingsOnHull;
		private final Set<FireBuilding> buildingsInHull;
		private final int id;
		private final Polygon polygon;

		public Hull(List<FireBuilding> buildingsOnHull, Set<FireBuilding> buildingsInHull, int id) {
			this.buildingsOnHull = buildingsOnHull;
			this.buildingsInHull = buildingsInHull;
			this.id = id;
			int[] apexes = new int[buildingsOnHull.size() * 2];
			for (int i = 0; i < buildingsOnHull.size(); i++) {
				apexes[2 * i] = buildingsOnHull.get(i).getBuilding().getX();
				apexes[2 * i + 1] = buildingsOnHull.get(i).getBuilding().getY();
			}
			this.polygon = new Polygon(apexes);
		}

		public List<FireBuilding> getBuildingsOnHull() {
			return buildingsOnHull;
		}

		public Set<FireBuilding> getBuildingsInHull() {
			return buildingsInHull;
		}

		public Polygon getPolygon() {
			return polygon;
		}

		/**
		 * For each edge, including the closing edge from the last vertex back to the first,
		 * projects (x,y) onto the segment, clamps t to [0,1] and takes the distance to that point.
		 * A zero-length edge measures from its start, so a 1-vertex hull gives the distance to
		 * that vertex, and an empty hull gives Double.MAX_VALUE.
		 */
		public double getDistanceToNearestEdge(int x, int y) {
			double rv = Double.MAX_VALUE;
			int n = buildingsOnHull.size();
			for (int i = 0; i < n; i++) {
				Building a = buildingsOnHull.get(i).getBuilding();
				Building b = buildingsOnHull.get((i + 1) % n).getBuilding();
				double dx = b.getX() - a.getX();
				double dy = b.getY() - a.getY();
				double len2 = dx * dx + dy * dy;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2));
				rv = Math.min(rv, Math.hypot(x - a.getX() - t * dx, y - a.getY() - t * dy));
			}
			return rv;
		}

		/** (x,y) inside or on a hull of at least 3 vertices */
		boolean contains(int x, int y) {
			int n = buildingsOnHull.size();
			if (n < 3) {
				return false;
			}
			// Relies on the counter-clockwise vertex order: the point is outside as soon as it
			// lies right of any edge, while a point on an edge gives cross 0 and still counts as
			// inside.
			for (int i = 0; i < n; i++) {
				if (cross(buildingsOnHull.get(i).getBuilding(), buildingsOnHull.get((i + 1) % n).getBuilding(), x, y) < 0) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return "Hull " + id + " " + buildingsOnHull;
		}
	}
}
