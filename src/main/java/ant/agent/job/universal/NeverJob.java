package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;

/**
 * To avoid avoid active, all NeverJob's shouldExcute methods return false, they just run some test code.
 * 
 * If some agent need binding job, active Job's shouldExecute can just return true instead of 
 * smart judgment.
 */
public abstract class NeverJob<E extends Human>extends AbstractJob<E>{
	/** 日志 */
	private static final Log log = LogFactory.getLog(NeverJob.class);

	public NeverJob (AgentContext context){
		super(context);
	}

	@Override
	public final AntCommand execute() {
		throw new RuntimeException("Should not executed");
	}


	@Override
	public void overleap() {
		super.overleap();
		state = JobState.Inactive;
	}
	
	@Override
	public final void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public final boolean shouldExecute() {
		executeInternal();
		return false;
	}
	protected abstract void executeInternal();
	
}
