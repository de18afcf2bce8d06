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
import ant.component.universal.LocationMapComponent;
import ant.component.universal.LocationMapComponent.AreaNode;
import ant.component.universal.LocationMapComponent.AreaNodeComparator;
import ant.map.component.AbstractRouteComponent;
import ant.map.component.StaticCityGraphComponent;
import ant.map.objects.RouteResult;
import ant.map.partition.Partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

/**
 * This class
 * 		- Find an area worth of search
 * 		- and keep the target and go toward it until it is reached, recently visited,
 * 		  unreachable or no longer worth searching.
 * 
 * @param <E> type of this job agent
 */
public class SearchJobForATAndFB<E extends Human> extends AbstractJob<E> {
	private static Log log = LogFactory.getLog(SearchJobForATAndFB.class);

	/**
	 * Same range rule as the other search job: 500000 grows by 50000 per increase and stops at
	 * 1000000.
	 */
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
	/**
	 * With fewer candidates than this, the range is widened before routes are tried.
	 */
	private static final int MIN_CANDIDATE_SIZE = 3;

	/** Avoid searching unreachable area. */
	private static final int UNREACHABLE_AREA_IGNORE_INTERVAL = 30;

	/** Short ignore interval for candidate areas that had no acceptable route. */
	private static final int SHORTIME_IGNORE_INTERVAL = 8;

	private AbstractRouteComponent arc;
	private LocationMapComponent lmc;
	private BuildingWithNoCivilianComponent bnc;
	private BuildingConditionComponent bcc;
	private StaticCityGraphComponent scg;
	
	private int searchRange;
	
	/** Target area (a building) the job agent is heading to. */
	private Area target;
	/** Path toward the target. */
	private List<EntityID> path;
	
	/** True once a static route has been tried after the route search to the target failed. */
	private boolean moveFailedTry = false;

	private Partition partition;
	
	/** Area long time no be able to reach to. */
	private Map<EntityID, Integer> unreachableArea;
	/** Area short time no be able to reach to.*/
	private Map<EntityID, Integer> shortimeIgnoreArea;

	private StandardWorldModel world;

	public SearchJobForATAndFB(AgentContext context) {
		super(context);
		world = context.getWorld();
		arc = context.getAntComponentKit().getAbstractRouteComponent();
		lmc = (LocationMapComponent) context.getAntComponentKit().getAntComponent(LocationMapComponent.class);
		bnc = (BuildingWithNoCivilianComponent) context.getAntComponentKit().getAntComponent(
				BuildingWithNoCivilianComponent.class);
		bcc = (BuildingConditionComponent) context.getAntComponentKit().getAntComponent(
				BuildingConditionComponent.class);
		scg = context.getAntComponentKit().getStaticCityGraphComponent();
		
		AgentPartitionAssignComponent apa = (AgentPartitionAssignComponent) context.getAntComponentKit()
				.getAntComponent(AgentPartitionAssignComponent.class);
		partition = apa.getPartition(context.getAgentID());
		
		searchRange = SearchJobForATAndFB.INITIAL_SEARCH_RANGE;
		
		unreachableArea = new HashMap<EntityID, Integer>();
		shortimeIgnoreArea = new HashMap<EntityID, Integer>();
	}

	@Override
	public boolean shouldExecute() {
		// Cleared every step so execute() never reuses a path from an earlier step.
		path = null;
		/* First keep going toward the target if any; */
		if(isKeepingTarget()) {
			state = JobState.Exploring;
			return true;
		} 
		/* If failed, select a new target, and get into that area; */
		moveFailedTry = false;
		target = this.getNextTarget();
		if (target != null) {
			state = JobState.Exploring;
			return true;
		}

		// Any state other than Exploring makes execute() walk randomly.
		state = JobState.ExploringRandom;
		return true;
	}
	
	/**
	 * Check if keep going toward the last target.
	 * 
	 * True on
	 * 	1. last target exists, and
	 * 	2. target has not been recently visited, and
	 * 	3. not arrived yet.
	 * 
	 *  and after that, check the path and update it if any.
	 *  
	 * @return	True if keeping going toward the last target, False otherwise.
	 * 			Also return false if the target is existing but unreachable.
	 */
	private boolean isKeepingTarget() {
		Area here = (Area) context.getHuman().getPosition((WorldModel) context.getWorld());

		// Target has been set and has been not recently visited, and not arrived yet
		if (target != null 
				&& !lmc.hasAreaBeenRecentlyVisited(target.getID(), RECENT_TIME_LEVEL)
				&& !isTargetReached(here)) {
			BuildingCondition condition = bcc.getBuildingCondition(target.getID());
			// The target is worthy of searching.
			if (condition != null && condition.isWorthyOfSearch()) {
				if (((Building) target).isOnFire()) {
					log.error("Target is on fire, but worthyOfSearch!!");
				}
				
				RouteResult route = arc.search(here.getID(), here.getX(), here.getY(), target.getID());
				// then check the path, and update it if any.
				if (route.hasAcceptableRoute()) {
					path = route.getMoveRoute();
					return true;
				} else {
					// try once with the static route toward the target.
					if (!moveFailedTry) {
						moveFailedTry = true;
						// First failure: keep the target and try the static route once.
						path = scg.getStaticMoveRoute(context.getHuman().getPosition(), target.getID());
						return true;
					} else {
						// the route search failed again, so
						// the area is unreachable, add to the unreachable area list.
						addUnreachableArea(target);
						// Second failure: the target is skipped for
						// UNREACHABLE_AREA_IGNORE_INTERVAL steps and a new one is selected this
						// step.
						path = null;
						return false;
					}
				}
			}
		}
		return false;
	}

	private Area getNextTarget() {
		Area here = (Area) context.getHuman().getPosition((WorldModel)context.getWorld());

		/* Target has not been assigned, choose new target */
		List<AreaNode> areasToSearch = new ArrayList<AreaNode>();
		for (StandardEntity entity : world.getObjectsInRange(here.getX(), here.getY(), searchRange)) {
			if (!(entity instanceof Building)) {
				continue;
			}
			if (entity instanceof Refuge) {
				continue;
			}
			// The old target was just rejected by isKeepingTarget(), so it is not picked again
			// this step.
			if (entity.equals(target)) {
				continue;
			}
			if (bnc.isBuildingWithNoCivilian(entity.getID())) {
				continue;
			}
			// Don't want to go to the area which was found unreachable recently
			if (this.isUnreachableArea((Building)entity)) {
				continue;
			}
			// Don't want to go to the area which had no acceptable route a short time ago
			if (this.isShortTimeIgnore((Building)entity)) {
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
				areasToSearch.add(node);
			} else {
				log.error("node null!! " + entity);
				continue;
			}
		}

		// sort the list
		Collections.sort(areasToSearch, new AreaNodeComparator(context, partition));
		
		// Only the best 10 candidates are route-searched.
		if (areasToSearch.size() > MAX_CANDITATE_SIZE) {
			areasToSearch = areasToSearch.subList(0, MAX_CANDITATE_SIZE);
		} else if ( areasToSearch.size() < MIN_CANDIDATE_SIZE){
			// just increase search range first, as there is not many.
			this.increaseSearchRange();
		}

		
		// path is set only when a candidate with an acceptable route is returned.
		path = null;
		RouteResult route;
		if (areasToSearch.size() != 0) {
			for (AreaNode node : areasToSearch) {
				route = arc.search(here.getID(), here.getX(), here.getY(), node.getArea().getID());
				if (route.hasAcceptableRoute()) {
					path = route.getMoveRoute();
					return node.getArea();
				} else {
					// Make a short time ignore if there is no acceptable route
					this.addShortTimeIgnore(node.getArea());
				}
			}
		} 
		// just increase search range.
		this.increaseSearchRange();
		return null;
	}
	

	// ************************************************************ //
	/* For short time ignore */
	// ************************************************************ //
	/**
	 * Find out if should ignore the building. Using the SHORTIME_IGNORE_INTERVAL.
	 * @param area	area with building to check
	 * @return	True if need to ignore, False if should not ignore (which leads to searching).
	 */
	private boolean isShortTimeIgnore(Area area) {
		if (shortimeIgnoreArea.containsKey(area.getID())) {
			int time = shortimeIgnoreArea.get(area.getID());
			// Elapsed steps since the last failure. The area is ignored while this is below the
			// interval.
			if (context.getTimestamp() - time < SHORTIME_IGNORE_INTERVAL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add to shortTimeIgnore.
	 * @param area	area with the building
	 */
	private void addShortTimeIgnore(Area area) {
		// Keeps the latest failure step; an entry only moves forward. Entries are never removed,
		// so expiry depends on the timestamp check alone.
		if (!shortimeIgnoreArea.containsKey(area.getID())) {
			shortimeIgnoreArea.put(area.getID(), context.getTimestamp());
		} else {
			int time = shortimeIgnoreArea.get(area.getID());
			if (time < context.getTimestamp()) {
				shortimeIgnoreArea.put(area.getID(), context.getTimestamp());
			}
		}
	}
	
	// ************************************************************ //
	/* For long time unreachable area */
	// ************************************************************ //
	private boolean isUnreachableArea(Area area) {
		if (unreachableArea.containsKey(area.getID())) {
			int time = unreachableArea.get(area.getID());
			if (context.getTimestamp() - time < UNREACHABLE_AREA_IGNORE_INTERVAL) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rule as addShortTimeIgnore: the latest step is kept and entries are never removed.
	 */
	private void addUnreachableArea(Area area) {
		if (!unreachableArea.containsKey(area.getID())) {
			unreachableArea.put(area.getID(), context.getTimestamp());
		} else {
			int time = unreachableArea.get(area.getID());
			if (time < context.getTimestamp()) {
				unreachableArea.put(area.getID(), context.getTimestamp());
			}
		}
	}
	
	
	// ************************************************************ //
	/* For search range extension */
	// ************************************************************ //
	/**
	 * Search range is increased with the help of SEARCH_RANGE_EXTENDER One can
	 * configure the number.
	 */
	private void increaseSearchRange() {
		// Growth stops exactly at MAX_SEARCH_RANGE, because 500000 plus multiples of 50000 lands
		// on 1000000.
		if (searchRange < MAX_SEARCH_RANGE) {
			searchRange += SEARCH_RANGE_EXTENDER;
			if (searchRange >= MAX_SEARCH_RANGE) {
				log.info("SEARCH_RANGE is already very far!!" + searchRange);
			}
		}
	}

	
	// ************************************************************ //
	/* Target logic related */
	// ************************************************************ //	
	private boolean isTargetReached(Area here) {
		if (target == null) {
			return false;
		}
		if (here.equals(target)) {
			return true;
		}
		return false;
	}
	
	
	// ************************************************************ //
	/* Command execute and override */
	// ************************************************************ //	
	@Override
	public AntCommand execute() {
		// The path is used only in Exploring state. A null path there is logged and falls through
		// to a random walk.
		if (state.equals(JobState.Exploring)) {
			if (path != null) {
				return new AntMove(context.getTimestamp(), path);
			} else {
				log.error("path is null!");
			}
		}
		return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
	}


	/**
	 * moveFailedTry is left as is. With target null, the next shouldExecute() chooses a new target
	 * and resets it.
	 */
	@Override
	public void overtaken() {
		state = JobState.Inactive;
		target = null;
		path = null;
	}
	
	
	@Override
	public String getJobName() {
		return this.getClass().getName();
	}

	
}
