/*
 * A fire brigade agent that asks the kernel only for FIRE_BRIGADE entities. On every cycle it
 * sends a rest command for the current time and ignores the changes and messages it receives.
 */
package ant.utils.agent;

import java.util.Collection;
import java.util.EnumSet;

import rescuecore2.messages.Command;
import rescuecore2.standard.components.StandardAgent;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.ChangeSet;

public class EmptyFireBrigade extends StandardAgent<FireBrigade> {

	public EmptyFireBrigade() {
		super();
	}

	@Override
	public String toString() {
		return "Empty fire brigade";
	}

	@Override
	protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.FIRE_BRIGADE);
	}

	@Override
	protected void think(int time, ChangeSet changed, Collection<Command> heard) {
		sendRest(time);
	}

}
