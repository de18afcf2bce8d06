/*
 * Picks a nearby building worth searching and moves the agent toward it, falling back to a static
 * route or to a random walk. shouldExecute always returns true after refreshing the target and
 * route fields through getTargetRoad, and execute reads those two fields to choose both the move
 * and the job state. The current target is kept while it has not been visited recently, has not
 * been reached, is still worthy of search and can still be routed to. Otherwise, nearby candidate
 * buildings are filtered, ranked by AreaNodeComparator with the agent's partition, and the first
 * one with an acceptable route wins. Each failed selection widens the scan radius, which never
 * shrinks.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.component.universal.AgentPartitionAssignComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.BuildingConditionComponent.BuildingCondition;
import ant.component.universal.BuildingWithNoCivilianComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.LocationMapComponent;
import ant.component.universal.LocationMapComponent.AreaNode;
import ant.component.universal.LocationMapComponent.AreaNodeComparator;
import ant.map.component.AbstractRouteComponent;
import ant.map.component.StaticCityGraphComponent;
import ant.map.objects.RouteResult;
import ant.map.partition.Partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.WorldModel;

/**
 * 
 * {@link SearchJobBasedOnAgentLocation} tries to find a building worth
 * searching near the agent's location.
 * 
 * @param <E> type of this job agent
 */
public class SearchJobBasedOnAgentLocation<E extends Human> extends AbstractJob<E> {
	private static Log log = LogFactory.getLog(SearchJobBasedOnAgentLocation.class);

	private static final int INITIAL_SEARCH_RANGE = 500000;
	private static final int MAX_SEARCH_RANGE = 1000000;
	private static final int SEARCH_RANGE_EXTENDER = 50000;

	/**
	 * If an area has been visited within the last RECENT_TIME_LEVEL steps,
	 * do not search it.
	 */
	private static final int RECENT_TIME_LEVEL = 4;

	/**
	 * Only calculate size of shortest path of MAX_CANDIDATE_SIZE building and
	 * sort them, so that performance can be better.
	 */
	private static final int MAX_CANDITATE_SIZE = 10;

	private ArrayList<Road> roads;

	private AbstractRouteComponent arc;
	private ChangeSetDetailComponent csd;
	private StaticCityGraphComponent scg;
	private LocationMapComponent lmc;
	private BuildingWithNoCivilianComponent bnc;
	private BuildingConditionComponent bcc;
	/**
	 * Current scan radius in world distance units; it starts at INITIAL_SEARCH_RANGE and is only
	 * ever increased.
	 */
	private int searchRange;
	/**
	 * Result of the latest route search. It can hold a failed result when the target is a
	 * fallback, and execute detects this through hasAcceptableRoute.
	 */
	private RouteResult route;
	/**
	 * Building being searched; it always comes from a Building entity, so the cast to Building in
	 * getTargetRoad holds. It is null when no candidate was found.
	 */
	private Area target;
	private Partition partition;

	private StandardWorldModel world;

	public SearchJobBasedOnAgentLocation(AgentContext context) {
		super(context);
		world = context.getWorld();
		arc = context.getAntComponentKit().getAbstractRouteComponent();
		scg = context.getAntComponentKit().getStaticCityGraphComponent();
		csd = context.getAntComponentKit().getChangeSetDetailComponent();
		lmc = (LocationMapComponent) context.getAntComponentKit().getAntComponent(
				LocationMapComponent.class);
		bnc = (BuildingWithNoCivilianComponent) context.getAntComponentKit().getAntComponent(
				BuildingWithNoCivilianComponent.class);
		bcc = (BuildingConditionComponent) context.getAntComponentKit().getAntComponent(
				BuildingConditionComponent.class);
		AgentPartitionAssignComponent apa = (AgentPartitionAssignComponent) context.getAntComponentKit()
				.getAntComponent(AgentPartitionAssignComponent.class);
		// The partition is passed to AreaNodeComparator, so candidate ranking depends on the
		// agent's assigned partition.
		partition = apa.getPartition(context.getAgentID());
		searchRange = INITIAL_SEARCH_RANGE;
		roads = new ArrayList<Road>();
		for (StandardEntity entity : context.getWorld().getEntitiesOfType(StandardEntityURN.ROAD)) {
			Road r = (Road) entity;
			roads.add(r);
		}
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
		// Clearing the target makes the next getTargetRoad choose a fresh candidate instead of
		// resuming the old one.
		target = null;
	}

	@Override
	public boolean shouldExecute() {
		// Target and route are recomputed on every call, and the job never declines to run.
		getTargetRoad();
		return true;
	}

	@Override
	public AntCommand execute() {
		// The order of fallbacks is: an acceptable computed route, then the static graph route to
		// a fallback target whose search failed, then a random walk when nothing worth searching
		// is in range.
		if (route != null && route.hasAcceptableRoute()) {
			state = JobState.Exploring;
			return new AntMove(context.getTimestamp(), route.getMoveRoute());
		} else if (target != null) {
			state = JobState.Waiting;
			return new AntMove(context.getTimestamp(), scg.getStaticMoveRoute(context.getHuman()
					.getPosition(), target.getID()));
		} else {
			state = JobState.ExploringRandom;
			return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
		}
	}

	@Override
	public String getJobName() {
		return this.getClass().getName();
	}

	private void getTargetRoad() {
		// The area the agent stands in gives both the route start and the centre of the candidate
		// scan.
		Area here = (Area) context.getHuman().getPosition((WorldModel) context.getWorld());

		// keep the current target if it is still worth going to
		if (target != null
				&& !lmc.hasAreaBeenRecentlyVisited(target.getID(), RECENT_TIME_LEVEL)
				&& !hasArrivedTargetRoad(here)) {
			BuildingCondition condition = bcc.getBuildingCondition(target.getID());
			if (condition != null && condition.isWorthyOfSearch()) {
				if (((Building) target).isOnFire()) {
					log.error("Target is on fire, but worthyOfSearch!!");
				}
				// The route is recomputed from the current position on each step, even when the
				// target is kept.
				route = arc.search(here.getID(), here.getX(), here.getY(), target.getID());
				if (route.hasAcceptableRoute()) {
					// do not change target
					return;
				}
			}
		}

		// Buildings that hold another agent in sight are excluded from the candidates below.
		Set<Building> agentBuildingLocations = new HashSet<Building>();
		for (Human agent : csd.getAgentsInSight()) {
			StandardEntity location = agent.getPosition(world);
			if (location instanceof Building) {
				agentBuildingLocations.add((Building) location);
			}
		}

		/* Target has not been assigned, choose new target */
		List<AreaNode> areasToSearch = new ArrayList<AreaNode>();
		for (StandardEntity entity : world.getObjectsInRange(here.getX(), here.getY(),
				searchRange)) {
			if (!(entity instanceof Building)) {
				continue;
			}
			if (entity instanceof Refuge) {
				continue;
			}
			if (entity.equals(target)) {
				// target should be evaluated by now
				continue;
			}
			if (bnc.isBuildingWithNoCivilian(entity.getID())) {
				continue;
			}

			BuildingCondition condition = bcc.getBuildingCondition(entity.getID());
			if (condition == null) {
				log.error("Can't get building condition for " + entity);
				continue;
			}
			if (!condition.isWorthyOfSearch()) {
				continue;
			}

			AreaNode node = lmc.getAreaNode(entity.getID());
			if (node != null) {
				if (!agentBuildingLocations.contains(node.getArea())) {
					areasToSearch.add(node);
				}
			} else {
				log.error("node null!! " + entity);
				continue;
			}
		}
		// sort the list
		Collections.sort(areasToSearch, new AreaNodeComparator(context, partition));

		// Sorting happens before truncation, so the ten entries kept are the best ranked ones, not
		// the first ones found.
		if (areasToSearch.size() > MAX_CANDITATE_SIZE) {
			areasToSearch = areasToSearch.subList(0, MAX_CANDITATE_SIZE);
		}

		/*
		 * If cannot find any building worth searching within area node,
		 * extend it! (No harm to be done)
		 */
		if (areasToSearch.size() != 0) {
			for (AreaNode node : areasToSearch) {
				if (node.getArea().equals(target)) {
					// ignore target
					continue;
				}

				// Candidates are tried in ranked order, and the first acceptable route ends the
				// search; later candidates are not routed.
				route = arc.search(here.getID(), here.getX(), here.getY(), node.getArea().getID());
				if (route.hasAcceptableRoute()) {
					target = node.getArea();
					return;
				} else {
					// Each failed search clears the target, so the fallback below can tell that no
					// candidate was reachable.
					target = null;
				}
			}
			// just increase search range first
			this.increaseSearchRange();
			if (target == null) {
				if (areasToSearch.size() != 0) {
					// Fallback: the best ranked candidate becomes the target while route still
					// holds the last failed search, so execute takes the static-route branch.
					target = areasToSearch.get(0).getArea();
					return;
				} else {
					// should never reach here.
					log.error("Fail to find search target!!");
				}
			} else {
				log.error("Target:" + target + " areasToSearch:" + areasToSearch);
			}
		} else {
			// Nothing worth searching is in range, so both fields are cleared and execute falls to
			// a random walk; the wider radius applies on the next call.
			route = null;
			target = null;
			this.increaseSearchRange();
		}

	}

	/**
	 * Search range is increased with the help of SEARCH_RANGE_EXTENDER One can
	 * configure the number.
	 */
	private void increaseSearchRange() {
		// Example: 950000 becomes 1000000 and logs once; later calls leave it at 1000000 because
		// this guard fails.
		if (searchRange < MAX_SEARCH_RANGE) {
			searchRange += SEARCH_RANGE_EXTENDER;
			if (searchRange >= MAX_SEARCH_RANGE) {
				log.info("SEARCH_RANGE is already very far!!" + searchRange);
			}
		}
	}

	/**
	 * True only when the agent's current area is the target itself.
	 */
	private boolean hasArrivedTargetRoad(Area here) {
		if (target == null) {
			return false;
		}

		if (here.equals(target)) {
			return true;
		} else {
			return false;
		}
	}
}
