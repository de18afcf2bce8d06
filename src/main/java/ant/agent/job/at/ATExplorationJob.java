/*
 * Picks an unexplored building for the ambulance to travel to, or a random walk, and turns that
 * choice into a move command. shouldExecute first advances the job state through getExceptedDo. It
 * then filters the unexplored buildings from ExplorationRecordComponent, dropping burning and
 * recently unreachable ones, and asks AgentMover for a route. The chosen path is kept in a field
 * so that execute, called after shouldExecute in the same step, can wrap it in an AntMove.
 * Buildings that cannot be routed to are recorded as unreachable with the current timestamp.
 */
package ant.agent.job.at;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.AntAmbulanceTeamJob;
import ant.agent.job.JobState;
import ant.component.at.Exploration;
import ant.component.at.ExplorationRecordComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

public class ATExplorationJob extends AntAmbulanceTeamJob {
	
	private static Log log = LogFactory.getLog(ATExplorationJob.class);
	
	/**
	 * A building marked unreachable longer ago than this many steps may be tried again, but only
	 * when every other candidate has been excluded.
	 */
	public static final int MIN_RETRAVEL_INTERVAL = 20;
	
	private AgentMover amover;
	private Exploration<Building> exploration;

	private List<EntityID> path;
	
	private ExplorationRecordComponent erc;
	
	public ATExplorationJob(AgentContext context) {
		super(context);
		this.erc = (ExplorationRecordComponent) context.
				getAntComponentKit().getAntComponent(ExplorationRecordComponent.class);
		this.amover = new AgentMover(context);
	}
	
	/**
	 * State transitions: Inactive or Exploring go to Exploring, StuckInBuilding goes to
	 * ExploringRandom, ExploringRandom goes back to Exploring, and any other state goes to
	 * Inactive.
	 */
	private  JobState getExceptedDo() {
		JobState ret = JobState.Inactive;
		
		if ((state == JobState.Inactive) ||
				(state == JobState.Exploring)) {
			ret = JobState.Exploring;
		}
		else if (state == JobState.StuckInBuilding) {
			ret = JobState.ExploringRandom;
		}
		else if (state == JobState.ExploringRandom)
			ret = JobState.Exploring;
		
		return ret;
	}
	
	/**
	 * Also refreshes the exploration field from the component, as a side effect of the check.
	 */
	private boolean isExplorationCompeted() {
		exploration = erc.getExplorationBuilding();
		return exploration.isExplorationCompeted();
	}

	/**
	 * Clearing path together with state makes the next shouldExecute start again from Exploring
	 * with a freshly searched route.
	 */
	@Override
	public void overtaken() {
		state = JobState.Inactive;
		path = null;
	}

	@Override
	public boolean shouldExecute() {
		// No exploration happens during the configured ignore period at the start of the run.
		if (context.getTimestamp() <= ConfigKey.getIgnoreTime(context.getConfig()))
			return false;
		
		state = getExceptedDo();
		
		if (((state == JobState.Inactive) || 
				(state == JobState.Exploring)) && isExplorationCompeted() == false) {
			exploration = erc.getExplorationBuilding();
			List<Building> buildings = exploration.getUnexploredEntities();
			
			List<Building> safeBuildings = DecisionManager.ignoreBurningBuildings(buildings);
			
			Set<StandardEntity> unreachableLocation = new HashSet<StandardEntity>(
					erc.getUnreachableLocation());
			// The first pass excludes every location currently on the unreachable list, however
			// old the entry is.
			safeBuildings.removeAll(unreachableLocation);

			// In the fallback, entries returned by getUnreachableLocationOlderThan are removed
			// from the exclusion set, so those buildings become candidates again. For example, at
			// step 100 the call passes 80.
			if (safeBuildings.isEmpty()) {
				safeBuildings = DecisionManager.ignoreBurningBuildings(buildings);
				unreachableLocation.removeAll(erc.getUnreachableLocationOlderThan(
						context.getTimestamp() - MIN_RETRAVEL_INTERVAL));
				safeBuildings.removeAll(unreachableLocation);
			}

			if (safeBuildings.isEmpty()) return false;

			// The first building in list order with an acceptable route wins. Each failure is
			// stored as unreachable at the current step, so the next call skips it.
			for (int i = 0; i < safeBuildings.size(); i++) {
				if (amover.canMove(safeBuildings.get(i).getID())) {
					path = amover.getPath();
					return true;
				}
				else {
					erc.addUnreachableLocation(safeBuildings.get(i), context.getTimestamp());
				}
			}
			return false;
		}
		
		// Reached with Exploring only once exploration is complete, and then false is returned;
		// only ExploringRandom produces a random path.
		if (state == JobState.ExploringRandom)
			path = amover.randomWalk();
		else
			return false;
		
		return true;
	}

	@Override
	public AntCommand execute() {
		// Depends on the path stored by shouldExecute in the same step; a missing path is logged
		// and yields no command.
		if ((state == JobState.Inactive) || (state == JobState.Exploring)) {
			if (path == null) {
				log.fatal("path == null");
				return null;
			}
			return (new AntMove(context.getTimestamp(), path));
		}
		else if (state == JobState.StuckInBuilding) {
			List<EntityID> path = new ArrayList<EntityID>();
			path.add(agent.getPosition());
			Area area = behavior.getMyPosition();
			return new AntMoveXY(context.getTimestamp(), path, area.getX(), area.getY());
		}
		else if (state == JobState.ExploringRandom) {
			return new AntMove(context.getTimestamp(), path);
		}
		return null;
	}

	@Override
	public String getJobName() {
		return "ATExplorationJob";
	}

	
}
