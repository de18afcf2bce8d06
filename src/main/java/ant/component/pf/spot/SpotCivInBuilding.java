/*
 * Spot for a building that holds a given civilian. It is done once any agent reports a location at
 * the building, or once the building condition shows it currently on fire. The civilian ID takes
 * part only in equality and hashing, so the same building can hold a separate spot for each
 * civilian.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.BuildingConditionComponent;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class SpotCivInBuilding extends AbstractSpot {

	private Building building;
	private EntityID civid;

	private BuildingConditionComponent bcc;

	public SpotCivInBuilding(AgentContext context, Building b, EntityID civid) {
		super(context);
		this.building = b;
		this.civid = civid;

		// Building conditions are looked up on every triggerUpdate, so the latest fire state is
		// always used.
		this.bcc = context.getAntComponentKit().getBuildingConditionComponent();
	}

	@Override
	public SpotType getType() {
		return SpotType.CivInBuilding;
	}

	@Override
	public void triggerUpdate() {
		if (this.isDone) {
			return;
		}

		// Any agent type reaching the building completes the spot.
		for (Human h : this.agentset) {
			for (AgentLocationComponent.AgentLocationInfo ali : alc.getUpdatedAgentLocationInfos(h
					.getID())) {
				EntityID loc = ali.getLocation();
				if (building.getID().equals(loc)) {
					this.done();
				}
			}
		}

		// Done once the building is on fire
		BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(building.getID());
		// Uses the current fire state; getBuildingCondition must return a non-null condition for
		// this building, or this line fails.
		if (bc.isOnFire()) {
			this.done();
		}
	}

	@Override
	public EntityID getWhere() {
		return building.getID();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((building == null) ? 0 : building.hashCode());
		// Both the building and the civilian feed the hash, matching the two-field equals below.
		result = prime * result + ((civid == null) ? 0 : civid.hashCode());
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
		SpotCivInBuilding other = (SpotCivInBuilding) obj;
		if (building == null) {
			if (other.building != null) {
				return false;
			}
		} else if (!building.equals(other.building)) {
			return false;
		}
		if (civid == null) {
			if (other.civid != null) {
				return false;
			}
		} else if (!civid.equals(other.civid)) {
			return false;
		}
		return true;
	}

}
