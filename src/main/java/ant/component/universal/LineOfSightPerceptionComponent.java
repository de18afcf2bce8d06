/*
 * Estimates which buildings can be seen from a point by casting line segments against building
 * outline edges, where impassable edges stop a segment and passable ones let it pass.
 * findVisibleBuildings fans 72 segments of the perception distance out from the point, caches the
 * per-building hit counts by exact coordinates, and limits how many uncached computations optional
 * requests may trigger per timestamp. The canSee-style methods cast one segment from observer to
 * target instead. Building edge lists are built lazily and shared through linesMap. initial must
 * run before any query, since it sets the world, the view distance and the ray vectors.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.Pair;
import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.misc.geometry.Vector2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class LineOfSightPerceptionComponent implements AntComponent {
	private static Log log = LogFactory
			.getLog(LineOfSightPerceptionComponent.class);

	public static final int MIN_LOS_BELIEVE_RAY_COUNT = 2;

	/**
	 * 72 rays split the full circle into steps of 2π/72, that is 5 degrees.
	 */
	private static final int DEFAULT_RAY_COUNT = 72;
	/**
	 * Once 12 uncached computations have run in a timestamp (missCount above 11), further uncached
	 * requests that are not mandatory get an empty map.
	 */
	private static final int MAX_USE_TIME_PER_STEP = 11;
	private static final boolean USE_LOS_CACHE = true;

	private AgentContext context;
	private StandardWorldModel world;
	private int viewDistance;
	private int rayCount;
	/**
	 * Edge lists per building ID; an entry is built on first request and returned on every later
	 * one.
	 */
	private HashMap<EntityID, Collection<LineInfo>> linesMap;
	/**
	 * Ray offsets of length viewDistance, so origin plus offset is the far end of each ray.
	 */
	private Vector2D[] vectors;
	private int cacheHitCount;
	private int overUseStepCount;
	/**
	 * Results keyed by exact integer (x, y); a point one unit away is a separate entry, and
	 * entries are not removed here.
	 */
	private HashMap<Pair<Integer, Integer>, Map<Building, Integer>> losCache;
	private int lastUseTime;
	/**
	 * Uncached computations in the current timestamp; reset when the timestamp changes.
	 */
	private int missCount;
	private int overflowCount;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		viewDistance = ConfigKey.getPerceptionMaxDistance(context.getConfig());
		linesMap = new HashMap<EntityID, Collection<LineInfo>>();

		// Initialise the direction vector of rays
		rayCount = DEFAULT_RAY_COUNT;
		vectors = new Vector2D[rayCount];
		double dAngle = Math.PI * 2 / rayCount;
		for (int i = 0; i < rayCount; ++i) {
			double angle = i * dAngle;

			// x uses sin and y uses cos, so ray 0 points along +y and ray 18 (angle π/2) along +x.
			vectors[i] = new Vector2D(Math.sin(angle), Math.cos(angle))
					.scale(viewDistance);
		}
		cacheHitCount = 0;

		if (USE_LOS_CACHE) {
			losCache = new HashMap<Pair<Integer, Integer>, Map<Building, Integer>>();
			lastUseTime = -1;
			overUseStepCount = 0;
			overflowCount = 0;
		}
	}

	@Override
	public void update() {
	}

	/**
	 * With mustReturnResult false, a cache miss past the per-step limit returns an empty map
	 * instead of computing; with true, a miss is always computed and still counts toward the
	 * limit.
	 */
	public Map<Building, Integer> findVisibleBuildings(int x, int y,
			boolean mustReturnResult) {
		if (USE_LOS_CACHE) {
			// reset the per-step miss counter when a new step begins
			if (lastUseTime != context.getTimestamp()) {
				if (missCount > MAX_USE_TIME_PER_STEP) {
					// Counts timestamps whose uncached computations exceeded the limit, checked
					// only when the next timestamp's first request arrives.
					overUseStepCount++;
				}
				missCount = 0;
				lastUseTime = context.getTimestamp();
			}
			Pair<Integer, Integer> location = new Pair<Integer, Integer>(x,
					y);

			Map<Building, Integer> rv = losCache.get(location);
			if (rv == null) {
				if (!mustReturnResult
						&& missCount > MAX_USE_TIME_PER_STEP) {
					overflowCount++;
					// The empty map is not stored, so a later request at the same point can still
					// compute and cache a real result.
					return new HashMap<Building, Integer>();
				}
				missCount++;
				rv = calVisibleBuildings(x, y);
				// The stored map is the one returned on later hits, so callers share one instance
				// per location.
				losCache.put(location, rv);
			} else {
				cacheHitCount++;
			}
			return rv;

		} else {
			return calVisibleBuildings(x, y);
		}
	}

	/**
	 * For each of the rayCount rays, adds one to a building's count for every one of its edges the
	 * ray records, so a ray crossing a passable edge of B and then a wall of B gives B two.
	 */
	private Map<Building, Integer> calVisibleBuildings(int x, int y) {
		Map<Building, Integer> rv = new HashMap<Building, Integer>();
		// Only buildings that getObjectsInRange reports within viewDistance of the origin can
		// block or be counted.
		Set<LineInfo> lines = getAllBuidlingLines(x, y);
		Point2D location = new Point2D(x, y);

		for (int i = 0; i < rayCount; ++i) {

			Ray ray = new Ray(new Line2D(location, vectors[i]), lines);
			for (LineInfo hit : ray.getLinesHit()) {

				Building b = hit.getBuilding();
				Integer count = rv.get(b);

				if (count == null) {
					rv.put(b, 1);
				} else {
					rv.put(b, count + 1);
				}
			}
		}

		return rv;
	}

	/**
	 * Blocking edges come from all buildings near the observer, not near the target.
	 */
	public boolean canSee(int obX, int obY, int targetX, int targetY) {
		if (!inViewDistance(obX, obY, targetX, targetY)) {
			return false;
		}
		Set<LineInfo> lines = getAllBuidlingLines(obX, obY);
		Point2D ob = new Point2D(obX, obY);
		Point2D target = new Point2D(targetX, targetY);
		Ray ray = new Ray(new Line2D(ob, target), lines);

		// Visible length is 1 only when no blocking edge crosses the segment before its end, or
		// one lies exactly on the target.
		if (ray.getVisibleLength() >= 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test as canSee, but against caller-supplied edges such as a set from getBuidlingsLines,
	 * which skips the range query.
	 */
	public boolean canSeeBuildingXY(int obX, int obY, int targetX, int targetY,
			Collection<LineInfo> lines) {
		if (!inViewDistance(obX, obY, targetX, targetY)) {
			return false;
		}

		Point2D ob = new Point2D(obX, obY);
		Point2D target = new Point2D(targetX, targetY);
		Ray ray = new Ray(new Line2D(ob, target), lines);

		if (ray.getVisibleLength() >= 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the given building's edges can block, so other buildings between the points are
	 * ignored.
	 */
	public boolean canSeeInBuilding(int obX, int obY, int targetX, int targetY,
			Building building) {
		if (!inViewDistance(obX, obY, targetX, targetY)) {
			return false;
		}

		Point2D ob = new Point2D(obX, obY);
		Point2D target = new Point2D(targetX, targetY);
		Ray ray = new Ray(new Line2D(ob, target), getBuidlingLines(building));

		if (ray.getVisibleLength() >= 1) {
			return true;
		} else {
			return false;
		}
	}

	private Set<LineInfo> getAllBuidlingLines(int x, int y) {
		Set<LineInfo> result = new HashSet<LineInfo>();
		Collection<StandardEntity> entities = world.getObjectsInRange(x, y,
				viewDistance);
		for (StandardEntity next : entities) {
			if (next instanceof Building) {
				Building b = (Building) next;

				// Each building's list comes from the shared cache, so the set holds the cached
				// LineInfo objects themselves.
				result.addAll(getBuidlingLines(b));
			}
		}
		return result;
	}

	public Collection<LineInfo> getBuidlingLines(Building b) {
		Collection<LineInfo> lines = linesMap.get(b.getID());
		if (lines == null) {
			lines = new ArrayList<LineInfo>();
			for (Edge edge : b.getEdges()) {
				// An edge blocks only when it is not passable; passable edges are still recorded
				// as hits.
				lines.add(new LineInfo(edge.getLine(), b, !edge.isPassable()));
			}
			linesMap.put(b.getID(), lines);
			return lines;
		} else {
			return lines;
		}

	}

	public Set<LineInfo> getBuidlingsLines(Collection<Building> buildings) {
		Set<LineInfo> result = new HashSet<LineInfo>();
		for (Building next : buildings) {
			result.addAll(getBuidlingLines(next));
		}
		return result;
	}

	/**
	 * check view distance between an observer point and a target point
	 * 
	 * @param obX
	 *            : observer x
	 * @param obY
	 *            : observer y
	 * @param targetX
	 *            : target x
	 * @param targetY
	 *            : target y
	 * @return true if d < viewDistance else return false
	 */
	public boolean inViewDistance(int obX, int obY, int targetX, int targetY) {
		// The test is strict: a target exactly viewDistance away counts as out of range.
		if (Math.hypot(obX - targetX, obY - targetY) < viewDistance)
			return true;
		else
			return false;
	}

	/**
	 * Snaps a point to the centre of its cell in a 4 by 4 grid over the area's bounding box.
	 * Example: bounds 0..400 on both axes with point (150, 330) give cell (1, 3) and result (150,
	 * 350).
	 */
	public Pair<Integer, Integer> getEncodedCoordinate(Area originalPosition,
			int originalX, int originalY) {
		Pair<Integer, Integer> encoded = encode(originalPosition, originalX,
				originalY);
		Pair<Integer, Integer> decoded = decode(originalPosition,
				encoded.first(), encoded.second());

		return decoded;
	}

	private Pair<Integer, Integer> encode(Area area, int x, int y) {
		Rectangle rect = area.getShape().getBounds();
		double minx = rect.getMinX();
		double miny = rect.getMinY();
		double maxx = rect.getMaxX();
		double maxy = rect.getMaxY();

		double dx = (maxx - minx) / 4;
		double dy = (maxy - miny) / 4;

		boolean found = false;
		int i = 0, j = 0;

		for (i = 0; i < 4; i++) {
			for (j = 0; j < 4; j++) {
				double t_minx = minx + i * dx;
				double t_miny = miny + j * dy;
				double t_maxx = t_minx + dx;
				double t_maxy = t_miny + dy;
				// Bounds are inclusive and the scan stops at the first match, so a point on a
				// shared cell border goes to the lower column, then the lower row.
				if (x >= t_minx && x <= t_maxx && y >= t_miny && y <= t_maxy) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}
		// If no cell matches, both loops run out and the pair is (4, 4).
		return new Pair<Integer, Integer>(i, j);
	}

	private Pair<Integer, Integer> decode(Area area, int i, int j) {
		Rectangle rect = area.getShape().getBounds();
		double minx = rect.getMinX();
		double miny = rect.getMinY();
		double maxx = rect.getMaxX();
		double maxy = rect.getMaxY();

		double dx = (maxx - minx) / 4;
		double dy = (maxy - miny) / 4;

		// Cell centre: left edge of column i plus half a cell width, truncated to int.
		int x = (int) (minx + i * dx + dx / 2.0);
		int y = (int) (miny + j * dy + dy / 2.0);
		return new Pair<Integer, Integer>(x, y);
	}

	public int getMissCount() {
		return missCount;
	}

	// =============================================================================================================
	// Inner Utility Classes
	// =============================================================================================================

	private static class Ray { // cast a new Ray
		private double length;
		private List<LineInfo> hit;

		/**
		 * d1 is the position along the cast segment (0 at origin, 1 at end) and d2 the position
		 * along the edge. An edge is kept only when the crossing lies within the edge and after
		 * the origin, up to the end.
		 */
		public Ray(Line2D ray, Collection<LineInfo> otherLines) {
			List<Pair<LineInfo, Double>> intersections = new ArrayList<Pair<LineInfo, Double>>();
			// Find all intersections
			for (LineInfo other : otherLines) {
				double d1 = ray.getIntersection(other.getLine());
				double d2 = other.getLine().getIntersection(ray);
				if (d2 >= 0 && d2 <= 1) {

					// d1 above zero drops crossings at the origin itself, so an observer standing
					// on an edge is not blocked by that edge.
					if (d1 > 0.0 && d1 <= 1.0) {
						intersections.add(new Pair<LineInfo, Double>(other, d1));
					}

				}
			}
			// Sort
			Collections.sort(intersections,
					new Comparator<Pair<LineInfo, Double>>() {
						@Override
						public int compare(Pair<LineInfo, Double> o1,
								Pair<LineInfo, Double> o2) {
							double d1 = o1.second();
							double d2 = o2.second();
							if (d1 < d2) {
								return -1;
							}
							if (d1 > d2) {
								return 1;
							}
							return 0;
						}
					});
			// Now test for LOS
			hit = new ArrayList<LineInfo>();

			// Defaults to the full segment; a blocking edge shortens it to its own d1.
			length = 1.0;
			for (Pair<LineInfo, Double> next : intersections) {
				LineInfo l = next.first();
				// Edges are recorded in order of distance, up to and including the first blocking
				// one.
				hit.add(l);
				if (l.isBlocking()) {
					length = next.second();
					break;
				}
			}
		}

		public double getVisibleLength() {
			return length;
		}

		public List<LineInfo> getLinesHit() {
			return hit;
		}
	}

	/**
	 * One building edge together with its owning building and whether it stops a ray.
	 */
	public static class LineInfo {
		private Line2D line;
		private Building building;
		private boolean blocking;

		public LineInfo(Line2D line, Building building, boolean blocking) {
			this.line = line;
			this.building = building;
			this.blocking = blocking;
		}

		public Line2D getLine() {
			return line;
		}

		public Building getBuilding() {
			return building;
		}

		public boolean isBlocking() {
			return blocking;
		}
	}
}
