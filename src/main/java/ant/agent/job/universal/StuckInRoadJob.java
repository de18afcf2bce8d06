/*
 * Gets an agent off a road on which its movement has stalled; shouldExecute chooses the phase and
 * execute issues the matching move. On detection it reads the agent's last move path to find the
 * adjacent area the agent was heading for. It then picks a passable line, either across the stuck
 * road in front of blockades or along the edge into the next road. The agent first moves to a
 * point inside the stuck road on the near side of that line, then to a point beyond it in a nearby
 * area. Failures lead to radio and voice stuck messages, sent at once or deferred until enough
 * overleap calls have passed.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.JobState;
import ant.liaison.message.MStuckInRoad;
import ant.liaison.message.MVoiceAgentStuckInRoad;
import ant.map.component.StaticCityGraphComponent;
import ant.utils.Pair;
import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;
import ant.utils.geo.Segment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class StuckInRoadJob<E extends Human> extends AbstractStuckJob<E> {

	/**
	 * MovingToPos approaches a point inside the stuck road facing a passable gap, and MovingOut
	 * crosses that gap toward an area beyond.
	 */
	private enum StuckStep {
		NotStuck, MovingToPos, MovingOut
	}

	
	private static Log log = LogFactory.getLog(StuckInRoadJob.class);

	private static final int CHECK_STEP = 2;
	/**
	 * setPosToMove tries 1000, 500, 250 and 125; the next halving gives 62, which is at most
	 * MIN_DISTANCE, so it gives up.
	 */
	private static final int DEFAULT_DISTANCE_TO_POS = 1000;
	private static final int MIN_DISTANCE = 100;
	/**
	 * Manhattan radius used by hasReachPos.
	 */
	private static final int REACH_POS_MIN_DISTANCE = 800;
	private static final int DEFAULT_DISTANCE_TO_MOVE_OUT = 20000;
	/**
	 * Number of overleap calls that pass before a deferred stuck message is sent.
	 */
	private static final int WAIT_TIME_TO_SEND_STUCK_MESSAGE = 2;
	/**
	 * MovingToPos re-plans once; when the count reaches 2 it gives up and defers the stuck
	 * message.
	 */
	private static final int MAX_MOVE_TO_POS_TRY_TIME = 2;

	private StaticCityGraphComponent scg;

	private Road stuckRoad;
	private List<EntityID> stuckMovePath;
	private EntityID nextAreaID;
	private Area nextArea;
	private Edge edgeToNextArea;
	/**
	 * True when line runs across the stuck road in front of blockades, false when it lies on the
	 * edge to the next road. It picks the perpendicular side in both searches and decides whether
	 * stuckRoad counts as a target area.
	 */
	private boolean isLineInStuckRoad;
	private Line line;
	/**
	 * Reference point passed to getPerpendicular together with line: either the edge midpoint or
	 * the agent position.
	 */
	private Point ref;
	private Point pos;
	private List<EntityID> pathToPos;
	private StuckStep stuckState;
	private boolean needSendStuckMessageLater;
	private int currentWaitTimeToSendStuckMessage;
	private int moveToPosCount;

	public StuckInRoadJob(AgentContext context) {
		super(context);
		scg = context.getAntComponentKit().getStaticCityGraphComponent();
		moveToPosCount = 0;
	}

	@Override
	public void overtaken() {
		super.overtaken();
		this.stuckState = StuckStep.NotStuck;
		stuckRoad = null;
		stuckMovePath = null;
		nextAreaID = null;
		nextArea = null;
		edgeToNextArea = null;
		isLineInStuckRoad = false;
		line = null;
		ref = null;
		pos = null;
		pathToPos = null;
		needSendStuckMessageLater = false;
		moveToPosCount = 0;
	}

	@Override
	public void overleap() {
		super.overleap();
		// stuckRoad is kept until the deferred message is sent, so that sendStuckMessage still has
		// a road to report.
		if (this.needSendStuckMessageLater) {
			currentWaitTimeToSendStuckMessage++;
			if (currentWaitTimeToSendStuckMessage >= WAIT_TIME_TO_SEND_STUCK_MESSAGE) {
				sendStuckMessage();
				currentWaitTimeToSendStuckMessage = 0;
				needSendStuckMessageLater = false;
				stuckRoad = null;
			}
		} else {
			stuckRoad = null;
		}
		this.stuckState = StuckStep.NotStuck;
		stuckMovePath = null;
		nextAreaID = null;
		nextArea = null;
		edgeToNextArea = null;
		isLineInStuckRoad = false;
		line = null;
		ref = null;
		pos = null;
		pathToPos = null;
		moveToPosCount = 0;
	}
	
	@Override
	public AntCommand execute() {
		if (stuckState == StuckStep.MovingToPos) {
			// pathToPos is either the single stuck road id from setPosToMove or a re-planned route
			// back to it, so the agent moves within the road toward pos.
			return new AntMoveXY(context.getTimestamp(), this.pathToPos, pos.getX(), pos.getY());
		} else if (stuckState == StuckStep.MovingOut) {
			if (pos != null) {
				return new AntMoveXY(context.getTimestamp(), pathToPos, pos.getX(), pos.getY());
			}
			// Without a target point, pathToPos holds a random walk.
			return new AntMove(context.getTimestamp(), pathToPos);
		} else {
			log.fatal("error stuck state:" + stuckState);
			return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
		}
	}

	@Override
	public boolean shouldExecute() {
		if (context.getTimestamp() < ignoreTimestamp + CHECK_STEP) {
			return false;
		}

		// Fetched once and used by every phase below.
		StandardEntity here = context.getHuman().getPosition((WorldModel)this.world);
		if (stuckState == StuckStep.NotStuck) {
			if (here instanceof Road && isStuck(CHECK_STEP)) {
				stuckRoad = (Road) here;
				// Standing inside a blockade polygon cannot be solved by moving, so the job only
				// reports it.
				if (isAgentInBlockade(stuckRoad, context.getHuman())) {
					sendStuckMessage();
					return false;
				}
				// The area the agent meant to enter comes from its most recent move command.
				stuckMovePath = getStuckMovePath();
				if (stuckMovePath == null) {
					log.error("stuckMovePath null!");
					return false;
				}
				// Takes the first path entry other than the stuck road that borders it; for
				// example, with path [r2, r5, r7], stuck on r2 and r5 a neighbour, the result is
				// r5.
				for (EntityID next : stuckMovePath) {
					if (next.equals(stuckRoad.getID())) {
						continue;
					}
					if (stuckRoad.getNeighbours().contains(next)) {
						nextAreaID = next;
						break;
					}
				}
				// A path of one entry or none gives no next area and is reported at once; a longer
				// path without a neighbouring entry is only logged.
				if (nextAreaID == null) {
					if (stuckMovePath.size() > 1) {
						log.error("nextAreaID not found! " + stuckMovePath);
					} else {
						log.error("FIXME: short path problem!");
						sendStuckMessage();
					}
					return false;
				}
				nextArea = (Area) world.getEntity(nextAreaID);
				edgeToNextArea = stuckRoad.getEdgeTo(nextAreaID);
				// Failing to find a point defers the stuck message to overleap instead of sending
				// it now.
				if (!setPosToMove()) {
					needSendStuckMessageLater = true;
					return false;
				}
				state = JobState.MovingOutOfStuck;
				stuckState = StuckStep.MovingToPos;
				return true;
			}
			return false;
		} else if (stuckState == StuckStep.MovingToPos) {
			
			if (here instanceof Building) {
				log.warn("Get out of stuck when MovingToPos:" + pos);
				return false;
			}
			// hasReachPos compares the agent to pos using Manhattan distance.
			if (!hasReachPos()) {
				//FIXME: 到達判定が甘い．角度的に斜めの時は定数_REACH_POS_MIN_DISTANCE_を小さくする必要あり．
				moveToPosCount++;
				if (moveToPosCount >= MAX_MOVE_TO_POS_TRY_TIME) {
					needSendStuckMessageLater = true;
					return false;
				}
				// Re-plans from the current position to the last entry of pathToPos, which is the
				// stuck road id set in setPosToMove.
				pathToPos = scg.getStaticMoveRoute(me.getPosition(), pathToPos.get(pathToPos.size()-1));
				return true;
			}
			Pair<Point, Area> pair = getPositionToMoveOut();
			if (pair != null) {
				this.pos = pair.first();
				this.pathToPos = scg.getStaticMoveRoute(me.getPosition(), pair.second().getID());
			} else {
				this.pos = null;
				this.pathToPos = behavior.getRandomWalk();
			}
			this.stuckState = StuckStep.MovingOut;
			return true;
		} else if (stuckState == StuckStep.MovingOut) {
			// Any position other than the stuck road counts as escaped and marks the job inactive.
			if (!here.equals(stuckRoad)) {
				this.state = JobState.Inactive;
				return false;
			}
			// Still on the stuck road after MovingOut: report it; stuckState stays MovingOut, so
			// later checks repeat this test.
			sendStuckMessage();
			return false;
		} else {
			log.error("Unexpected stuckstate:" + stuckState);
			return false;
		}
	}
	
	/**
	 * 判断agent是否站在所在Road的某个blockade里面
	 * @return agent是否在blockade
	 * */
	private boolean isAgentInBlockade(Road here, Human me) {
		// A road whose blockades are undefined is treated as free.
		if (!here.isBlockadesDefined()) {
			return false;
		}
		for (EntityID id : here.getBlockades()) {
			Blockade b = (Blockade) world.getEntity(id);
			if (GeoUtils.inPolygon(b.getApexes(), me.getX(), me.getY())) {
				return true;
			}
		}
		return false;
	}
	
	// utils

	/**
	 * 计算脱困时要先走到的点pos，以及之后使用的line和ref
	 * @return 找不到可走的点时返回false
	 * */
	private boolean setPosToMove() {
		line = null;
		ref = null;
		// 分割线
		Segment segDiv = getDivSegment(stuckRoad, nextAreaID, me.getX(), me.getY());
		// Blockades on the next-area side of the dividing segment are those between the agent and
		// the edge it wants to cross.
		Set<Blockade> facedBlocakesOnStuckRoad = getFacedBlocakesOnStuckRoad(segDiv, stuckRoad, nextAreaID, world);
		if (!facedBlocakesOnStuckRoad.isEmpty()) {
			// 当前Road上朝向下一区域的一侧有blockade
			line = getPassableLine(new Line2D(new Point2D(segDiv.getX1(), segDiv.getY1()),new Point2D(segDiv.getX2(), segDiv.getY2())), facedBlocakesOnStuckRoad);
			if(line==null){
				return false;
			}
			// The edge midpoint becomes ref for a line that runs across the stuck road.
			ref = new Point((edgeToNextArea.getStartX()+edgeToNextArea.getEndX())/2,
					(edgeToNextArea.getStartY()+edgeToNextArea.getEndY())/2);
			isLineInStuckRoad = true;
		} else {
			// With no blockade in front and a building as the next area, there is no line to
			// search, so the method fails.
			if (nextArea instanceof Building) {
				return false;
			} else {
				// 在通向下一Road的edge上找可通过的线
				Road nextRoad = (Road)nextArea;
				List<Blockade> blockades = new ArrayList<Blockade>();
				if (nextRoad.isBlockadesDefined()) {
					for (EntityID id : nextRoad.getBlockades()) {
						blockades.add((Blockade)world.getEntity(id));
					}
				}
				line = getPassableLine(new Line2D(new Point2D(edgeToNextArea.getStartX(),edgeToNextArea.getStartY()),
						new Point2D(edgeToNextArea.getEndX(),edgeToNextArea.getEndY())),blockades);
				if(line==null) {
					return false;
				}
				else {
					// The agent position becomes ref for a line that lies on the edge itself; the
					// resulting point must still fall inside the stuck road.
					ref = new Point(me.getX(), me.getY());
					isLineInStuckRoad = false;
				}
			}
		}
		int distance = DEFAULT_DISTANCE_TO_POS;
		while (true) {
			// The side flag here is the inverse of the one getPositionToMoveOut passes, so the
			// approach point and the exit point lie on opposite sides of line.
			pos = GeoUtils.getPerpendicular(line, distance, ref, !isLineInStuckRoad);
			if (pos == null) {
				log.error("getPerpendicular failed!");
				break;
			}
			if (GeoUtils.inPolygon(stuckRoad.getApexList(), pos.getX(), pos.getY())) {
				break;
			}
			distance = distance / 2;
			if (distance <= MIN_DISTANCE) {
				pos = null;
				break;
			}
		}
		if (pos == null) {
			return false;
		}
		// A one-road path keeps this first move inside the stuck road.
		this.pathToPos = new ArrayList<EntityID>();
		pathToPos.add(stuckRoad.getID());
		return true;
	}

	/**
	 * 塀を超えた位置にpoint関連の点を出す
	 * */
	private Pair<Point, Area> getPositionToMoveOut() {
		// The exit point may land in the next area or any of its neighbours, and also in the stuck
		// road when line crosses it.
		List<Area> areas = getRelatedArea();
		int distance = DEFAULT_DISTANCE_TO_MOVE_OUT;
		while (true) {
			// Writes the field pos directly; it is null whenever no area matches.
			pos = GeoUtils.getPerpendicular(line, distance, ref, isLineInStuckRoad);
			if (pos == null) {
				log.error("getPerpendicular failed!");
				break;
			}
			for (Area area : areas) {
				if (GeoUtils.inPolygon(area.getApexList(), pos.getX(), pos.getY())) {
					return new Pair<Point, Area>(pos, area);
				}
			}
			distance = distance / 2;
			if (distance <= MIN_DISTANCE) {
				pos = null;
				break;
			}
		}
		log.error("no pos to move!");
		return null;
	}

	private List<Area> getRelatedArea() {
		List<Area> rv = new ArrayList<Area>();
		if (isLineInStuckRoad) {
			rv.add(stuckRoad);
		}
		rv.add(this.nextArea);
		for (EntityID id : nextArea.getNeighbours()) {
			// Every neighbour is cast to Area, buildings included.
			Area area = (Area) this.world.getEntity(id);
			rv.add(area);
		}
		return rv;
	}
	
	private List<EntityID> getStuckMovePath() {
		int time = context.getTimestamp();
		// Checks timestep time-1 and then time-2, and returns the path of the latest move command
		// found, or null if neither was a move.
		for (int i = 1; i <= CHECK_STEP; i++) {
			AntCommand ac = context.getCommands().get(time - i);
			if (ac instanceof AntMove) {
				return ((AntMove) ac).getPath();
			} else if (ac instanceof AntMoveXY) {
				return ((AntMoveXY) ac).getPath();
			}
		}
		return null;
	}
	
	private boolean hasReachPos() {
		// For example, agent (1000,1000) and pos (1500,1200) give 500 + 200 = 700, which is at
		// most 800, so pos counts as reached.
		if (Math.abs(me.getX() - pos.getX()) + Math.abs(me.getY() - pos.getY()) <= REACH_POS_MIN_DISTANCE) {
			return true;
		}
		return false;
	}
	
	private void sendStuckMessage() {
		if (stuckRoad != null) {
			addRadioMessage(new MStuckInRoad(stuckRoad, context.getHuman().getX(), context.getHuman().getY()));
			addVoiceMessage(new MVoiceAgentStuckInRoad(context.getAgentID(), stuckRoad, context.getHuman().getX(),context.getHuman().getY()));
		} else {
			log.error("No stuckRoad, why send stuck message?");
		}
	}
	
	/**
	 * Builds the chord through the agent parallel to the edge to neighbour: one ray each way of
	 * ten times the edge vector, each trimmed at every crossing with the road outline. For
	 * example, edge vector (300,0) and agent (5000,2000) give rays ending at (2000,2000) and
	 * (8000,2000) before trimming.
	 */
	private Segment getDivSegment(Road stuckRoad, EntityID neighbour, int ax, int ay) {
		Edge edge = stuckRoad.getEdgeTo(neighbour);
		int lenX = edge.getEndX() - edge.getStartX();
		int lenY = edge.getEndY() - edge.getStartY();
		Segment seg1 = new Segment(ax - 10 * lenX, ay - 10 * lenY, ax, ay);
		Segment seg2 = new Segment(ax, ay, ax + 10 * lenX, ay + 10 * lenY);
		Point mid = new Point(ax, ay);
		List<Segment> segs;
		Point intp;
		segs = Converter.generateSegments(stuckRoad.getApexList());
		for (Segment next : segs) {
			intp = GeoUtils.getSegmentIntersectionPoint(seg1, next);
			if (intp != null) {
				seg1 = new Segment(intp, mid);
			}
			intp = GeoUtils.getSegmentIntersectionPoint(seg2, next);
			if (intp != null) {
				seg2 = new Segment(mid, intp);
			}
		}
		return new Segment(seg1.getOrigin(), seg2.getEnd());
	}
	
	/**
	 * Keeps the blockades whose centre lies on the same side of divSeg as the midpoint of the edge
	 * to neighbour, as judged by GeoUtils.onSameSide; returns an empty set when blockades are
	 * undefined.
	 */
	private Set<Blockade> getFacedBlocakesOnStuckRoad(Segment divSeg, Road stuckRoad, EntityID neighbour, StandardWorldModel world) {
		Edge edge = stuckRoad.getEdgeTo(neighbour);
		Point flag = new Point((edge.getStartX() + edge.getEndX()) / 2, (edge.getStartY() + edge.getEndY()) / 2);
		Set<Blockade> ret = new HashSet<Blockade>();
		if (!stuckRoad.isBlockadesDefined()) {
			return ret;
		}
		Blockade blockade;
		for (EntityID bid : stuckRoad.getBlockades()) {
			blockade = (Blockade) world.getEntity(bid);
			if (GeoUtils.onSameSide(divSeg.getOrigin(), divSeg.getEnd(), flag,new Point(blockade.getX(), blockade.getY()))) {
				ret.add(blockade);
			}
		}
		return ret;
	}

}
