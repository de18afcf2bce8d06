/*
 * Base for fire-brigade jobs that casts context.getBehavior() to FBBehavior, so construction fails
 * with ClassCastException for any other behavior type.
 */
package ant.agent.job;

import ant.AgentContext;
import ant.agent.behavior.FBBehavior;

import rescuecore2.standard.entities.FireBrigade;

public abstract class AntFireBrigadeJob extends AbstractJob<FireBrigade> {

	protected FBBehavior behavior;
	
	public AntFireBrigadeJob(AgentContext context) {
		super(context);
		this.behavior = (FBBehavior) context.getBehavior();
	}

}
