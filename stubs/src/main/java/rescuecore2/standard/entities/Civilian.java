// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Civilian extends Human {
	private static final long serialVersionUID = 1L;

	public Civilian(EntityID id) {
		super(id);
	}

	@Override
	public StandardEntityURN getStandardURN() {
		return StandardEntityURN.CIVILIAN;
	}

	@Override
	protected StandardEntity newInstance() {
		return new Civilian(getID());
	}
}
