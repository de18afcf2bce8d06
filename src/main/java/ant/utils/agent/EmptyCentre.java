/*
 * A standard agent bound to a Building that asks for fire stations, ambulance centres and police
 * offices. On every think cycle it only sends a rest command for the current time.
 */
package ant.utils.agent;

import java.util.Collection;
import java.util.EnumSet;

import rescuecore2.messages.Command;
import rescuecore2.standard.components.StandardAgent;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.ChangeSet;

public class EmptyCentre extends StandardAgent<Building> {

	@Override
	public String toString() {
		return "Empty centre";
	}

	@Override
	protected void think(int time, ChangeSet changed, Collection<Command> heard) {
		// The change set and heard commands are ignored, so the agent's behaviour never depends on
		// what it perceives.
		sendRest(time);
	}

	@Override
	protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.FIRE_STATION, StandardEntityURN.AMBULANCE_CENTRE, StandardEntityURN.POLICE_OFFICE);
	}

}
