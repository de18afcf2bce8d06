/*
 * Base for ambulance-team jobs that casts context.getBehavior() to ATBehavior, so construction
 * fails with ClassCastException for any other behavior type.
 */
package ant.agent.job;

import ant.AgentContext;
import ant.agent.behavior.ATBehavior;

import rescuecore2.standard.entities.AmbulanceTeam;

public abstract class AntAmbulanceTeamJob extends AbstractJob<AmbulanceTeam> {

	protected ATBehavior behavior;
	
	public AntAmbulanceTeamJob(AgentContext context) {
		super(context);
		this.behavior = (ATBehavior) context.getBehavior();
	}

}
