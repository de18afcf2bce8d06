/*
 * A job for an ambulance agent that takes control only while the agent is buried. It then sets
 * BuriedResting and answers with a rest command for the current timestamp. When the agent is stuck
 * but not buried, it records StuckResting and still declines, so other logic handles movement.
 * Being overtaken resets it to Inactive.
 */
package ant.agent.job.at;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.utils.blockade.RoadUtils;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * 
 *         本AT被掩埋时原地休息；被堵住时只记录状态，不执行本任务。
 * 
 */
public class IsStuckOrBuriedCallHelpJob extends AbstractJob<Human> {

	private Human me;

	public IsStuckOrBuriedCallHelpJob(AgentContext context) {
		super(context);
		me = context.getHuman();
	}

	@Override
	public void overtaken() {
		// Losing control clears any resting state, so a stale BuriedResting or StuckResting does
		// not outlive the turn.
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute() {

		// The buried check comes first, so a buried agent that is also stuck is reported as
		// BuriedResting.
		if (behavior.isBuried()) {//如果被掩埋了，休息。否则会在 amb 的移动逻辑中判断是否被堵住。

			// 如果自己在一个被blockade包围的房子中，把入口blockade当成堵自己的。
			Area area = behavior.getMyPosition();
			if (area instanceof Building) {
				Building b = (Building) area;
				// Only a building with an entrance road is searched for the nearest blockade to
				// the agent's coordinates on that road.
				if (behavior.getEntranceRoad(b) != null) {
					EntityID id = RoadUtils.getNearestBlockadeInArea(context.getWorld(), behavior.x(), behavior.y(),
							behavior.getEntranceRoad(b));
					Blockade blockade = null;
					if (id != null) {
						blockade = (Blockade) context.getWorld().getEntity(id);
					}
				}
			}
			state = JobState.BuriedResting;
			return true;
		} else if (behavior.isStuck(false)) { // AT本身是否被堵住
			state = JobState.StuckResting;
			return false; // 另一个逻辑了

		}
		// When the agent is neither buried nor stuck, the state from the last call stays as it
		// was.
		return false;
	}

	@Override
	public AntCommand execute() {
		return new AntRest(context.getTimestamp());
	}

	@Override
	public String getJobName() {
		return IsStuckOrBuriedCallHelpJob.class.getName();
	}

}
