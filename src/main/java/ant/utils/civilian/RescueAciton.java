package ant.utils.civilian;

import ant.agent.job.JobState;
import rescuecore2.worldmodel.EntityID;

/**
 * The rescue action of one simulation step: the pair (JobState, target).
 */
public class RescueAciton {

	private final JobState state;

	private final EntityID target;

	public RescueAciton(JobState state, EntityID target) {
		this.state = state;
		this.target = target;
	}

	public JobState getState() {
		return state;
	}

	public EntityID getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return "RescueAciton[" + state + "," + target + "]";
	}
}
