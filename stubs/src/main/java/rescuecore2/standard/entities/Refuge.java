// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Refuge extends Building {
	private static final long serialVersionUID = 1L;

	public Refuge(EntityID id) {
		super(id, StandardEntityURN.REFUGE);
	}

	@Override
	protected StandardEntity newInstance() {
		return new Refuge(getID());
	}
}
