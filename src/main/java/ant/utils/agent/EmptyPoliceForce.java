/*
 * A police force agent that asks the kernel only for POLICE_FORCE entities. On every cycle it
 * sends a rest command for the current time and ignores the changes and messages it receives.
 */
package ant.utils.agent;

import java.util.Collection;
import java.util.EnumSet;

import rescuecore2.messages.Command;
import rescuecore2.standard.components.StandardAgent;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.ChangeSet;

public class EmptyPoliceForce extends StandardAgent<PoliceForce> {

	public EmptyPoliceForce() {
		super();
	}

	@Override
	public String toString() {
		return "Empty Police Force";
	}

	@Override
	protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.POLICE_FORCE);
	}

	@Override
	protected void think(int time, ChangeSet changed, Collection<Command> heard) {
		sendRest(time);
	}

}
