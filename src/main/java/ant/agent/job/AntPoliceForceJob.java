/*
 * Base for police-force jobs that casts context.getBehavior() to PFBehavior, so construction fails
 * with ClassCastException for any other behavior type.
 */
package ant.agent.job;

import ant.AgentContext;
import ant.agent.behavior.PFBehavior;

import rescuecore2.standard.entities.PoliceForce;

public abstract class AntPoliceForceJob extends AbstractJob<PoliceForce> {

	protected PFBehavior behavior;
	
	public AntPoliceForceJob(AgentContext context) {
		super(context);
		this.behavior = (PFBehavior) context.getBehavior();
	}

}
