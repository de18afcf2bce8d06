/*
 * Spot at the centre of an ObjectiveJigsaw, done once any non-buried PF's last known location lies
 * inside the jigsaw object. getWhere gives the centre area, and equality depends only on the
 * jigsaw.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.universal.JamComponent;

import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class SpotHighlyJigsawArrive extends AbstractSpot{
	
	private ObjectiveJigsaw oj;
	
	public SpotHighlyJigsawArrive(AgentContext context, ObjectiveJigsaw oj) {
		super(context);
		this.oj = oj;
	}

	@Override
	public SpotType getType() {
		return SpotType.HighlyJigsawArrive;
	}

	@Override
	public EntityID getWhere() {
		return this.oj.getJigsawObject().getCenter().getID();
	}

	@Override
	public void triggerUpdate() {
		if(this.isDone) return;
		for(Human h: this.pfset) {
			// Buried PFs are skipped, so their last location never completes the spot.
			if(this.jc.getJam(h.getID()).getState() == JamComponent.JamState.Buried) {
				continue;
			}
			EntityID where = this.alc.getAgentLastLocation(h.getID());
			// Membership in the whole jigsaw object counts, not only the centre area returned by
			// getWhere.
			if(oj.getJigsawObject().contains(where)) {
				this.done();
				// Returns on the first PF found inside, since one arrival is enough.
				return;
			}
		}
		
	}

	@Override
	public String toString() {
		// Replaces the base format, so the printed form shows neither the spot type nor the done
		// flag.
		return "SpotHighlyJigsawArrive [oj=" + oj + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((oj == null) ? 0 : oj.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Two spots are equal when their jigsaws are equal, whatever their done state or creation
		// step.
		SpotHighlyJigsawArrive other = (SpotHighlyJigsawArrive) obj;
		if (oj == null) {
			if (other.oj != null)
				return false;
		} else if (!oj.equals(other.oj))
			return false;
		return true;
	}

	

}
