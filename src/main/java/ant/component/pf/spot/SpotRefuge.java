/*
 * Marks a refuge as a place a police force should reach, and finishes once one has. Each update
 * scans every police force that is not buried and checks all of its newly updated locations
 * against the refuge's jigsaw region. Equality and hashing depend only on the refuge, so two spots
 * for the same refuge count as duplicates in sets and maps.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.JamComponent;
import ant.map.jigsaw.JigsawAttach;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.worldmodel.EntityID;

public class SpotRefuge extends AbstractSpot {
	private static final Log log = LogFactory.getLog(SpotRefuge.class);
	private Refuge refuge;
	private JigsawAttach refJigsaw;
	
	public SpotRefuge(AgentContext context, Refuge refuge) {
		super(context);
		this.refuge = refuge;
		// The refuge's jigsaw region is resolved once, and triggerUpdate checks every location
		// against it.
		refJigsaw = (JigsawAttach) jimain.getJigsaw(refuge.getID());
	}
	
	@Override
	public SpotType getType() {
		return SpotType.Refuge;
	}

	@Override
	public void triggerUpdate() {
		if (isDone)
			return;
		// The label lets a single match leave both the agent loop and the location loop, so done()
		// runs at most once per update.
		noware:
		for (Human h : pfset){
			if (jc.getJam(h.getID()).getState() == JamComponent.JamState.Buried)
				continue;
			// All updated locations are checked, not just the last one, so a police force that
			// passed through the refuge during the last update still finishes the spot.
			for(AgentLocationComponent.AgentLocationInfo ali : 
				alc.getUpdatedAgentLocationInfos(h.getID())){
				EntityID loc = ali.getLocation();
				Area a = (Area)context.getWorld().getEntity(loc);
				if(a instanceof Building){
					if(refJigsaw.contains(loc)){
						done();
						break noware;
					}
				}
			}
		}

	}

	public Refuge getTargetRefuge(){
		return refuge;
	}

	@Override
	public EntityID getWhere() {
		return refuge.getID();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null refuge the hash is 31; otherwise it is 31 plus the refuge's own hash, which
		// keeps it in step with equals.
		result = prime * result + ((refuge == null) ? 0 : refuge.hashCode());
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
		SpotRefuge other = (SpotRefuge) obj;
		if (refuge == null) {
			if (other.refuge != null)
				return false;
		} else if (!refuge.equals(other.refuge))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + " Refuge:" + refuge.getID();
	}
	
	
}
