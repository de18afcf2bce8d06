/*
 * Spot for watching a building, with a timeout that counts from a step given by the caller rather
 * than from the creation timestamp. Equality depends only on the building.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * Done when an agent reaches the building or an adjacent area, or after
 * OVERTIME steps.
 */
public class SpotBuildingObserving extends AbstractSpot {

	private static final int OVERTIME = 30;

	private Building tar;

	/**
	 * Start step for the OVERTIME window, supplied by the caller and independent of the inherited
	 * creation timestamp.
	 */
	private int time;

	public SpotBuildingObserving(AgentContext context, Building b, int time) {
		super(context);
		this.tar = b;
		this.time = time;
	}

	@Override
	public SpotType getType() {
		return SpotType.BuildingObserving;
	}

	@Override
	public void triggerUpdate() {
		if (this.isDone) {
			return;
		}

		// For example, with time 10 the spot times out at step 40 or later; the timeout is checked
		// before any location scan.
		if (context.getTimestamp() - this.time >= OVERTIME) {
			this.done();
			return;
		}

		for (Human h : this.agentset) {
			for (AgentLocationComponent.AgentLocationInfo ali : alc.getUpdatedAgentLocationInfos(h
					.getID())) {
				EntityID loc = ali.getLocation();
				if (tar.getID().equals(loc)) {
					this.done();
				} else {
					// A non-null edge means the reported area borders the building, which is
					// enough to observe it without entering.
					if (tar.getEdgeTo(loc) != null) {
						this.done();
					}
				}
			}
		}
	}

	public Building getTargetBuilding() {
		return tar;
	}

	@Override
	public EntityID getWhere() {
		return tar.getID();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tar == null) ? 0 : tar.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// The start time is ignored, so two spots for the same building with different start steps
		// are equal.
		SpotBuildingObserving other = (SpotBuildingObserving) obj;
		if (tar == null) {
			if (other.tar != null) {
				return false;
			}
		} else if (!tar.equals(other.tar)) {
			return false;
		}
		return true;
	}

}
