/*
 * Walks an agent out of a building in which it has stopped making progress. A candidate point just
 * inside a building is chosen near an edge that opens onto a road, and then a point on the road
 * beyond that edge. shouldExecute runs a three-step state machine that chooses pos and pathToPos,
 * and execute only turns them into move commands, so shouldExecute must run first in each cycle.
 * tryBuildlings, buildingIndex, passableEdges, triedEdge and currentTryingEdge carry the search
 * across cycles, and overtaken resets them all. When every candidate building fails in turn, a
 * radio and a voice stuck message name a building.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.JobState;
import ant.component.universal.LineOfSightPerceptionComponent;
import ant.liaison.message.MStuckInBuilding;
import ant.liaison.message.MVoiceAgentStuckInBuilding;
import ant.map.component.StaticCityGraphComponent;
import ant.utils.Pair;
import ant.utils.comparator.EdgeLengthComparator;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

/**
 * 尝试通过移动到建筑物中最有可能可以通过的边所对应的墙的中垂线的点来移动出建筑物。如果移动失败超过一次，就把该建筑物作为stuckBuilding发送消息给指挥部，并尝试把附近的建筑物都作为stuckBuilding直到
 * 通过，如果都没通过，则正常路径规划
 * 
 * @see AbstractStuckJob
 */
public class AdvancedStuckInBuildingJob<E extends Human> extends AbstractStuckJob<E>{
	/**
	 * NotStuck means no escape is under way. MovingToPosInBuilding heads for a point inside a
	 * building that has a line of sight to an edge's midpoint. MovingOut heads past that edge onto
	 * a road, or does a random walk.
	 */
	private static enum StuckStep{
		NotStuck,
		MovingToPosInBuilding,
		MovingOut;
	}
	/** 日志 */
	private static final Log log = LogFactory.getLog(AdvancedStuckInBuildingJob.class);
	/** 进行卡住判断的最小时间间隔 */
	private static final int CHECK_STEP = 2;
	
	/**
	 * Starting perpendicular offsets from an edge, in map coordinate units. Each is halved until
	 * it is at most MIN_DISTANCE: the inside search tries 1500 only (750 stops it), and the road
	 * search tries 20000, 10000, 5000, 2500 and 1250.
	 */
	private static final int DEFAULT_BUILDING_DISTANCE = 1500;
	private static final int DEFAULT_ROAD_DISTANCE = 20000;
	/**
	 * Also the shortest edge length that getPassableEdgesToRoad keeps.
	 */
	private static final int MIN_DISTANCE = 1000;
	
	/**
	 * Manhattan distance at which hasReachPosInBuilding counts pos as reached; for example dx 500
	 * plus dy 300 gives 800, which counts as reached.
	 */
	private static final int REACH_POS_MIN_DISTANCE = 800;
	/** stuck状态 */
	private StuckStep stuckState;

	private StaticCityGraphComponent scg;
	/** 可以去的到Road的Edge */
	private List<Edge> passableEdges;
	/**当前尝试移动的Edge*/
	private Edge currentTryingEdge;
	/** 已经尝试过的edge */
	private Set<Edge> triedEdge;
	/** 尝试的位置 */
	private Point pos;
	/** 到尝试位置的路径 */
	private List<EntityID> pathToPos;

	/** 尝试移动的所有建筑物 */
	private List<Building> tryBuildlings;
	
	/**
	 * Index into tryBuildlings of the building being searched; it is -1 after overtaken, 0 on
	 * activation, and wraps to 0 after the last building.
	 */
	private int buildingIndex;
	
	private LineOfSightPerceptionComponent los;

	/**
	 * stuckState stays null until overtaken first runs, so shouldExecute falls through to its
	 * final warning until then.
	 */
	public AdvancedStuckInBuildingJob (AgentContext context) {
		super(context);
		scg = context.getAntComponentKit().getStaticCityGraphComponent();
		passableEdges = new ArrayList<Edge>();
		triedEdge = new HashSet<Edge>();
		los = (LineOfSightPerceptionComponent) 
					context.getAntComponentKit().getAntComponent(LineOfSightPerceptionComponent.class);
	}

	/**
	 * Clearing triedEdge lets edges that failed in an earlier escape be tried again, and NotStuck
	 * makes the next activation rebuild the building list.
	 */
	@Override
	public void overtaken () {
		super.overtaken();
		passableEdges.clear();
		triedEdge.clear();
		currentTryingEdge = null;
		pos = null;
		pathToPos = null;
		tryBuildlings = null;
		buildingIndex = -1;
		stuckState = StuckStep.NotStuck;
	}

	@Override
	public void overleap () {
		super.overleap();
		overtaken();
	}

	/**
	 * isStuck, every CHECK_STEP time
	 */
	@Override
	public boolean shouldExecute() {
		// Throttle: for example, with ignoreTimestamp 3 the earliest timestamp that passes is 5.
		if (context.getTimestamp() < ignoreTimestamp + CHECK_STEP) {
			return false;
		}
		StandardEntity here = me.getPosition((WorldModel) world);
		if (stuckState == StuckStep.NotStuck) {
			if (here instanceof Building && isStuck(CHECK_STEP)) {
				state = JobState.MovingOutOfStuck;
				// Candidates are the buildings reached through building-to-building neighbours
				// that also border a road; an empty list means no building in that connected group
				// touches a road.
				tryBuildlings = getNeighbourBuildingsWithPassbaleEdgeToRoad((Building) here);
				// should not execute 
				if (tryBuildlings.isEmpty()) {
					log.error("getNeighbourBuildingsWithPassbaleEdgeToRoad " + here + " isEmpty");
					return false;
				}
				buildingIndex = 0;
				passableEdges = getPassableEdgesToRoad(tryBuildlings.get(buildingIndex));
				// pos and pathToPos are chosen before the state switches, so execute has a target
				// in this same cycle.
				setPosAndPathToBuilding();
				stuckState = StuckStep.MovingToPosInBuilding;
				return true;
			}
			// should be stucked in building
			return false;
		} else if (stuckState == StuckStep.MovingToPosInBuilding) {
			// should in building when in this state, but if in road, it means already moved out of stuck
			if (here instanceof Road) {
				log.warn("Get out of stuck when MovingToCenter!");
				return false;
			}
			// Until within REACH_POS_MIN_DISTANCE, the route is rebuilt from the current position
			// to the same final area of the previous route.
			if (!hasReachPosInBuilding()) {
				//didn't reach pos in building, update pathToPos
				pathToPos = scg.getStaticMoveRoute(me.getPosition(), pathToPos.get(pathToPos.size() - 1));
				return true;
			}
			// The road step needs currentTryingEdge; when no road point is found, pos is set to
			// null so execute sends a plain AntMove along the random walk.
			Pair<Point, Road> pair = getPositionInRoadToMove();
			if (pair != null) {
				pos = pair.first();
				pathToPos = scg.getStaticMoveRoute(me.getPosition(), pair.second().getID());
			}else {
				pos = null;
				pathToPos = behavior.getRandomWalk();
			}
			stuckState = StuckStep.MovingOut;
			return true;
		} else if (stuckState == StuckStep.MovingOut) {
			// still in Origin stuckBuilding or reach another stuckBuilding, should execute
			if (here instanceof Road || !tryBuildlings.contains(here)) {
				return false;
			}else {
				// Still inside a candidate building, so the next untried edge or building is
				// searched and the inside step starts again.
				setPosAndPathToBuilding();
				stuckState = StuckStep.MovingToPosInBuilding;
				return true;
			}
		}
		// Reached only while stuckState is null.
		log.warn("Unexpected state:" + stuckState);
		return false;	
	}

	@Override
	public AntCommand execute() {
		// pos is non-null in this state because every exit of setPosAndPathToBuilding sets it.
		if (stuckState == StuckStep.MovingToPosInBuilding) {
			return new AntMoveXY(context.getTimestamp(), pathToPos, pos.x(), pos.y());
		}else if (stuckState == StuckStep.MovingOut) {
			if (pos != null) {
				return new AntMoveXY(context.getTimestamp(), pathToPos, pos.x(), pos.y());
			}else {
				return new AntMove(context.getTimestamp(), pathToPos);
			}
		}
		log.fatal("error stuck state:" + stuckState);
		return new AntMove(context.getTimestamp(), behavior.getRandomWalk());

	}

	@Override
	public String getJobName() {
		return AdvancedStuckInBuildingJob.class.getName();
	}

	/**
	 * 设置下一次移动的位置和路径以及前往的建筑物 若没有找到可移动的位置则移动到当前建筑物的中心
	 * 
	 */
	private void setPosAndPathToBuilding () {
		// Each failure moves buildingIndex on, and wrapping past the end sends a stuck message.
		// For example, with 3 buildings that all fail from index 0, the index goes 1, then 2, then
		// wraps to 0; the message names building 0, the loop ends, and the centre of building 0
		// becomes the target.
		for (int i = 0; i < tryBuildlings.size(); i ++) {
			Pair<Point, Building> pair = getPositionInBuildingToMove();
			if (pair != null) {
				pos = pair.first();
				pathToPos = scg.getStaticMoveRoute(me.getPosition(), pair.second().getID());
				return;
			}else {
				buildingIndex ++;
				if (buildingIndex == tryBuildlings.size()) {
					buildingIndex = 0;
					sendStuckMessage();
				}
				// With a single candidate the loop runs only once, so reloading its edges is
				// skipped.
				if (tryBuildlings.size() != 1) {
					passableEdges = getPassableEdgesToRoad(tryBuildlings.get(buildingIndex));
				}
			}
		}
		// 说明getPositionInBuilgdingToMove 没有找到Pos应该所有的Edge都尝试过
		Building b = tryBuildlings.get(buildingIndex);
		// Fallback when no building gives a point: head to the centre of the current candidate.
		pos = new Point(b.getX(), b.getY());
		pathToPos = scg.getStaticMoveRoute(me.getPosition(), b.getID());

	}

	/**
	 * 判断是否到达pos
	 * 
	 * @return true if has reach pos
	 */
	private boolean hasReachPosInBuilding () {
		// With one candidate, the inside point counts as reached at once, so the next call goes
		// straight to the road step.
		if (tryBuildlings.size() == 1) {
			return true;
		}
		if (Math.abs(me.getX() - pos.getX()) + Math.abs(me.getY() - pos.getY()) <= REACH_POS_MIN_DISTANCE) {
			return true;
		}
		return false;
	}

	/**
	 * send a stuck message to comand center
	 */
	private void sendStuckMessage () {
		// Guard so the index read below stays in range.
		if (buildingIndex < tryBuildlings.size()) {
			addRadioMessage(new MStuckInBuilding(tryBuildlings.get(buildingIndex).getID()));
			addVoiceMessage(new MVoiceAgentStuckInBuilding(context.getAgentID(), 
					tryBuildlings.get(buildingIndex).getID()));
		}else {
			log.error("No stuckBuilding, why send stuck message?" + buildingIndex + " ," 
					+ tryBuildlings);
		}
	}

	
	
	/**
	 * 计算agent在建筑物中的最近的移动点
	 * @return 如果有可移动点，则返回该点和所在的建筑物，否则返回null
	 * 
	 */
	private Pair<Point, Building> getPositionInBuildingToMove() {
		
		// For each untried edge, in passableEdges order, one point is taken off the edge's
		// perpendicular using the building centre as reference. It is accepted if it lies inside
		// the stuck building or one of its neighbours and can see the edge midpoint past the
		// related walls. Acceptance records the edge in currentTryingEdge and triedEdge; if
		// nothing is accepted, triedEdge is cleared and null is returned.
		Point pos = null;
		boolean hasPos = false;
		Building taregtBuidling = null;
		
		Building stuckBuilding =  tryBuildlings.get(buildingIndex);
		
		//preprocess 计算此次尝试范围内所有的视线链表，以利于优化运行时速度
		List<Building> relatedBuildings = getRelatedBuildings(stuckBuilding);
		Set<LineOfSightPerceptionComponent.LineInfo> relatedBuildingsLines = los.getBuidlingsLines(relatedBuildings);
		relatedBuildingsLines.addAll(los.getBuidlingLines(stuckBuilding));
		
		for (Edge e : passableEdges) {
			if (triedEdge.contains(e)) {
				continue;
			}
			int distance = DEFAULT_BUILDING_DISTANCE;
			// The line may be only the part of the edge that getPassableLine leaves open given
			// nearby road blockades.
			Line line = getLineOnEdge(e);
			Point ref = new Point(stuckBuilding.getX(), stuckBuilding.getY());
			while (true) {
				pos = GeoUtils.getPerpendicular(line, distance, ref, true);
				if (pos == null) {
					log.error("getPerpendicular failed!");
					break;
				}
				for (Building b : relatedBuildings) {
					if (GeoUtils.inPolygon(b.getApexList(), pos.getX(), pos.getY())
							&& los.canSeeBuildingXY(pos.getX(), pos.getY(), line.getMidPoint().getX(),
									line.getMidPoint().getY(), relatedBuildingsLines)) {

						hasPos = true;
						taregtBuidling = b;
						break;
					}

				}
				if (hasPos) {
					currentTryingEdge = e;
					triedEdge.add(e);
					return new Pair<Point, Building>(pos, taregtBuidling);
				}
				// halve the distance and retry
				distance /= 2;
				if (distance <= MIN_DISTANCE) {
					pos = null;
					break;
				}
			}
		}
		// Clearing triedEdge on a full failure makes the next search start over with every edge.
		triedEdge.clear();
		return null;
	}
	
	
	/**
	 * Falls back to the whole edge when getPassableLine returns null.
	 */
	private Line getLineOnEdge (Edge e) {
		Point2D origin = new Point2D(e.getStartX(), e.getStartY());
		Point2D end = new Point2D(e.getEndX(), e.getEndY());
		Line2D edgeLine = new Line2D(origin, end);
		Line line = getPassableLine(edgeLine, getRelatedRoadBlockades(e));
		if (line == null) {
			line = new Line(e.getStartX(), e.getStartY(), e.getEndX(), e.getEndY());
		}
		return line;
	}
	
	/**
	 * 得到edge相邻的道路及其相邻道路上的所有障碍物
	 */
	private List<Blockade> getRelatedRoadBlockades (Edge e) {
		// Gathers the edge's neighbour road and that road's road neighbours, using the set to drop
		// repeats, then collects their blockades. Roads with no defined blockade list and blockade
		// ids missing from the world are skipped; the list is empty when the neighbour is absent
		// or not a road.
		List<Blockade> rv = new ArrayList<Blockade>();
		HashSet<Road> roads = new HashSet<Road>();
		EntityID neighbourID = e.getNeighbour();
		if (neighbourID == null) {
			log.error("no neighbour found!");
			return rv;
		}
		StandardEntity neighbour = (StandardEntity) world.getEntity(neighbourID);
		if (neighbour instanceof Road) {
			Road neighbourRoad = (Road) neighbour;
			roads.add(neighbourRoad);
			for (EntityID id : neighbourRoad.getNeighbours()) {
				StandardEntity entity = (StandardEntity)world.getEntity(id);
				if (entity instanceof Road) {
					Road r = (Road)entity;
					roads.add(r);
				}
			}
		} else {
			log.error(e + " getNeighbour, found road:" + neighbour);
		}
		for (Road r : roads) {
			if (!r.isBlockadesDefined()) {
				continue;
			}
			for (EntityID id : r.getBlockades()) {
				Blockade b = (Blockade) world.getEntity(id);
				if (b != null) {
					rv.add(b);
				}
			}
		}
		return rv;
	}
	
	/**
	 * 计算agent在路上的最近的移动点
	 * 
	 * @return 如果有可移动点，则返回该点和所在的道路，否则返回null
	 */
	private Pair<Point, Road> getPositionInRoadToMove () {
		// Returns null until getPositionInBuildingToMove has accepted an edge since the last
		// reset.
		if (currentTryingEdge == null) {
			return null;
		}
		List<Road> roads = getRelatedRoad(currentTryingEdge);
		Building stuckBuilding = tryBuildlings.get(buildingIndex);
		Point pos = null;
		boolean hasPos = false;
		Road targetRoad = null;

		int distance = DEFAULT_ROAD_DISTANCE;

		// Unlike the inside search, this uses the full edge and passes false to getPerpendicular.
		Line line = new Line(new Point(currentTryingEdge.getStartX(), currentTryingEdge.getStartY()),
				new Point(currentTryingEdge.getEndX(), currentTryingEdge.getEndY()));
		Point ref = new Point(stuckBuilding.getX(), stuckBuilding.getY());

		while (true) {
			pos = GeoUtils.getPerpendicular(line, distance, ref, false);
			if (pos == null) {
				break;
			}
			// The first road in getRelatedRoad order whose polygon holds the point wins, so nearer
			// rings are preferred.
			for (Road r : roads) {
				if (GeoUtils.inPolygon(r.getApexList(), pos.getX(), pos.getY())) {
					hasPos = true;
					targetRoad = r;
					break;
				}
			}
			if (hasPos) {
				return new Pair<Point, Road>(pos, targetRoad);
			}
			// halve the distance and retry
			distance /= 2;
			if (distance <= MIN_DISTANCE) {
				pos = null;
				return null;
			}
		}
		// Reached only when getPerpendicular returns null.
		log.error("getPerpendicular failed!");
		return null;
	}
	
	/**
	 * @param e
	 * @return a list of road which may related to both sides the edge. the order 
	 *         if the list is agent prefered.
	 * 
	 */
	private List<Road> getRelatedRoad (Edge e) {
		// Order: the neighbour road, then its road neighbours, then their road neighbours that are
		// in neither earlier ring. The third ring is checked against the set, not the list, so one
		// road can be added twice there.
		List<Road> rv = new ArrayList<Road>();
		HashSet<Road> roads = new HashSet<Road>();
		EntityID neighbourID = e.getNeighbour();
		if (neighbourID == null) {
			log.error("no neighbour found!");
			return rv;
		}
		StandardEntity neighbour = (StandardEntity) world.getEntity(neighbourID);
		if (neighbour instanceof Road) {
			Road neighbourRoad = (Road) neighbour;
			rv.add(neighbourRoad);
			roads.add(neighbourRoad);
			for (EntityID id : neighbourRoad.getNeighbours()) {
				StandardEntity entity = (StandardEntity)world.getEntity(id);
				if (entity instanceof Road) {
					Road r = (Road)entity;
					rv.add(r);
					roads.add(r);
				}
			}
			// 再加入相邻道路的相邻道路
			for (Road r : roads) {
				for (EntityID id : r.getNeighbours()) {
					StandardEntity entity = (StandardEntity)world.getEntity(id);
					if(entity instanceof Road && !roads.contains(entity)){
						rv.add((Road)entity);
					}
				}
			}
			return rv;
		} else {
			log.error(e + " getNeighbour, found road:" + neighbour);
		}
		return rv;
	}


	/**
	 * 得到建筑物和其相邻的建筑物。不进一步扩张。不进行缓存，随时计算
	 * 
	 * @param building
	 * @return the building itself followed by its neighbouring buildings
	 */
	private List<Building> getRelatedBuildings (Building building) {
		// Only direct building neighbours are included; roads are left out.
		List<Building> rv = new ArrayList<Building>();
		//本建筑永远在搜索区域内
		rv.add(building);
		for (EntityID id : building.getNeighbours()) {
			StandardEntity entity = (StandardEntity)world.getEntity(id);
			if (entity instanceof Building) {
				Building b = (Building)entity;
				rv.add(b);
			}
		}
		return rv;
	}
	
	
	/**
	 * 得到与此建筑物相连的建筑物中与Road相邻的建筑物
	 * 
	 * @param building
	 * @return the connected buildings that border a road
	 */
	private List<Building> getNeighbourBuildingsWithPassbaleEdgeToRoad (Building building) {
		// Flood fill over building adjacency: nearBuildings holds visited buildings and
		// traversalBuildings the frontier, taken in HashSet order. A building is added once for
		// each road neighbour it has, so it can appear more than once.
		List<Building> rv = new ArrayList<Building>();
		HashSet<Building> nearBuildings = new HashSet<Building>();
		HashSet<Building> traversalBuildings = new HashSet<Building>();
		nearBuildings.add(building);
		traversalBuildings.add(building);
		while (!traversalBuildings.isEmpty()) {
			Iterator<Building> it = traversalBuildings.iterator();
			Building b = it.next();
			it.remove();
			for (EntityID id : b.getNeighbours()) {
				StandardEntity entity = (StandardEntity)world.getEntity(id);
				if (entity instanceof Building) {
					Building nearBuilding = (Building)entity; 
					if (!nearBuildings.contains(nearBuilding)) {
						nearBuildings.add(nearBuilding);
						traversalBuildings.add(nearBuilding);
					}
				} else if (entity instanceof Road){
					rv.add(b);
				}
			}
		}
		return rv;
	}

	/**
	 * 得到建筑物中可以到达road的edge，按EdgeLengthComparator排序
	 * 
	 * @param building
	 * @return any edge to a road that can pass and has length of at least 1000
	 */
	private List<Edge> getPassableEdgesToRoad (Building building) {
		// Keeps edges that are passable, at least MIN_DISTANCE long and whose neighbour is a Road,
		// ordered by EdgeLengthComparator.
		List<Edge> rv = new ArrayList<Edge>();
		for (Edge e : building.getEdges()) {
			if (e.isPassable() && EdgeLengthComparator.getLength(e) >= MIN_DISTANCE) {
				EntityID neighbour = e.getNeighbour();
				if (world.getEntity(neighbour) instanceof Road) {
					rv.add(e);
				}
			}
		}
		Collections.sort(rv, new EdgeLengthComparator());
		return rv;
	}


}
