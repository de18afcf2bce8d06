/*
 * Binds CommonAgent to the police force. It gives the component kit the POLICE_FORCE type and
 * requests control of that entity type only.
 */
package ant.agent;

import ant.AbstractAntAgent;

import java.util.EnumSet;

import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.StandardEntityURN;

public class CommonPoliceForce extends CommonAgent<PoliceForce> {

	public CommonPoliceForce(final AbstractAntAgent<PoliceForce> ant) {
		super(ant);
	}

	@Override
	public StandardEntityURN getAgentType() {
		return StandardEntityURN.POLICE_FORCE;
	}

	/**
	 * The kernel matches this agent only to police force entities.
	 */
	@Override
	protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.POLICE_FORCE);
	}

	@Override
	public String toString() {
		return "Common police force";
	}
}
