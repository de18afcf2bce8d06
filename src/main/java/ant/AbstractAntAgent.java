/*
 * Base for agents of one Human subtype: initial stores the shared AgentContext and caches its
 * world model, and the accessors then read identity, type, time and the component kit from that
 * context, so initial must run before any of them. Subclasses supply think, which yields the
 * cycle's command.
 */
package ant;

import ant.agent.command.AntCommand;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public abstract class AbstractAntAgent<E extends Human> {

	protected AgentContext context;
	protected StandardWorldModel world;

	public void initial(final AgentContext context) {
		this.context = context;
		world = context.getWorld();
	}

	public final Human me() {
		return context.getHuman();
	}

	public final StandardEntityURN getAgentType() {
		return context.getAgentType();
	}

	public final EntityID getID() {
		return context.getAgentID();
	}

	public final int getTime() {
		return context.getTimestamp();
	}

	public final AgentContext getContext() {
		return context;
	}

	public abstract AntCommand think();

	public final AntComponentKit kit() {
		return context.getAntComponentKit();
	}
}
