/*
 * Placeholder ambulance team that asks the kernel only for an ambulance team entity and rests
 * every timestep; AntStandardLaunchTool connects it when no ambulance class is set.
 */
package ant.utils.agent;

import java.util.Collection;
import java.util.EnumSet;

import rescuecore2.messages.Command;
import rescuecore2.standard.components.StandardAgent;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.ChangeSet;

public class EmptyAmbulanceTeam extends StandardAgent<AmbulanceTeam> {
	@Override
	public String toString() {
		return "Empty Ambulance Team";
	}

	@Override
	protected void think(int time, ChangeSet changed, Collection<Command> heard) {
		sendRest(time);
	}

	@Override
	protected
	EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.AMBULANCE_TEAM);
	}

}
