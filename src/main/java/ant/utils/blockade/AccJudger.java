/*
 * Decides whether an agent of a given size can get across a road with blockades, either from one
 * edge to another or from a point to an edge. isPassableE2E first optionally runs edgeCheck
 * against the road's expanded blockades. It then walks the road outline into two sides and
 * measures blockade clearance from each side, marking blockades that close side one so side two
 * can spot one blockade spanning both. After that it tests the straight path with BlockJudger and
 * finally the gaps between each pair of blockades. Point-to-edge checks try a two-leg detour
 * through points pushed outward from a blocking blockade's vertices. The static e2eOld flag is
 * shared by all callers and switches the edgeCheck prefilter.
 */
package ant.utils.blockade;

import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;
import ant.utils.geo.Polygon;
import ant.utils.geo.Segment;
import ant.utils.geo.acc.AccUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.GeometryTools2D;
import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AccJudger {
	private static Log log = LogFactory.getLog(AccJudger.class);

	/**
	 * Distance in map coordinates that getExtendPoints pushes each blockade vertex away from the
	 * blockade's centre point to form detour waypoints.
	 */
	public static final int EXTEND_DISTANCE = 1000;

	/**
	 * 判断经过一条road的两条Edge之间是否可通行
	 * 
	 * @param _from
	 *            起点
	 * @param wroad
	 *            Edge所在road
	 * @param _to
	 *            终点
	 * @return 是否可通行
	 */
	private static boolean edgeCheckNaive(Edge _from, WrappedRoad wroad, Edge _to, int agentSize) {
		// Each blockade is grown by agentSize with AccUtils.expandPolygon and its four flags
		// reset, so a flag pair can only be completed by one blockade. As written, every
		// containment test reads the start point of _from.
		for (Blockade bl : wroad.getBlockEntities()) {
			boolean fromS = false;
			boolean fromE = false;
			boolean toS = false;
			boolean toE = false;
			int[] exp = AccUtils.expandPolygon(bl.getApexes(), agentSize, true);
			if (!fromS && GeoUtils.inPolygon(exp, _from.getStartX(), _from.getStartY())) {
				fromS = true;
			}
			if (!fromE && GeoUtils.inPolygon(exp, _from.getStartX(), _from.getStartY())) {
				fromE = true;
			}
			if (fromS && fromE) {
				return false;
			}
			if (!toS && GeoUtils.inPolygon(exp, _from.getStartX(), _from.getStartY())) {
				toS = true;
			}
			if (!toE && GeoUtils.inPolygon(exp, _from.getStartX(), _from.getStartY())) {
				toE = true;
			}
			if (toS && toE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Works on blockades already expanded by the wrapped road. Each edge becomes a segment that is
	 * clipped where it leaves an expanded blockade holding its first endpoint. The road counts as
	 * blocked if any expanded blockade holds both ends of either segment, before or after
	 * clipping.
	 */
	private static boolean edgeCheck(Edge _from, WrappedRoad wroad, Edge _to, int agentSize) {
		Segment from = Converter.generateSegment(_from);
		Segment to = Converter.generateSegment(_to);
		List<Polygon> exps = wroad.getExpBlockades();
		for (Polygon poly : exps) {
			// 对from交筛选，过滤出满足from一个端点在blockade内，另一个在blockade外的
			if (GeoUtils.inPolygon(poly.getApexes(), from.getX1(), from.getY1())) {
				if (GeoUtils.inPolygon(poly.getApexes(), from.getX2(), from.getY2())) {
					return false;
				} else {// (x1,y1) in and (x2,y2) out
					// Each crossing polygon side moves the segment's origin to the crossing point
					// and keeps its end, cutting away the part inside the blockade. Later sides
					// are tested against the already clipped segment.
					for (Segment s : poly.getEdges()) {
						if (GeoUtils.isSegmentIntersect(s, from)) {
							Point p = GeoUtils.getIntersectionPoint(new Line(s.getOrigin(), s.getEnd()),
									new Line(from.getOrigin(), from.getEnd()));
							if (p != null)
								from = new Segment(p, from.getEnd());
							;
						}
					}
				}
			}
		}
		// to同理
		for (Polygon poly : exps) {
			// 对to交筛选，过滤出满足to一个端点在blockade内，另一个在blockade外的
			if (GeoUtils.inPolygon(poly.getApexes(), to.getX1(), to.getY1())) {
				if (GeoUtils.inPolygon(poly.getApexes(), to.getX2(), to.getY2())) {
					return false;
				} else {// (x1,y1) in and (x2,y2) out
					for (Segment s : poly.getEdges()) {
						if (GeoUtils.isSegmentIntersect(s, to)) {
							Point p = GeoUtils.getIntersectionPoint(new Line(s.getOrigin(), s.getEnd()),
									new Line(to.getOrigin(), to.getEnd()));
							if (p != null)
								to = new Segment(p, to.getEnd());
							;
						}
					}
				}
			}
		}

		// 最后看截取后线段的两个端点是否都在内
		for (Polygon poly : exps) {
			if (GeoUtils.inPolygon(poly.getApexes(), from.getX2(), from.getY2())) {
				if (GeoUtils.inPolygon(poly.getApexes(), from.getX1(), from.getY1())) {
					return false;
				}
			}
		}
		for (Polygon poly : exps) {
			if (GeoUtils.inPolygon(poly.getApexes(), to.getX1(), to.getY1())) {
				if (GeoUtils.inPolygon(poly.getApexes(), to.getX2(), to.getY2())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Shared switch: while false, isPassableE2E runs edgeCheck as a prefilter; when true, that
	 * step is skipped.
	 */
	public static boolean e2eOld = false;

	/**
	 * 用于edge之间判断是否可达，对于edge之间的关系，存在以下四种情况: 经过road的中点 这里对于中点的定义，可以选择多个地方，例如road的中心，或者road的图心。
	 * 因此对于判断经过某条edge，需要枚举该road的所有的edge，以该road的所有edge的中点为终点，from为起点判断是否可达；这里对于道路的弯曲情况存在bug，这情况可以通过可见性加以解决
	 * 由于from与to可能存在交点，因此经过中点，那么首先需要构建一条包含中点和两个端点的两条线段来取代原有的线段， 如果中点在膨胀的blockade内，那么一定是不可达的
	 * 存在bug，未解决可见性
	 * 
	 * 经过road一边
	 * 这种情况不会存在from或to经过一边只有0或1条edge连接，如果存在这种情况，且包含的bolckade完全封锁,那么直接可以认为不可到达；其余情况实际上是可达的。
	 * 
	 * 经过road另一边 同上
	 * 
	 * 经过road
	 * 
	 * @param from
	 *            起点edge
	 * @param wroad
	 *            路
	 * @param to
	 *            终点edge
	 * @return boolean
	 */
	public static boolean isPassableE2E(Edge from, WrappedRoad wroad, Edge to, int agentSize) {
		// With no blockade data the road is assumed open.
		if (!wroad.isBlockadesDefined()) {
			return true;
		}

		// Edge.isPassable is true only for edges with a neighbouring area, so an entry or exit
		// through a wall ends the check.
		if (!(from.isPassable() && to.isPassable())) {
			return false;
		}

		// 进行一个简单的凸判断
		if (!e2eOld) {
			if (!edgeCheck(from, wroad, to, agentSize)) {
				return false;
			}
		}
		List<Blockade> blockadelist = wroad.getBlockEntities();
		ArrayList<WrappedBlockade> blockades = new ArrayList<WrappedBlockade>();
		// Records which blockades closed side one, so the side-two scan can tell when a single
		// blockade reaches both sides.
		Map<WrappedBlockade, Boolean> maps = new HashMap<WrappedBlockade, Boolean>();
		for (Blockade next : blockadelist) {
			WrappedBlockade wp = new WrappedBlockade(next);
			blockades.add(wp);
			maps.put(wp, false);
		}

		// 枚举所有edge，找出一面
		ArrayList<Edge> sideOne = new ArrayList<Edge>();
		ArrayList<Edge> sideTwo = new ArrayList<Edge>();
		ArrayList<Edge> edges = new ArrayList<Edge>();
		for (Edge edge : wroad.getEdges()) {
			// Zero-length edges touch the walk at a single point and would match without moving
			// it, so they are dropped.
			if (edge.getStart().equals(edge.getEnd())) {
				continue;
			} else {
				edges.add(edge);
			}
		}
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = edges.get(i);
			// The from and to edges belong to neither side. The i-- after removal keeps the scan
			// from skipping the element that shifts into slot i.
			if ((edge.getStart().equals(from.getStart()) && edge.getEnd().equals(from.getEnd()))
					|| (edge.getStart().equals(to.getStart()) && edge.getEnd().equals(to.getEnd()))) {
				edges.remove(edge);
				i--;
			}
		}
		// Walks the outline from from's start point. Each pass takes the first remaining edge
		// touching the current point and moves to that edge's other end, stopping at either
		// endpoint of to. Taken edges are removed, so side two cannot reuse them.
		Point2D point = from.getStart();
		int flag = 0;
		while (!(point.equals(to.getStart()) || point.equals(to.getEnd()))) {
			for (int i = 0; i < edges.size(); i++) {
				Edge edge = edges.get(i);
				if (point.equals(edge.getStart()) || point.equals(edge.getEnd())) {
					sideOne.add(edge);
					edges.remove(edge);
					if (point.equals(edge.getStart())) {
						point = edge.getEnd();
					} else {
						point = edge.getStart();
					}
					break;
				}
			}
			// flag counts passes, so a value above 40 afterwards means at least 41 passes ran.
			// This happens when the walk stalls because no remaining edge touches the current
			// point.
			if (flag++ > 40) {
				break;
			}
		}
		if (flag > 40) {
			// After a failed walk the road is rejected only if both to and from are cut off from
			// the road's centre point. Otherwise checking goes on with the edges gathered so far.
			boolean res1 = isPoint2EdgeBlocked(wroad, new Point(wroad.getX(), wroad.getY()), to, agentSize);
			boolean res2 = isPoint2EdgeBlocked(wroad, new Point(wroad.getX(), wroad.getY()), from, agentSize);
			if (res1 && res2) {
				return false;
			}
		}
		// 找另一面
		point = from.getEnd();
		flag = 0;
		while (!(point.equals(to.getStart()) || point.equals(to.getEnd()))) {
			for (int i = 0; i < edges.size(); i++) {
				Edge edge = edges.get(i);
				if (point.equals(edge.getStart()) || point.equals(edge.getEnd())) {
					sideTwo.add(edge);
					edges.remove(edge);
					if (point.equals(edge.getStart())) {
						point = edge.getEnd();
					} else {
						point = edge.getStart();
					}
					break;
				}
			}
			if (flag++ > 20) {
				break;
			}
		}
		if (flag > 20) {
			boolean res1 = isPoint2EdgeBlocked(wroad, new Point(wroad.getX(), wroad.getY()), to, agentSize);
			boolean res2 = isPoint2EdgeBlocked(wroad, new Point(wroad.getX(), wroad.getY()), from, agentSize);
			if (res1 && res2) {
				return false;
			}
		}
		// 假设为true
		boolean passSideOne = true;
		// 看点到点之间的距离
		if (sideOne.size() == 0) {
			for (int i = 0; i < blockades.size(); i++) {
				WrappedBlockade b = blockades.get(i);
				if (b.getShortestDistanceToPoint(from.getStart()) < 2 * agentSize) {
					passSideOne = false;
					maps.put(b, true);
				}
			}
		}
		// For each side edge, the first blockade whose shortest connecting segment is under 2 *
		// agentSize closes the side and is marked. The inner break means later blockades near the
		// same edge stay unmarked.
		for (Edge sideEdge : sideOne) {
			for (int i = 0; i < blockades.size(); i++) {
				WrappedBlockade b = blockades.get(i);
				Line2D segment = b.getShortestSegmetToEdge(sideEdge);
				if (segment != null) {
					double distance = GeometryTools2D.getDistance(segment.getOrigin(), segment.getEndPoint());
					if (distance < 2 * agentSize) {
						passSideOne = false;
						maps.put(b, true);
						break;
					}
				}
			}
		}

		// One open side means the agent can skirt the blockades along that boundary.
		if (passSideOne) {
			return true;
		}
		boolean passSideTwo = true;
		// 看点到点之间的距离
		if (sideTwo.size() == 0) {
			for (int i = 0; i < blockades.size(); i++) {
				WrappedBlockade b = blockades.get(i);
				if (b.getShortestDistanceToPoint(from.getEnd()) < 2 * agentSize) {
					passSideTwo = false;
					// A blockade that closes side two after already closing side one is taken to
					// span the road, so the answer is false at once.
					if (maps.get(b)) {
						return false;
					}
				}
			}
		}

		for (Edge sideEdge : sideTwo) {
			for (int i = 0; i < blockades.size(); i++) {
				WrappedBlockade b = blockades.get(i);
				Line2D segment = b.getShortestSegmetToEdge(sideEdge);
				if (segment != null) {
					double distance = GeometryTools2D.getDistance(segment.getOrigin(), segment.getEndPoint());
					if (distance < 2 * agentSize) {
						passSideTwo = false;
						if (maps.get(b)) {
							return false;
						}
					}
				}
			}

		}
		if (passSideTwo) {
			return true;
		}
		// Both sides are closed by different blockades. If none of them blocks the straight path
		// from the midpoint of from to to, the road is passable.
		boolean isBlockaded = false;
		for (Blockade next : blockadelist) {
			if (BlockJudger.blockP2E(next,
					new Point((from.getStartX() + from.getEndX()) / 2, (from.getStartY() + from.getEndY()) / 2), to,
					agentSize)) {
				isBlockaded = true;
			}
		}
		if (!isBlockaded) {
			return true;
		}

		// With one blockade there is no gap between blockades to try, so the road counts as
		// blocked.
		if (blockades.size() < 2) {
			return false;
		}

		// Checks every pair of blockades for a gap of at least 2 * agentSize, and any narrower gap
		// returns false. The last blockade is compared with each earlier one and then dropped, so
		// n blockades give n(n-1)/2 pair checks.
		while (blockades.size() > 1) {
			WrappedBlockade b1 = blockades.get(blockades.size() - 1);
			for (int i = blockades.size() - 2; i >= 0; i--) {
				WrappedBlockade b2 = blockades.get(i);
				List<Point2D> pointsOfB = b1.getPoints();
				List<Point2D> pointsOfCB = b2.getPoints();
				Point2D origin = null;
				Point2D end = null;
				// Brute-force nearest vertex pair: origin on b1 and end on b2.
				double shortestDistance = Double.MAX_VALUE;
				for (Point2D p1 : pointsOfB) {
					for (Point2D p2 : pointsOfCB) {
						double distance = GeometryTools2D.getDistance(p1, p2);
						if (distance < shortestDistance) {
							shortestDistance = distance;
							origin = p1;
							end = p2;
						}
					}
				}
				if (shortestDistance < 2 * agentSize) {
					return false;
				}
				// A vertex-to-vertex distance can overstate the gap when a side runs closer. So
				// sides of b1 meeting origin are measured against end, and sides of b2 meeting end
				// against origin.
				for (Line2D line : b1.getLines()) {
					Point2D p1 = line.getOrigin();
					Point2D p2 = line.getEndPoint();
					if ((p1.getX() == origin.getX() && p1.getY() == origin.getY())
							|| (p2.getX() == origin.getX() && p2.getY() == origin.getY())) {
						Point2D p = GeoUtils.getClosestPointOnSegment(line, end);
						if (p == null) {
							continue;
						}
						double distance = GeometryTools2D.getDistance(end, p);
						if (distance < 2 * agentSize) {
							return false;
						}
					}
				}
				for (Line2D line : b2.getLines()) {
					Point2D p1 = line.getOrigin();
					Point2D p2 = line.getEndPoint();
					if ((p1.getX() == end.getX() && p1.getY() == end.getY())
							|| (p2.getX() == end.getX() && p2.getY() == end.getY())) {
						Point2D p = GeoUtils.getClosestPointOnSegment(line, origin);
						if (p == null) {
							continue;
						}
						double distance = GeometryTools2D.getDistance(origin, p);
						if (distance < 2 * agentSize) {
							return false;
						}
					}
				}
			}
			blockades.remove(b1);
		}

		// Every pair leaves enough room, so the agent is taken to pass between them.
		return true;
	}

	/**
	 * Wraps a Road in a WrappedRoad and delegates to isPassableP2E_EPT. Areas that are not roads,
	 * or that lack blockade data, count as passable.
	 */
	@Deprecated
	public static boolean isPassableP2E_EP(Area from, Point he, Edge to, StandardWorldModel world, int agentSize) {
		if (from.isBlockadesDefined() && from instanceof Road) {
			Road r = (Road) from;
			WrappedRoad wroad = new WrappedRoad(r, world);
			return AccJudger.isPassableP2E_EPT(wroad, he, to, agentSize);
		}
		return true;
	}

	/**
	 * Returns false if he lies inside a blockade and true if no blockade blocks the straight path.
	 * Otherwise it tries two-leg detours through the first blocking blockade's extended vertices.
	 */
	public static boolean isPassableP2E_EPT(WrappedRoad wroad, Point he, Edge to, int agentSize) {
		if (wroad.isBlockadesDefined()) {
			List<EntityID> bIds = wroad.getBlockades();
			if (bIds.size() == 0)
				return true;

			// Only the first blockade found blocking he-to-to supplies detour points. The scan
			// stops there, so blockades after it are not tested for containing he.
			List<Point2D> extendPoints = null;
			List<Blockade> blockades = wroad.getBlockEntities();
			for (Blockade b : blockades) {
				if (b.isApexesDefined() && GeoUtils.inPolygon(b.getApexes(), he.x(), he.y())) {
					return false;
				}
				if (BlockJudger.blockP2E(b, he, to, agentSize)) {
					extendPoints = getExtendPoints(b, EXTEND_DISTANCE);
					break;
				}
			}
			if (extendPoints != null && extendPoints.size() > 0) {
				int startX = he.x();
				int startY = he.y();
				// Both detour legs aim at the midpoint of to, computed with integer division.
				int thirdX = (to.getStartX() + to.getEndX()) / 2;
				int thirdY = (to.getStartY() + to.getEndY()) / 2;
				for (Point2D epoint : extendPoints) {
					// A detour point outside the road polygon is unusable.
					if (!(GeoUtils.inPolygon(wroad.getApexList(), (int) epoint.getX(), (int) epoint.getY()))) {
						continue;
					}

					boolean startToSecond = true;
					boolean secondToThird = true;
					// A blockade holding the detour point rules out both legs. A blockade crossing
					// either leg ends the scan for that point, so the point is rejected.
					for (Blockade b : blockades) {
						if (b.isApexesDefined()
								&& GeoUtils.inPolygon(b.getApexes(), (int) epoint.getX(), (int) epoint.getY())) {
							startToSecond = false;
							secondToThird = false;
							break;
						}
						if (isOnSegment(b, (int) epoint.getX(), (int) epoint.getY(), startX, startY)) {
							startToSecond = false;
							break;
						}
						if (isOnSegment(b, (int) epoint.getX(), (int) epoint.getY(), thirdX, thirdY)) {
							secondToThird = false;
							break;
						}
					}

					if (startToSecond && secondToThird) {
						return true;
					}
				}
			} else {
				// No blockade blocks the direct path.
				return true;
			}
			// Every detour point failed, or the blocker yielded none inside the road.
			return false;
		}
		return true;
	}

	/**
	 * True when he is inside a blockade or any blockade blocks the straight path to to. Missing
	 * blockade data or an empty blockade list means not blocked.
	 */
	public static boolean isPoint2EdgeBlocked(WrappedRoad wroad, Point he, Edge to, int agent_size) {
		if (wroad.isBlockadesDefined()) {
			List<EntityID> bIds = wroad.getBlockades();
			if (bIds.size() == 0)
				return false;

			List<Blockade> blockades = wroad.getBlockEntities();
			for (Blockade b : blockades) {
				if (b.isApexesDefined() && GeoUtils.inPolygon(b.getApexes(), he.x(), he.y())) {
					return true;
				}
				if (BlockJudger.blockP2E(b, he, to, agent_size)) {
					return true;
				}
			}
			return false;
		}
		return false;

	}

	/**
	 * 判断线段(x1,y1)-(x2,y2)是否与blockade的某条边相交
	 * 
	 * @return 判断结果
	 */
	public static boolean isOnSegment(Blockade b, int x1, int y1, int x2, int y2) {
		Segment s1 = new Segment(x1, y1, x2, y2);
		// A blockade without apexes has no sides to cross.
		if (!b.isApexesDefined()) {
			return false;
		}
		List<Segment> ss = Converter.generateSegments(b.getApexes());
		for (Segment s : ss) {
			if (GeoUtils.isSegmentIntersect(s1, s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 在blocade的凸点基础上的扩展点
	 */
	private static List<Point2D> getExtendPoints(Blockade blocade, int expDistance) {
		List<Point2D> ret = new ArrayList<Point2D>();
		int x = blocade.getX();
		int y = blocade.getY();
		WrappedBlockade wb = new WrappedBlockade(blocade);
		List<Point2D> points = wb.getPoints();
		// Pushes each vertex outward along the ray from the blockade's centre point by
		// expDistance. For example, centre (0,0) and vertex (300,400) give direction (0.6,0.8),
		// and with 1000 the point (900,1200).
		for (Point2D point : points) {
			double divx = (double) point.getX() - x;
			double divy = (double) point.getY() - y;
			boolean isXnearlyZero = GeometryTools2D.nearlyZero(divx);
			boolean isYnearlyZero = GeometryTools2D.nearlyZero(divy);
			// A vertex at the centre has no direction and is skipped. A vertex level with the
			// centre gets expDistance added to x and one straight above or below gets it added to
			// y, whichever side it lies on.
			if (isXnearlyZero && isYnearlyZero) {
				continue;
			} else if (isXnearlyZero) {
				ret.add(new Point2D(point.getX(), point.getY() + expDistance));
				continue;
			} else if (isYnearlyZero) {
				ret.add(new Point2D(point.getX() + expDistance, point.getY()));
				continue;
			} else {
				double incX = divx / Math.sqrt(divx * divx + divy * divy) * expDistance;
				double incY = divy / Math.sqrt(divx * divx + divy * divy) * expDistance;
				ret.add(new Point2D(point.getX() + incX, point.getY() + incY));
			}
		}
		return ret;
	}

}
