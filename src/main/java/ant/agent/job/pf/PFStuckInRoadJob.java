/*
 * A police job for roads. When the agent stands inside a blockade polygon, or its last CHECK_STEP
 * steps show it stuck, the job selects a blockade around the agent at CleanLevel.All. execute then
 * clears it. With no target, the job stays inactive and leaves movement to later jobs.
 */
package ant.agent.job.pf;

import ant.AgentContext;
import ant.agent.behavior.PFBehavior.CleanLevel;
import ant.agent.command.AntClear;
import ant.agent.command.AntCommand;
import ant.agent.job.AntPoliceForceJob;
import ant.agent.job.JobState;
import ant.agent.job.universal.AbstractStuckJob;
import ant.utils.geo.GeoUtils;

import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

/**
 * 在路上被困(站在blockade里, 或最近几次移动都没走动)时清理身边的blockade: 困住agent(包括自己)的优先, 其次靠近agent的。
 * 没有可清理的就交给后面的job移动。PF不发送被困消息(JamComponent不接受PF被困)。
 */
public class PFStuckInRoadJob extends AntPoliceForceJob {
	/** 检查最近几个周期 */
	static final int CHECK_STEP = 2;

	private EntityID target;

	public PFStuckInRoadJob(AgentContext context) {
		super(context);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
		target = null;
	}

	@Override
	public boolean shouldExecute() {
		// Reset, so a target from an earlier step is not reused once the agent is no longer stuck.
		target = null;
		StandardEntity here = agent.getPosition(context.getWorld());
		// Because of short-circuit evaluation, the stuck history is checked only when the agent is
		// not already inside a blockade.
		if (here instanceof Road && (isInBlockade((Road) here) || AbstractStuckJob.isStuck(context, CHECK_STEP))) {
			target = behavior.cleverAroundBlockadeSelect(CleanLevel.All);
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
		return PFStuckInRoadJob.class.getName();
	}

	/**
	 * Returns false when the road's blockades are unknown. Otherwise it tests the agent's position
	 * against each blockade's polygon.
	 */
	private boolean isInBlockade(Road here) {
		if (!here.isBlockadesDefined()) {
			return false;
		}
		for (EntityID id : here.getBlockades()) {
			Blockade b = (Blockade) context.getWorld().getEntity(id);
			if (GeoUtils.inPolygon(b.getApexes(), agent.getX(), agent.getY())) {
				return true;
			}
		}
		return false;
	}
}
