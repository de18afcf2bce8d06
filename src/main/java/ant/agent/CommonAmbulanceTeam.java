/*
 * Binds CommonAgent to the ambulance team. It gives the component kit the AMBULANCE_TEAM type and
 * requests control of that entity type only.
 */
package ant.agent;

import ant.AbstractAntAgent;

import java.util.EnumSet;

import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.StandardEntityURN;

public class CommonAmbulanceTeam extends CommonAgent<AmbulanceTeam> {

	public CommonAmbulanceTeam(final AbstractAntAgent<AmbulanceTeam> ant) {
		super(ant);
	}

	@Override
	public StandardEntityURN getAgentType() {
		return StandardEntityURN.AMBULANCE_TEAM;
	}

	/**
	 * The kernel matches this agent only to ambulance team entities.
	 */
	@Override
	protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.AMBULANCE_TEAM);
	}

	@Override
	public String toString() {
		return "Common ambulance team";
	}
}
