/*
 * While the police force stands in a building, this job picks one blockade at a passable entrance
 * to clear. For each passable edge leading to a road with known blockades, it measures each
 * blockade in clear range against the edge's midpoint. The distance is 0 when the midpoint lies
 * inside the blockade, and the nearest blockade is kept. Unless the agent is stuck, only blockades
 * closer than ENTRANCE_BLOCK_DISTANCE count. execute clears the target chosen by the last
 * shouldExecute.
 */
package ant.agent.job.pf;

import ant.AgentContext;
import ant.agent.command.AntClear;
import ant.agent.command.AntCommand;
import ant.agent.job.AntPoliceForceJob;
import ant.agent.job.JobState;
import ant.agent.job.universal.AbstractStuckJob;
import ant.utils.blockade.RoadUtils;
import ant.utils.geo.GeoUtils;

import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

/**
 * 在建筑物里时清理堵住入口的blockade(入口road上, 盖住或靠近入口edge中点的); 被困(移动了却没走动)时清理离入口最近的。
 * 清理范围内没有就交给后面的job移动。
 */
public class PFStuckInBuildingJob extends AntPoliceForceJob {

	/** blockade离入口中点不到这么远就会挡住agent */
	private static final int ENTRANCE_BLOCK_DISTANCE = 2 * RoadUtils.RESCUE_AGENT_RADIUS;

	/**
	 * Set by shouldExecute, read by execute, and cleared by overtaken.
	 */
	private EntityID target;

	public PFStuckInBuildingJob(AgentContext context) {
		super(context);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
		target = null;
	}

	@Override
	public boolean shouldExecute() {
		// Reset first, so a target from an earlier step never survives once the agent has left the
		// building.
		target = null;
		StandardEntity here = agent.getPosition(context.getWorld());
		if (here instanceof Building) {
			target = getEntranceBlockade((Building) here,
					AbstractStuckJob.isStuck(context, PFStuckInRoadJob.CHECK_STEP));
		}
		state = target == null ? JobState.Inactive : JobState.MovingOutOfStuck;
		return target != null;
	}

	@Override
	public AntCommand execute() {
		return new AntClear(context.getTimestamp(), target);
	}

	@Override
	public String getJobName() {
		return PFStuckInBuildingJob.class.getName();
	}

	/**
	 * @param stuck 被困时入口附近的blockade都算
	 * @return 清理范围内离入口最近的blockade
	 */
	private EntityID getEntranceBlockade(Building building, boolean stuck) {
		EntityID pick = null;
		double min = Double.MAX_VALUE;
		for (Edge e : building.getEdges()) {
			// The neighbour is looked up only for passable edges. Walls give null and are skipped
			// by the check below.
			StandardEntity next = e.isPassable() ? context.getWorld().getEntity(e.getNeighbour()) : null;
			if (!(next instanceof Road) || !((Road) next).isBlockadesDefined()) {
				continue;
			}
			// Integer midpoint; for example, an edge from (100, 0) to (201, 0) gives (150, 0).
			int mx = (e.getStartX() + e.getEndX()) / 2;
			int my = (e.getStartY() + e.getEndY()) / 2;
			for (EntityID id : ((Road) next).getBlockades()) {
				Blockade b = (Blockade) context.getWorld().getEntity(id);
				if (!behavior.isInClearRange(b)) {
					continue;
				}
				// A blockade covering the midpoint scores 0, so it ranks ahead of any that merely
				// lie near it.
				double d = GeoUtils.inPolygon(b.getApexes(), mx, my) ? 0 : behavior.getMinDistanceToBlockade(mx, my, b);
				// When not stuck, a blockade at or beyond twice the agent radius from the midpoint
				// is ignored. When stuck, the nearest in clear range is taken whatever its
				// distance.
				if ((stuck || d < ENTRANCE_BLOCK_DISTANCE) && d < min) {
					min = d;
					pick = id;
				}
			}
		}
		return pick;
	}
}
