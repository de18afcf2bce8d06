/*
 * Ant agent that always answers think with a rest command stamped with the context's current
 * timestamp.
 */
package ant.utils.agent;

import ant.AbstractAntAgent;
import ant.agent.command.AntCommand;
import ant.agent.command.AntRest;

import rescuecore2.standard.entities.Human;

public class DummyAntAgent<E extends Human> extends AbstractAntAgent<E> {

	@Override
	public AntCommand think() {
		return new AntRest(context.getTimestamp());
	}
	

}
