// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class PoliceForce extends Human {
	private static final long serialVersionUID = 1L;

	public PoliceForce(EntityID id) {
		super(id);
	}

	@Override
	public StandardEntityURN getStandardURN() {
		return StandardEntityURN.POLICE_FORCE;
	}

	@Override
	protected StandardEntity newInstance() {
		return new PoliceForce(getID());
	}
}
