// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Road extends Area {
	private static final long serialVersionUID = 1L;

	public Road(EntityID id) {
		super(id);
	}

	public Road(Road other) {
		super(other);
	}

	@Override
	public StandardEntityURN getStandardURN() {
		return StandardEntityURN.ROAD;
	}

	@Override
	protected StandardEntity newInstance() {
		return new Road(getID());
	}
}
