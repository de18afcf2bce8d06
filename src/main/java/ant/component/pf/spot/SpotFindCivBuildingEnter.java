/*
 * Spot asking an agent to enter a building to search for civilians. triggerUpdate checks four
 * independent conditions, and any one of them marks it done: an agent reports a location at the
 * building, the building is flagged as having no civilians, the location map records a visit, or
 * the building has ever been seen on fire. All four checks run on each call until the spot is
 * done. Equality depends only on the target building.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.BuildingWithNoCivilianComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.LocationMapComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class SpotFindCivBuildingEnter extends AbstractSpot {

	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(SpotFindCivBuildingEnter.class);

	private Building tar;

	private BuildingWithNoCivilianComponent bnc;
	private LocationMapComponent lmc;
	@SuppressWarnings("unused")
	private ChangeSetDetailComponent csd;
	private BuildingConditionComponent bcc;

	public SpotFindCivBuildingEnter(AgentContext context, Building b) {
		super(context);
		this.tar = b;

		this.bnc = context.getAntComponentKit().getBuildingWithNoCivilianComponent();
		this.lmc = context.getAntComponentKit().getLocationMapComponent();
		this.bcc = context.getAntComponentKit().getBuildingConditionComponent();
	}

	@Override
	public SpotType getType() {
		return SpotType.FindCivBuildingEnter;
	}

	public Building getTargetBuilding() {
		return tar;
	}

	@Override
	public void triggerUpdate() {
		if (this.isDone) {
			return;
		}

		// trigger 1 :
		// Done エージェントがこの建物に到着した場合
		for (Human h : this.agentset) {
			// Every updated location entry of every agent is checked, so merely passing through
			// the building counts.
			for (AgentLocationComponent.AgentLocationInfo ali : alc.getUpdatedAgentLocationInfos(h.getID())) {
				EntityID loc = ali.getLocation();
				if (tar.getID().equals(loc)) {
					this.done();
				}
			}
		}

		// Marked for DONE : NO Civilian
		if (bnc.isBuildingWithNoCivilian(this.tar.getID())) {
			// Once the building is flagged as having no civilians, entering it has nothing left to
			// find.
			this.done();
		}

		// Marked for dONE : ALready visited
		if (this.lmc.getAreaNode(this.tar.getID()).getVisitCount() != 0) {
			this.done();
		}

		BuildingConditionComponent.BuildingCondition tarbc = this.bcc.getBuildingCondition(this.tar.getID());
		/* Marked for DONE : 一回でも火災が見られた瞬間に、そのエリア状態が変化したので、忘れる */
		if (tarbc.isEverOnFire()) {
			this.done();
		}

	}

	@Override
	public EntityID getWhere() {
		return tar.getID();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the target building, consistent with equals.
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
		SpotFindCivBuildingEnter other = (SpotFindCivBuildingEnter) obj;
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
