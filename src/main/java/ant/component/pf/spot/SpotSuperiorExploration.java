/*
 * Represents the exploration of a whole ObjectiveJigsaw region, which is finished when a police
 * force is found inside it. Each triggerUpdate goes through the police forces that are not buried
 * and finishes the spot as soon as one's last known location is part of the region's jigsaw
 * object. The reported location is the centre of that object, and equality depends only on the
 * ObjectiveJigsaw.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.universal.JamComponent;

import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * this spot is used to define the whole-situation superior exploration
 */
public class SpotSuperiorExploration extends AbstractSpot {

	private ObjectiveJigsaw oj;
	
	public SpotSuperiorExploration(AgentContext context, ObjectiveJigsaw oj) {
		super(context);
		this.oj = oj;
	}

	@Override
	public SpotType getType() {
		return SpotType.SuperiorExploration;
	}

	@Override
	public void triggerUpdate() {
		if (isDone)
			return;
		
		for (Human h : pfset){
			// A buried police force is skipped even if its last location lies inside the region,
			// because it cannot have explored it.
			if (jc.getJam(h.getID()).getState() == JamComponent.JamState.Buried)
				continue;
			EntityID where = alc.getAgentLastLocation(h.getID());
			// Only the last known location is tested, so a police force that crossed the region
			// between updates does not finish the spot.
			if(oj.getJigsawObject().contains(where)){
				done();
				break;
			}
		}
	}

	@Override
	public EntityID getWhere() {
		// Reports the ID of the jigsaw object's centre entity as the place to go, rather than any
		// particular area inside the region.
		return oj.getJigsawObject().getCenter().getID();
	}

	@Override
	public String toString() {
		return "SpotSuperiorExploration [oj=" + oj + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null objective the hash is 31, matching equals, which treats two null objectives
		// as equal.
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
		SpotSuperiorExploration other = (SpotSuperiorExploration) obj;
		if (oj == null) {
			if (other.oj != null)
				return false;
		} else if (!oj.equals(other.oj))
			return false;
		return true;
	}



}
