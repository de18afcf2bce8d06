/*
 * Chooses which blockade a clearing agent should target next and judges whether an agent can get
 * across a road, reading the world model, the road cache, the roads seen in the current changeset
 * and a traffic step simulator. The isPassable overloads use either a VGraph visibility test over
 * polygons or an AccJudger test, depending on PassableJudgeType. Most getBlockade* selectors scan
 * candidate blockades, measure the agent's distance to the point Polygon.getNearestEdgeOfPolygon
 * returns, keep the smallest, and return it only if that distance is below the configured
 * clear/repair distance. getBlockadeOnPath runs the simulator along the path first, and its result
 * steers where partial cleaning looks. The only static state is the logger.
 */
package ant.utils.blockade;

import ant.AgentContext;
import ant.ConfigKey;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.RoadInfoCacheComponent;
import ant.component.universal.TrafficStepSimComponent;
import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Point;
import ant.utils.geo.Polygon;
import ant.utils.geo.acc.VGraph;
import ant.utils.traffic.TrafficMove;
import ant.utils.traffic.TrafficStepSimulator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.GeometryTools2D;
import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Holder of static helpers only; every method reads its state through its arguments, so no
 * instance is created.
 */
public class RoadUtils {
	private static Log log = LogFactory.getLog(RoadUtils.class);

	/**
	 * Straight-line displacement, in map units, that the deprecated isPassable accepts as progress
	 * when the simulated move stops short of the neighbour.
	 */
	private static final int SIM_MOVE_ACCEPT_LEN = 1500;
	/**
	 * Radius handed to AccJudger.isPassableP2E_EP and BlockJudger.blockArea when they test an area
	 * for an agent-sized gap.
	 */
	public static final int RESCUE_AGENT_RADIUS = 500;

	/**
	 * Areas with no WrappedRoad in the cache are logged and reported passable. In VGraph mode the
	 * area outline is the boundary and each cached blockade entity is an obstacle polygon, and
	 * both edges become segments for VGraph.isAccessible. Otherwise AccJudger.isPassableE2E
	 * decides. Both branches pass the same width, 500.
	 */
	public static boolean isPassable(RoadInfoCacheComponent ricc, Edge from,
			Area through, Edge to, PassableJudgeType type) {
		WrappedRoad wroad = ricc.getWrappedRoad(through.getID());
		if (wroad == null) {
			log.error("Area is not a Road!");
			return true;
		}

		if (type.equals(PassableJudgeType.VGraph)) {
			Polygon boundary = new Polygon(through.getApexList());
			List<Polygon> blockades = new ArrayList<Polygon>();
			// Obstacles are gathered only when the area's blockade list is defined; otherwise the
			// test runs against the bare outline.
			if (through.isBlockadesDefined()) {
				for (Blockade blockade : wroad.getBlockEntities()) {
					blockades.add(new Polygon(blockade.getApexes()));
				}
			}
			return VGraph.isAccessible(
					Converter.generateSegment(from),
					Converter.generateSegment(to), blockades, boundary, 500);
		} else {
			return AccJudger.isPassableE2E(from, wroad, to, 500);
		}
	}

	/**
	 * Same two modes as the edge-to-edge form, but the start is a free point. In VGraph mode the
	 * goal is the integer midpoint of toEdge: an edge from (0,0) to (1001,3) gives (500,1),
	 * because the division truncates.
	 */
	public static boolean isPassable(RoadInfoCacheComponent ricc,
			Area area, Point fromPoint, Edge toEdge, PassableJudgeType type) {
		WrappedRoad wroad = ricc.getWrappedRoad(area.getID());
		if (wroad == null) {
			log.error("Area is not a Road!");
			return true;
		}

		if (type.equals(PassableJudgeType.VGraph)) {
			Polygon boundary = new Polygon(area.getApexList());
			List<Polygon> blockades = new ArrayList<Polygon>();
			if (area.isBlockadesDefined()) {
				for (Blockade blockade : wroad.getBlockEntities()) {
					blockades.add(new Polygon(blockade.getApexes()));
				}
			}
			return VGraph.isAccessible(
					fromPoint,
					new Point(
							(toEdge.getStartX() + toEdge.getEndX()) / 2,
							(toEdge.getStartY() + toEdge.getEndY()) / 2),
					blockades, boundary, 500);
		} else {
			return AccJudger.isPassableP2E_EPT(wroad, fromPoint,
					toEdge, 500);
		}
	}

	// 判断在area内，from位置能否直接到达toNeighbour
	@Deprecated
	public static boolean isPassable(AgentContext context, Area area,
			Point from, EntityID toNeighbour) {
		// No shared edge with the neighbour means no direct crossing, so the answer is false
		// before any geometry runs.
		Edge to = area.getEdgeTo(toNeighbour);
		if (to == null)
			return false;

		// Shape Judger
		if (AccJudger.isPassableP2E_EP(area, from, to, context.getWorld(),
				RESCUE_AGENT_RADIUS)) {
			// TODO 为什么之前不知道还要判断一下别的闭塞？？？？？？？？？？？
			TrafficStepSimComponent sim = (TrafficStepSimComponent) context
					.getAntComponentKit().getAntComponent(
							TrafficStepSimComponent.class);
			// A one-entry path makes the simulator attempt only the single step into the
			// neighbour.
			List<EntityID> path = new ArrayList<EntityID>();
			path.add(toNeighbour);
			TrafficMove move = new TrafficMove(path, from.getX(),
					from.getY());
			sim.simulate(move);
			TrafficStepSimulator.TrafficSimRes result = sim.getResult();

			// A missing simulation result counts as not passable.
			if (result != null) {
				if (result.getLocation().equals(toNeighbour)) {
					return true;
				} else {
					double x = result.getX(), y = result.getY();
					// A partial move still counts if it went more than 1500 units. From (0,0),
					// stopping at (900,1200) is exactly 1500, so it is rejected.
					if (Math.hypot((x - from.getX()), (y - from.getY())) > SIM_MOVE_ACCEPT_LEN)
						return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 获取最近的bloadde
	 */
	public static EntityID getNearestBlockadeInArea(StandardWorldModel world,
			int x, int y, Area area) {
		// Considers only Road areas with a defined blockade list; any other area yields null. No
		// distance limit applies, and because the comparison is strict, ties keep the blockade
		// found first. Distances are truncated to int.
		EntityID res = null;
		int dis = Integer.MAX_VALUE;
		if (area instanceof Road && area.isBlockadesDefined()) {
			List<EntityID> blockades = area.getBlockades();
			for (int i = 0; i < blockades.size(); i++) {
				Point p = Polygon.getNearestEdgeOfPolygon(x, y,
						((Blockade) world.getEntity(blockades.get(i)))
								.getApexes());
				int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
				if (dis > tmp) {
					dis = tmp;
					res = blockades.get(i);
				}
			}
		}
		return res;
	}

	/**
	 * Maps each road in sight to its cached WrappedRoad; the HashSet drops repeats by WrappedRoad
	 * equality.
	 */
	private static Set<WrappedRoad> getWRoadsInSight(AgentContext context) {
		ChangeSetDetailComponent csdc = context.getAntComponentKit()
				.getChangeSetDetailComponent();
		RoadInfoCacheComponent rcc = context.getAntComponentKit()
				.getRoadInfoCacheComponent();
		Set<WrappedRoad> roadsInSight = new HashSet<WrappedRoad>();
		for (StandardEntity se : csdc.getEntitiesInSight(StandardEntityURN.ROAD)) {
			WrappedRoad temp = rcc.getWrappedRoad(se.getID());
			roadsInSight.add(temp);
		}
		return roadsInSight;
	}

	/**
	 * Used for fast membership tests while path entries are scanned in the partial-clean
	 * selectors.
	 */
	public static Set<EntityID> getRoadIDsInSight(AgentContext context) {
		ChangeSetDetailComponent csdc = context.getAntComponentKit()
				.getChangeSetDetailComponent();
		Set<EntityID> roadsInSight = new HashSet<EntityID>();
		for (StandardEntity se : csdc.getEntitiesInSight(StandardEntityURN.ROAD)) {
			roadsInSight.add(se.getID());
		}
		return roadsInSight;
	}

	private static List<StandardEntity> getRoadsInSight(AgentContext context) {
		ChangeSetDetailComponent csdc = context.getAntComponentKit()
				.getChangeSetDetailComponent();
		return csdc.getEntitiesInSight(StandardEntityURN.ROAD);
	}

	// 获取视线内的一个blockade，用于清理或修路
	public static EntityID getBlockadeInSight(AgentContext context) {
		// Two stages. The nearest blockade on the agent's own road wins if it is within maxdist.
		// Otherwise the distance is reset and every road in sight is scanned. Example with maxdist
		// 2000: nearest on the own road at 2500 fails stage one, then a blockade on a neighbouring
		// road at 1800 is returned.
		int maxdist = ConfigKey.getClearRepairDistance(context.getConfig());
		Area here = (Area) context.getWorld().getEntity(
				context.getHuman().getPosition());
		List<StandardEntity> roadsInSight = getRoadsInSight(context);
		EntityID res = null;
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		int dis = Integer.MAX_VALUE;
		if (here instanceof Road && here.isBlockadesDefined()) {
			List<EntityID> blockades = here.getBlockades();
			for (int i = 0; i < blockades.size(); i++) {
				Point p = Polygon.getNearestEdgeOfPolygon(
						x,
						y,
						((Blockade) context.getWorld().getEntity(
								blockades.get(i))).getApexes());
				int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
				if (dis > tmp) {
					dis = tmp;
					res = blockades.get(i);
				}
			}
		}
		// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
		if (dis < maxdist)
			return res;

		// 获取周围blockades
		dis = Integer.MAX_VALUE;
		// Roads in sight can include the agent's own road, so its blockades are measured again
		// here on equal terms with the others.
		for (StandardEntity se : roadsInSight) {
			Area neighbour = (Area) se;
			if (neighbour.isBlockadesDefined()) {
				List<EntityID> ids = neighbour.getBlockades();
				for (EntityID bid : ids) {
					Blockade bb = (Blockade) context.getWorld()
							.getEntity(bid);
					Point p = Polygon.getNearestEdgeOfPolygon(x, y,
							bb.getApexes());
					int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
					if (dis > tmp) {
						dis = tmp;
						res = bb.getID();
					}
				}
			}
		}
		// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
		if (dis < maxdist)
			return res;
		return null;
	}

	/**
	 * Partial keeps only blockades that BlockJudger.blockArea flags at the agent radius. Most logs
	 * an error and returns null. Any other type takes the nearest blockade on the current Road.
	 * Each mode returns a result only when its distance is below maxdist.
	 */
	public static EntityID getBlockadeInArea(AgentContext context,
			CleanType ctype) {
		int maxdist = ConfigKey.getClearRepairDistance(context.getConfig());
		Area here = (Area) context.getWorld().getEntity(
				context.getHuman().getPosition());
		EntityID ret = null;
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		if (ctype.equals(CleanType.Partial)) {
			int dis = Integer.MAX_VALUE;
			if (here.isBlockadesDefined()) {
				// The ID list is copied before the loop reads it by index.
				List<EntityID> blockades = new ArrayList<EntityID>();
				for (EntityID id : here.getBlockades())
					blockades.add(id);
				for (int i = 0; i < blockades.size(); i++) {
					Blockade blockade = (Blockade) context.getWorld().getEntity(
							blockades.get(i));
					if (BlockJudger.blockArea(here, blockade,
							RESCUE_AGENT_RADIUS)) {
						Point p = Polygon.getNearestEdgeOfPolygon(x, y,
								blockade.getApexes());
						int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
						if (dis > tmp) {
							dis = tmp;
							ret = blockades.get(i);
						}
					}
				}
				// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
				if (dis < maxdist)
					return ret;
			}
			// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
			if (dis < maxdist)
				return ret;
			return null;
		} else if (ctype.equals(CleanType.Most)) {
			log.error("TODO getBlockadeInArea CleanType.Most");
			return null;
		} else {
			int dis = Integer.MAX_VALUE;
			if (here instanceof Road && here.isBlockadesDefined()) {
				List<EntityID> blockades = new ArrayList<EntityID>();
				for (EntityID id : here.getBlockades())
					blockades.add(id);

				for (int i = 0; i < blockades.size(); i++) {
					Point p = Polygon.getNearestEdgeOfPolygon(
							x,
							y,
							((Blockade) context.getWorld().getEntity(
									blockades.get(i))).getApexes());
					int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
					if (dis > tmp) {
						dis = tmp;
						ret = blockades.get(i);
					}
				}
				if (dis < maxdist)
					return ret;
				return null;
			}
			return null;
		}
	}

	/**
	 * 获取路上障碍
	 */
	public static EntityID getBlockadeOnPath(AgentContext context,
			CleanType ctype, List<EntityID> path) {
		// Before timestamp 6 the simulator is skipped and the plain in-sight search is used.
		if (context.getTimestamp() < 6)
			return getBlockadeInSight(context);
		TrafficStepSimComponent tssc = (TrafficStepSimComponent) context
				.getAntComponentKit().getAntComponent(
						TrafficStepSimComponent.class);
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		TrafficMove move = new TrafficMove(path, x, y);
		long _time_st = System.currentTimeMillis();
		// getResult is read only after simulate has run for this move, so the result reflects the
		// current path and position.
		tssc.simulate(move);
		long _time_ed = System.currentTimeMillis();
		// Simulation calls slower than 75 ms are logged with their duration.
		if (_time_ed - _time_st > 75)
			log.info("RoadUtils.getBlockadeOnPath Simulate cost: "
					+ (_time_ed - _time_st) + " milliseconds");
		TrafficStepSimulator.TrafficSimRes res = tssc.getResult();

		// Partial mode decides from the simulation whether the agent can advance. It then searches
		// the path roads in sight, and only if the agent is stuck and nothing was found does it
		// fall back to the nearest blockade by combined score.
		if (ctype.equals(CleanType.Partial)) {
			boolean canMove = canMove(res, context.getHuman(), path);
			EntityID ret = getBlockadeOnPathPartialInSight(context, res, path,
					canMove);
			if (!canMove && ret == null)
				ret = getBlockadeInRoadNearest(context, path);
			return ret;
		}
		else if (ctype.equals(CleanType.Medium)) {
			// Medium mode enables the extra check between the agent and the centre of the first
			// path area.
			return getBlockadeOnPathPartial(context, path, true);
		} else if (ctype.equals(CleanType.Most)) {
			return null;
		} else {
			EntityID ret = getBlockadeInSight(context);
			return ret;
		}
	}

	/**
	 * If the simulated stop lies in another area, that area must be on the path and the squared
	 * displacement must exceed 250000, that is, more than 500 units. If the agent stays in its own
	 * area, it needs more than 5000 units (25000000 squared). Example: moving 3000 units within
	 * the same area gives 9000000, so the result is false.
	 */
	private static boolean canMove(TrafficStepSimulator.TrafficSimRes res, Human human,
			List<EntityID> path) {
		int x = human.getX(), y = human.getY();

		// 至少可以往前移动到下一个地点的中心
		if (!res.getLocation().equals(human.getPosition())) {
			if (path.contains(res.getLocation())
					&& GeoUtils.distSquareL(new Point(x, y), new Point(
							(int) res.getX(), (int) res.getY())) > 250000)
				return true;
		} else {
			if (GeoUtils.distSquareL(new Point(x, y), new Point(
					(int) res.getX(), (int) res.getY())) > 25000000)
				return true;
		}

		return false;
	}

	/**
	 * Staged search that returns the first stage finding a blockade within maxdist. Stage one
	 * looks at own-area blockades between the agent and the edge to path[0]; stage two at
	 * blockades on the agent-to-centre line of path[0]; stage three at any own-area blockade when
	 * that edge looks impassable; stage four walks the whole path. Reads path.get(0), so the path
	 * must be non-empty.
	 */
	private static EntityID getBlockadeOnPathPartial(AgentContext context,
			List<EntityID> path, boolean chere2center) {
		int maxdist = ConfigKey.getClearRepairDistance(context.getConfig());
		Area here = (Area) context.getWorld().getEntity(
				context.getHuman().getPosition());
		EntityID ret = null;
		StandardWorldModel world = context.getWorld();
		RoadInfoCacheComponent ricc = context.getAntComponentKit()
				.getRoadInfoCacheComponent();
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		int dis = Integer.MAX_VALUE;
		List<EntityID> blockades = new ArrayList<EntityID>();
		if (here.isBlockadesDefined()) {
			for (EntityID id : here.getBlockades())
				blockades.add(id);
		}
		for (int i = 0; i < blockades.size(); i++) {
			Blockade blockade = (Blockade) world.getEntity(blockades.get(i));
			if (BlockJudger.blockAreaP2E(here, blockade, new Point(x, y),
					here.getEdgeTo(path.get(0)), 625)) {
				Point p = Polygon.getNearestEdgeOfPolygon(x, y,
						blockade.getApexes());
				int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
				if (dis > tmp) {
					dis = tmp;
					ret = blockades.get(i);
				}
			}
		}
		// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
		if (dis < maxdist)
			return ret;

		// dis is not reset between the first stages. A later stage replaces the candidate only if
		// it is closer than anything already seen, which has already failed the maxdist test.
		if (chere2center) {
			Area area = (Area) world.getEntity(path.get(0));
			List<EntityID> nbs = new ArrayList<EntityID>();
			if (area.isBlockadesDefined()) {
				for (EntityID id : area.getBlockades())
					nbs.add(id);
			}
			for (int i = 0; i < nbs.size(); i++) {
				Blockade blockade = (Blockade) world.getEntity(nbs.get(i));
				if (BlockJudger.isOnP2PSegment(blockade, x, y, area.getX(),
						area.getY())) {
					Point p = Polygon.getNearestEdgeOfPolygon(x, y,
							blockade.getApexes());
					int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
					if (dis > tmp) {
						dis = tmp;
						ret = nbs.get(i);
					}
				}
			}
			// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
			if (dis < maxdist)
				return ret;
		}

		// 周围blockade
		if (ret == null
				&& !AccJudger.isPassableP2E_EP(here, new Point(x, y),
						here.getEdgeTo(path.get(0)), world,
						625)) {
			for (EntityID next : blockades) {
				Blockade blockade = (Blockade) world.getEntity(next);
				Point p = Polygon.getNearestEdgeOfPolygon(x, y,
						blockade.getApexes());
				int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
				if (dis > tmp) {
					dis = tmp;
					ret = next;
				}
			}
			// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
			if (dis < maxdist)
				return ret;
		}

		// Reset so the path walk is not compared against earlier distances. ret keeps its old
		// value, but if the walk adds nothing, dis stays at MAX_VALUE and null is returned.
		dis = Integer.MAX_VALUE;
		for (int i = 0; i < path.size(); i++) {
			Area area = (Area) world.getEntity(path.get(i));
			// edge上和路上有blockade
			if (area.isBlockadesDefined()) {
				EntityID fromArea, toArea;
				// The entry side of each path area is its predecessor, or the agent's own area for
				// the first entry. toArea is null only for the last entry.
				if (i == 0)
					fromArea = here.getID();
				else
					fromArea = path.get(i - 1);
				if (i < path.size() - 1)
					toArea = path.get(i + 1);
				else
					toArea = null;

				List<EntityID> ids = area.getBlockades();
				if (ids.size() <= 0)
					continue;

				// 在edge上有障碍的父类
				if (toArea != null) {
					boolean isEveryoneNoblocked = true;
					// TODO 这里应该参考是否需要加入救援者半径
					for (EntityID next : ids) {
						Blockade blockade = (Blockade) world.getEntity(next);

						if (BlockJudger.blockAreaE2E(area, blockade,
								area.getEdgeTo(fromArea),
								area.getEdgeTo(toArea), 625)) {
							Point p = Polygon.getNearestEdgeOfPolygon(x, y,
									blockade.getApexes());
							int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
							if (dis > tmp) {
								dis = tmp;
								ret = next;
							}
							isEveryoneNoblocked = false;
						}
					}
					// Only the first two path areas get this whole-road check. If no single
					// blockade was flagged but AccJudger still finds no way between the edges, the
					// first blockade in the list becomes the candidate.
					if (isEveryoneNoblocked && i < 2) {
						boolean isPassable = true;
						WrappedRoad wroad = ricc.getWrappedRoad(area.getID());
						// Without a cached WrappedRoad, isPassable stays true and no candidate is
						// added.
						if (wroad != null)
							isPassable = AccJudger.isPassableE2E(
									area.getEdgeTo(fromArea), wroad,
									area.getEdgeTo(toArea), 625);
						if (!isPassable) {
							Blockade blockade = (Blockade) world
									.getEntity(ids.get(0));
							Point p = Polygon.getNearestEdgeOfPolygon(x, y,
									blockade.getApexes());
							int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
							if (dis > tmp) {
								dis = tmp;
								ret = ids.get(0);
							}
						}
					}
				} else {
					// 离他最近的被堵路障	
					for (EntityID next : ids) {
						Blockade blockade = (Blockade) world.getEntity(next);
						if (!BlockJudger.blockArea(area,
								blockade,
								RESCUE_AGENT_RADIUS)) {
							continue;
						}

						Point p = Polygon.getNearestEdgeOfPolygon(x, y,
								blockade.getApexes());
						int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
						if (dis > tmp) {
							dis = tmp;
							ret = next;
						}
					}
				}
			}
		}
		// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
		if (dis < maxdist)
			return ret;
		return null;
	}

	/**
	 * Same per-area rules as the path walk above, but limited to the first five path entries and
	 * to roads currently in sight. When the agent cannot move, the search first looks near the
	 * simulated stop point.
	 */
	private static EntityID getBlockadeOnPathPartialInSight(AgentContext context,
			TrafficStepSimulator.TrafficSimRes res, List<EntityID> path, boolean canMove) {
		int maxdist = ConfigKey.getClearRepairDistance(context.getConfig());
		Area here = (Area) context.getWorld().getEntity(
				context.getHuman().getPosition());
		EntityID ret = null;
		StandardWorldModel world = context.getWorld();
		RoadInfoCacheComponent ricc = context.getAntComponentKit()
				.getRoadInfoCacheComponent();
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		Set<EntityID> roadIDsInSight = getRoadIDsInSight(context);

		if (!canMove) {
			ret = getBlockadeInRoadNearSimuResInSight(world, ricc, res,
					here.getID(), x, y, path, roadIDsInSight, maxdist);
			if (ret != null)
				return ret;
		}

		int dis = Integer.MAX_VALUE;
		for (int i = 0; i < path.size() && i < 5; i++) {
			if (!roadIDsInSight.contains(path.get(i)))
				continue;
			Area area = (Area) world.getEntity(path.get(i));
			// edge上和路上有blockade
			if (area.isBlockadesDefined()) {
				EntityID fromArea, toArea;
				if (i == 0)
					fromArea = here.getID();
				else
					fromArea = path.get(i - 1);
				if (i < path.size() - 1)
					toArea = path.get(i + 1);
				else
					toArea = null;

				List<EntityID> ids = area.getBlockades();
				if (ids.size() <= 0)
					continue;

				// 在edge上有障碍的父类
				if (toArea != null) {
					boolean isEveryoneNoblocked = true;
					// TODO 这里应该参考是否需要加入救援者半径
					Edge fromEdge = area.getEdgeTo(fromArea);
					Edge toEdge = area.getEdgeTo(toArea);
					for (EntityID next : ids) {
						Blockade blockade = (Blockade) world.getEntity(next);

						// Only the first path entry uses the edge-to-edge blocking test; later
						// ones use isOnSegment between edge midpoints. For edges with midpoints
						// (0,0) and (4000,0), that is the segment between them.
						if (i == 0) {
							if (!BlockJudger.blockAreaE2E(area, blockade,
									area.getEdgeTo(fromArea),
									area.getEdgeTo(toArea), 625)) {
								continue;
							}
						} else {
							if (!isOnSegment(blockade,
									(fromEdge.getStartX() + fromEdge.getEndX())
											/ 2,
									(fromEdge.getStartY() + fromEdge.getEndY())
											/ 2,
									(toEdge.getStartX() + toEdge.getEndX()) / 2,
									(toEdge.getStartY() + toEdge.getEndY()) / 2)) {
								continue;
							}
						}

						Point p = Polygon.getNearestEdgeOfPolygon(x, y,
								blockade.getApexes());
						int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
						if (dis > tmp) {
							dis = tmp;
							ret = next;
						}
						isEveryoneNoblocked = false;
					}
					if (isEveryoneNoblocked && i < 2) {
						boolean isPassable = true;
						WrappedRoad wroad = ricc.getWrappedRoad(area.getID());
						if (wroad != null)
							isPassable = AccJudger.isPassableE2E(
									area.getEdgeTo(fromArea), wroad,
									area.getEdgeTo(toArea), 625);
						if (!isPassable) {
							Blockade blockade = (Blockade) world
									.getEntity(ids.get(0));
							Point p = Polygon.getNearestEdgeOfPolygon(x, y,
									blockade.getApexes());
							int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
							if (dis > tmp) {
								dis = tmp;
								ret = ids.get(0);
							}
						}
					}
				} else {
					// 离他最近的被堵路障	
					for (EntityID next : ids) {
						Blockade blockade = (Blockade) world.getEntity(next);
						if (!BlockJudger.blockArea(area,
								blockade,
								RESCUE_AGENT_RADIUS)) {
							continue;
						}

						Point p = Polygon.getNearestEdgeOfPolygon(x, y,
								blockade.getApexes());
						int tmp = (int) GeoUtils.dist(x, y, p.x(), p.y());
						if (dis > tmp) {
							dis = tmp;
							ret = next;
						}
					}
				}
			}
		}
		// 在这个road点到某个blockade点的距离小于设定距离的时候，在这个位置清理
		if (dis < maxdist)
			return ret;
		return null;
	}

	/**
	 * Looks at the roads in sight that are either the current position or on the path, and only at
	 * blockades within clearing range. Each blockade is scored by its nearest-point distance to
	 * the agent plus its nearest-point distance to the target point, and the lowest score wins.
	 * Example: 1000 and 1200 give 2200.
	 */
	private static EntityID getBlockadeInRoadNearest(AgentContext context,
			List<EntityID> path) {
		EntityID ret = null;
		int dis = Integer.MAX_VALUE;
		int maxdist = ConfigKey.getClearRepairDistance(context.getConfig());
		EntityID here = context.getHuman().getPosition();
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		Set<WrappedRoad> roadsInSight = getWRoadsInSight(context);
		Area loc = (Area) context.getHuman().getPosition(context.getWorld());
		Edge taredge = loc.getEdgeTo(path.get(0));
		int tarx, tary;
		// Without an edge to path[0] the target collapses onto the agent, so the score becomes
		// twice the agent distance.
		if (taredge == null) {
			tarx = x;
			tary = y;
		} else {
			tarx = (taredge.getStartX() + taredge.getEndX()) / 2;
			tary = (taredge.getStartY() + taredge.getEndY()) / 2;
		}

		// 视线内road
		for (WrappedRoad road : roadsInSight) {
			Road r = (Road) context.getWorld().getEntity(road.getID());
			if (!here.equals(road.getID()) && !path.contains(road.getID()))
				continue;
			// 循环
			for (Blockade blockade : road.getBlockEntities()) {
				if (!isInClearRange(x, y, blockade, maxdist))
					continue;
				Point p1 = Polygon.getNearestEdgeOfPolygon(x, y,
						blockade.getApexes());
				Point p2 = Polygon.getNearestEdgeOfPolygon(tarx, tary,
						blockade.getApexes());
				int tmp = (int) (GeoUtils.dist(x, y, p1.x(), p1.y()) + GeoUtils
						.dist(tarx, tary, p2.x(), p2.y()));
				if (dis > tmp) {
					dis = tmp;
					ret = blockade.getID();
				}
			}
		}
		return ret;
	}

	/**
	 * 获取距离simres最近的障碍
	 */
	private static EntityID getBlockadeInRoadNearSimuResInSight(
			StandardWorldModel world, RoadInfoCacheComponent ricc,
			TrafficStepSimulator.TrafficSimRes res, EntityID here, int x, int y,
			List<EntityID> path, Set<EntityID> roadsInSightIDs, int maxDis) {
		int dis = Integer.MAX_VALUE;
		int resX = (int) res.getX(), resY = (int) res.getY();
		EntityID resPosition = res.getLocation();
		EntityID ret = null;
		// Records the nearest point of the chosen blockade to the stop point, so the final range
		// test measures from the agent to that point.
		int bX = Integer.MAX_VALUE, bY = Integer.MAX_VALUE;

		Area p1 = null, p2 = null;
		Edge edge;

		if (!resPosition.equals(here)) {
			for (int i = 0; i < path.size() && i < 10; i++) {
				EntityID tmp = path.get(i);
				if (!roadsInSightIDs.contains(tmp))
					continue;
				if (tmp.equals(resPosition)) {
					if (i + 1 < path.size()) {
						p1 = (Area) world.getEntity(tmp);
						p2 = (Area) world.getEntity(path.get(i + 1));
						break;
					}
				}
			}
		} else {
			p1 = (Area) world.getEntity(here);
			if (path.size() > 0 && roadsInSightIDs.contains(path.get(0))) {
				p2 = (Area) world.getEntity(path.get(0));
			}
		}

		// Without both areas there is no shared edge to test against.
		if (p1 == null || p2 == null)
			return null;

		edge = p1.getEdgeTo(p2.getID());
		if (p1.isBlockadesDefined()) {
			Point start = new Point(x, y);
			WrappedRoad wroad1 = ricc.getWrappedRoad(p1.getID());
			for (Blockade blockade : wroad1.getBlockEntities()) {
				if (BlockJudger.blockAreaP2E(p1, blockade, start, edge,
						625)) {
					// 最近的障碍物
					Point p = Polygon.getNearestEdgeOfPolygon(resX, resY,
							blockade.getApexes());
					int tmp = (int) GeoUtils.dist(resX, resY, p.x(), p.y());
					if (dis > tmp) {
						dis = tmp;
						bX = p.x();
						bY = p.y();
						ret = blockade.getID();
					}
				}
			}
		}
		// p2 is searched only if p1 gave nothing, starting from p2's own centre toward the same
		// shared edge.
		if (ret == null) {
			if (p2.isBlockadesDefined()) {
				WrappedRoad wroad2 = ricc.getWrappedRoad(p2.getID());
				Point start = new Point(wroad2.getX(), wroad2.getY());
				for (Blockade blockade : wroad2.getBlockEntities()) {
					if (BlockJudger
							.blockAreaP2E(p2, blockade, start, edge, 625)) {
						// 最近的障碍物
						Point p = Polygon.getNearestEdgeOfPolygon(resX, resY,
								blockade.getApexes());
						int tmp = (int) GeoUtils.dist(resX, resY, p.x(), p.y());
						if (dis > tmp) {
							dis = tmp;
							bX = p.x();
							bY = p.y();
							ret = blockade.getID();
						}
					}
				}
			}
		}

		// 处理找到的blockade
		if (ret != null) {
			// 在清理范围内则返回
			dis = (int) GeoUtils.dist(x, y, bX, bY);
			// This check is the only way a non-null result is returned; every other path past it
			// yields null.
			if (dis < maxDis)
				return ret;

			// 在目标点不返回
			if (!resPosition.equals(here))
				return null;

			// 找不到，返回null
			bY = bX = dis = Integer.MAX_VALUE;
			ret = null;
		}
		return null;
	}

	/**
	 * Thin delegate to AccJudger.isOnSegment, kept so callers here use one name.
	 */
	public static boolean isOnSegment(Blockade b, int x1, int y1, int x2, int y2) {
		return AccJudger.isOnSegment(b, x1, y1, x2, y2);
	}

	/**
	 * Builds the closed outline of the apex array (the true flag joins the last vertex back to the
	 * first) and returns true as soon as any side comes strictly within cleanRange of the point.
	 * Example: for a square from (0,0) to (1000,1000), the point (1500,500) and range 600, the
	 * side at x=1000 is 500 away, so the result is true.
	 */
	public static boolean isInClearRange(int pfx, int pfy, Blockade b,
			int cleanRange) {
		Point2D agentLocation = new Point2D(pfx, pfy);
		double bestDistance = Double.MAX_VALUE;
		for (Line2D line : GeometryTools2D.pointsToLines(
				GeometryTools2D.vertexArrayToPoints(b.getApexes()), true)) {
			Point2D closest = GeometryTools2D.getClosestPointOnSegment(line,
					agentLocation);
			double distance = GeometryTools2D.getDistance(agentLocation,
					closest);
			if (distance < cleanRange)
				return true;
			if (bestDistance > distance)
				bestDistance = distance;
		}
		return false;
	}

}
