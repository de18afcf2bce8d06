/*
 * Gets an agent out of a building in which it has stopped making progress. shouldExecute advances
 * a three-phase state machine and execute turns the current phase into a move command. On
 * detection the job collects the building's passable edges. The agent first walks to a point
 * inside the building, a perpendicular distance from one edge, and then to a point on a road
 * beside that edge. If it is still in the building afterwards, it sends radio and voice stuck
 * messages and retries with the next untried edge, falling back to the building centre once every
 * edge has been used.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.JobState;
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
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class StuckInBuildingJob<E extends Human> extends AbstractStuckJob<E> {
	/**
	 * MovingToCenter heads for a point inside the building near a passable edge, and MovingOut
	 * heads for a road point beyond that edge. A failed MovingOut returns to MovingToCenter with
	 * another edge.
	 */
	private enum StuckStep {
		NotStuck, MovingToCenter, MovingOut
	}

	private static final Log log = LogFactory.getLog(StuckInBuildingJob.class);
	/**
	 * Used both as the number of past steps isStuck inspects and as the wait after ignoreTimestamp
	 * before any check runs.
	 */
	private static final int CHECK_STEP = 2;
	/**
	 * Perpendicular searches start here and halve after each miss, giving up once the distance
	 * drops to MIN_DISTANCE or below, so 20000, 10000, 5000 and 2500 are tried.
	 */
	private static final int DEFAULT_DISTANCE = 20000;
	private static final int MIN_DISTANCE = 2000;

	private StuckStep stuckState = StuckStep.NotStuck;
	private Building stuckBuilding;
	private StaticCityGraphComponent scg;
	private List<Edge> passableEdges;
	private Edge currentTryingEdge;
	/**
	 * Edges that already produced an inside point; they are skipped on later attempts and cleared
	 * only when none is left.
	 */
	private Set<Edge> triedEdge;
	/**
	 * Target point of the current phase; null during MovingOut means no road point was found, so
	 * execute random-walks.
	 */
	private Point pos;
	private List<EntityID> pathToPos;

	public StuckInBuildingJob(AgentContext context) {
		super(context);
		scg = context.getAntComponentKit().getStaticCityGraphComponent();
		passableEdges = new ArrayList<Edge>();
		triedEdge = new HashSet<Edge>();
	}

	@Override
	public void overtaken() {
		super.overtaken();
		stuckBuilding = null;
		// Needed because shouldExecute appends to passableEdges on every new detection, so stale
		// edges would otherwise pile up.
		passableEdges.clear();
		this.stuckState = StuckStep.NotStuck;
	}

	@Override
	public void overleap() {
		super.overleap();
		stuckBuilding = null;
		passableEdges.clear();
		this.stuckState = StuckStep.NotStuck;
	}
	
	@Override
	public boolean shouldExecute() {
		// For example, ignoreTimestamp 10 means no check runs before timestep 12.
		if (context.getTimestamp() < ignoreTimestamp + CHECK_STEP) {
			return false;
		}
		if (stuckState == StuckStep.NotStuck) {
			StandardEntity here = context.getHuman().getPosition((WorldModel)this.world);
			// Only a position on a building counts, and isStuck must report no progress over the
			// last CHECK_STEP steps.
			if (here instanceof Building && isStuck(CHECK_STEP)) {
				state = JobState.MovingOutOfStuck;
				stuckBuilding = (Building) here;
				for (Edge e : stuckBuilding.getEdges()) {
					if (e.isPassable()) {
						passableEdges.add(e);
					}
				}
				// The sorted order decides which edge getPositionInBuildingToMove tries first, and
				// the first entry is the fallback in getPositionInRoadToMove.
				Collections.sort(passableEdges, new EdgeLengthComparator());
				pos = this.getPositionInBuildingToMove();
				stuckState = StuckStep.MovingToCenter;
				return true;
			}
			return false;
		} else if (stuckState == StuckStep.MovingToCenter) {
			// Leaving the building early ends the job here without changing stuckState.
			if (!context.getHuman().getPosition().equals(stuckBuilding.getID())) {
				log.warn("Get out of stuck when MovingToCenter!");
				return false;
			}
			// This runs after the move to the inside point, so currentTryingEdge is the edge that
			// point was built from.
			Pair<Point, Road> pair = getPositionInRoadToMove();
			if (pair != null) {
				this.pos = pair.first();
				this.pathToPos = scg.getStaticMoveRoute(context.getHuman().getPosition(), pair.second().getID());
			} else {
				// No road point was found, so a random walk path is used and execute issues a
				// plain move.
				this.pos = null;
				this.pathToPos = behavior.getRandomWalk();
			}
			this.stuckState = StuckStep.MovingOut;
			return true;
		} else if (stuckState == StuckStep.MovingOut) {
			// Any position other than the stuck building means the escape worked.
			if (!context.getHuman().getPosition().equals(stuckBuilding.getID())) {
				return false;
			}
			log.debug("fail in MovingOut, try again!");
			// Still inside after MovingOut: report the building and restart from the next untried
			// edge.
			sendStuckMessage();
			pos = getPositionInBuildingToMove();
			stuckState = StuckStep.MovingToCenter;
			return true;
		} else {
			log.warn("Unexpected state:" + stuckState);
			return false;
		}
	}

	private void sendStuckMessage() {
		if (this.stuckBuilding != null) {
			addRadioMessage(new MStuckInBuilding(this.stuckBuilding.getID()));
			addVoiceMessage(new MVoiceAgentStuckInBuilding(context.getAgentID(), this.stuckBuilding.getID()));
		} else {
			log.error("No stuckBuilding, why send stuck message?");
		}
	}

	@Override
	public AntCommand execute() {
		if (stuckState == StuckStep.MovingToCenter) {
			// A one-entry path holding only the current area keeps the move inside the building
			// while it heads for pos.
			Area here = (Area) this.world.getEntity(context.getHuman().getPosition());
			List<EntityID> path = new ArrayList<EntityID>();
			path.add(here.getID());
			return new AntMoveXY(context.getTimestamp(), path, pos.x(), pos.y());
		} else if (stuckState == StuckStep.MovingOut) {
			if (pos != null) {
				return new AntMoveXY(context.getTimestamp(), pathToPos, pos.x(), pos.y());
			}
			return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
		} else {
			log.fatal("error stuck state:" + stuckState);
			return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
		}
	}
	
	@Override
	public String getJobName() {
		return StuckInBuildingJob.class.getName();
	}
	
	/**
	 * For each untried passable edge, searches along a perpendicular from the edge, relative to
	 * the building centre, for a point inside the building polygon; the side flag is true here and
	 * false in getPositionInRoadToMove.
	 */
	private Point getPositionInBuildingToMove() {
		Point rv = null;
		boolean hasPos = false;
		for (Edge e : passableEdges) {
			if (triedEdge.contains(e)) {
				continue;
			}
			int distance = DEFAULT_DISTANCE;
			while (true) {
				rv = GeoUtils.getPerpendicular(
						new Line(new Point(e.getStartX(), e.getStartY()), new Point(e.getEndX(), e.getEndY())),
						distance,
						new Point(stuckBuilding.getX(), stuckBuilding.getY()),
						true);
				if (rv == null) {
					log.error("getPerpendicular failed!");
					break;
				}
				if (GeoUtils.inPolygon(stuckBuilding.getApexList(), rv.getX(), rv.getY())) {
					hasPos = true;
				} else {
					// Halving goes 20000 to 10000 to 5000 to 2500; the next value, 1250, is at
					// most 2000, so this edge is abandoned and rv becomes null.
					distance = distance / 2;
					if (distance <= MIN_DISTANCE) {
						rv = null;
						break;
					}
					continue;
				}
				break;
			}
			if (hasPos) {
				// Remembering the edge lets the outward search start from the same edge.
				currentTryingEdge = e;
				this.triedEdge.add(e);
				return rv;
			}
		}
		// every edge has been tried: start over and fall back to the building's centre
		triedEdge.clear();
		return new Point(stuckBuilding.getX(), stuckBuilding.getY());
	}
	
	/**
	 * 建物の外に出るような点を計算し，信じるに足る場合はそのPointとRoadを返す
	 * */
	private Pair<Point, Road> getPositionInRoadToMove() {
		Edge edge = null;
		List<Road> roads = new ArrayList<Road>();
		// Without a current edge, falls back to the first sorted passable edge.
		if (currentTryingEdge != null) {
			edge = currentTryingEdge;
			roads.addAll(this.getRelatedRoad(edge));
		} else {
			if (this.passableEdges.size() == 0) {
				log.error("No passable edge found!");
				return null;
			}
			edge = this.passableEdges.get(0);
			roads.addAll(this.getRelatedRoad(edge));
		}
		Point pos = null;
		boolean hasPos = false;
		Road targetRoad = null;
		int distance = DEFAULT_DISTANCE;
		while (true) {
			pos = GeoUtils.getPerpendicular(
					new Line(new Point(edge.getStartX(), edge.getStartY()), new Point(edge.getEndX(), edge.getEndY())),
					distance,
					new Point(stuckBuilding.getX(), stuckBuilding.getY()),
					false);
			if (pos == null) {
				log.error("getPerpendicular failed!");
				break;
			}
			// A point counts only inside one of the roads from getRelatedRoad; with an empty list
			// every distance fails, null is returned and the caller random-walks.
			for (Road r : roads) {
				if (GeoUtils.inPolygon(r.getApexList(), pos.getX(), pos.getY())) {
					hasPos = true;
					targetRoad = r;
					break;
				}
			}
			if (hasPos) {
				break;
			}
			// Same halving schedule as in getPositionInBuildingToMove.
			distance = distance / 2;
			if (distance <= MIN_DISTANCE) {
				pos = null;
				break;
			}
		}
		if (hasPos) {
			return new Pair<Point, Road>(pos, targetRoad);
		}
		return null;
	}
	
	/**
	 * 與edge相鄰的Road，以及該Road相鄰的所有Road
	 * */
	private List<Road> getRelatedRoad(Edge e) {
		List<Road> rv = new ArrayList<Road>();
		EntityID neighbourID = e.getNeighbour();
		if (neighbourID == null) {
			log.error("no neighbour found!");
			return rv;
		}
		StandardEntity neighbour = (StandardEntity) this.world.getEntity(neighbourID);
		// A neighbour that is not a road yields an empty list.
		if (neighbour instanceof Road) {
			Road neighbourRoad = (Road) neighbour;
			rv.add(neighbourRoad);
			for (EntityID id : neighbourRoad.getNeighbours()) {
				StandardEntity entity = (StandardEntity) this.world.getEntity(id);
				if (entity instanceof Road) {
					Road r = (Road) entity;
					rv.add(r);
				}
			}
			return rv;
		}
		return rv;
	}
}
