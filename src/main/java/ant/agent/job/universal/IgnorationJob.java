/*
 * Keeps the agent idle by sending a rest command for the current timestamp in every cycle the job
 * applies.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.command.AntCommand;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;

import rescuecore2.standard.entities.Human;

/**
 * 在ignore时间用，什么也不要干
 * @see Job
 * 
 *
 */
public class IgnorationJob<E extends Human>extends AbstractJob<E>{
	public IgnorationJob (AgentContext context){
		super(context);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute() {
		//when timestep < ignoretime, execute
		if (context.getTimestamp() < ConfigKey.getIgnoreTime(context.getConfig())){
			return true;
		}
		//when buried or hp <= 0, execute
		if (context.getHuman().isBuriednessDefined() && context.getHuman().getBuriedness() > 0){
			return true;
		}
		if(context.getHuman().isHPDefined() && context.getHuman().getHP() <= 0){
			return true;
		}
		return false;
	}

	@Override
	public AntCommand execute() {
		return new AntRest(context.getTimestamp());
		
	}
	
	@Override
	public String getJobName(){
		return IgnorationJob.class.getName();
	}

}
