/*
 * Drives AmbulanceKernelComponent once each time shouldExecute is called. The method always
 * returns false, so this job never requests a command of its own; its effect comes entirely from
 * perform().
 */
package ant.agent.job.at;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.job.AntAmbulanceTeamJob;
import ant.component.at.AmbulanceKernelComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmbulanceKernelJob extends AntAmbulanceTeamJob {
	
	private static Log log = LogFactory.getLog(AmbulanceKernelJob.class);
	private AmbulanceKernelComponent akc;
	
	public AmbulanceKernelJob(AgentContext context) {
		super(context);
		this.akc = (AmbulanceKernelComponent) context.getAntComponentKit()
				.getAntComponent(AmbulanceKernelComponent.class);
	}

	@Override
	public boolean shouldExecute() {
		akc.perform();
		return false;
	}

	/**
	 * Holds no state, so there is nothing to reset when suspended.
	 */
	@Override
	public void overtaken() {
	}

	@Override
	public AntCommand execute() {
		// NOTE Never used
		return null;
	}

	@Override
	public String getJobName() {
		return "AmbulanceKernelJob";
	}

}
