/*
 * Makes a buried agent rest. shouldExecute claims the cycle whenever buriedness is defined and
 * above zero, setting BuriedResting, and execute then returns a rest command for the current
 * timestamp.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;

import rescuecore2.standard.entities.Human;

/**
 * Buried agent job
 *
 * @see Job
 *
 * @param <E>
 *             entity type.
 */
public class AgentBuriedJob<E extends Human>extends AbstractJob<E>{
	/** me, a buried agent. */
	private Human me;


	public AgentBuriedJob (AgentContext context) {
		super(context);
		me = context.getHuman();
	}

	@Override
	public String getJobName () {
		return "RoutineMessageJob";
	}

	/**
	 * overtaken and overleap both return the job to Inactive, so nothing carries over once burial
	 * ends.
	 */
	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public void overleap() {
		super.overleap();
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute () {
		// if buried, execute, else, shouldn't execute.
		if (me.isBuriednessDefined()  && me.getBuriedness() > 0) {
			state = JobState.BuriedResting;
			return true;
		}
		return false;
	}

	@Override
	public AntCommand execute () {
		return new AntRest(context.getTimestamp());
	}

}
