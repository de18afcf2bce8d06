/*
 * Fallback job that claims every cycle and rests. It has no state for overtaken to reset, and
 * getJobName reports the runtime class, so subclasses get their own name.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;

import rescuecore2.standard.entities.Human;

/**
 * 无处不在的休整动作， 任何Agent任何时刻任何状态都可以。
 * 
 * 
 */
public class RestJob<E extends Human>extends AbstractJob<E>{
	public RestJob (AgentContext context) {
		super(context);
	}

	@Override
	public void overtaken () {

	}

	@Override
	public boolean shouldExecute () {
		return true;
	}

	@Override
	public AntCommand execute () {
		return new AntRest(context.getTimestamp());
	}

	@Override
	public String getJobName () {
		return this.getClass().getName();
	}

}
