/*
 * Binds CommonAgent to the fire brigade. It gives the component kit the FIRE_BRIGADE type and
 * requests control of that entity type only.
 */
package ant.agent;

import ant.AbstractAntAgent;

import java.util.EnumSet;

import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardEntityURN;

public class CommonFireBrigade extends CommonAgent<FireBrigade> {

	public CommonFireBrigade(final AbstractAntAgent<FireBrigade> ant) {
		super(ant);
	}

	@Override
	public StandardEntityURN getAgentType() {
		return StandardEntityURN.FIRE_BRIGADE;
	}

	/**
	 * The kernel matches this agent only to fire brigade entities.
	 */
	@Override
	protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
		return EnumSet.of(StandardEntityURN.FIRE_BRIGADE);
	}

	@Override
	public String toString() {
		return "Common fire brigade";
	}
}
