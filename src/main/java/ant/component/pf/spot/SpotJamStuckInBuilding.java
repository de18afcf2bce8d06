/*
 * Tracks an agent stuck inside a building and finishes once help can reach it. The jigsaw region
 * of the stuck building is fixed at construction. Each triggerUpdate then ends the spot when the
 * agent is no longer StuckInBuilding, or when any police force that is not buried was last seen in
 * a building inside that region.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.JamComponent;
import ant.exception.StatusInconsistentException;
import ant.map.jigsaw.JigsawAttach;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * define some tactics that targeted Stuck jam agent
 *
 */
public class SpotJamStuckInBuilding extends AbstractSpotJam{
	private static final Log log = LogFactory
			.getLog(SpotJamStuckInBuilding.class);
	private JigsawAttach tarJigsaw;
	

	public SpotJamStuckInBuilding(AgentContext context,
			EntityID stuckAgent) throws StatusInconsistentException {
		super(context, stuckAgent);
		// The region is looked up once, so later updates compare against the building the agent
		// was stuck in at creation time.
		tarJigsaw = (JigsawAttach) jimain.getJigsaw(jam.getStuckBuilding());
	}

	
	@Override
	public SpotType getType() {
		return SpotType.AgentStuckingInBuilding;
	}


	@Override
	public void triggerUpdate() {
		if (isDone)
			return;
		if (jam.getState() != JamComponent.JamState.StuckInBuilding) {
			done();
			return;
		}
		for (Human h : pfset) {
			// Buried police forces are skipped because they cannot help, even when their last
			// location lies in the region.
			if (jc.getJam(h.getID()).getState() == JamComponent.JamState.Buried)
				continue;
			EntityID where = alc.getAgentLastLocation(h.getID());
			Area a = (Area) context.getWorld().getEntity(where);
			// Only Building areas count, so a police force on a road next to the building does not
			// finish the spot.
			if (a instanceof Building) {
				if(tarJigsaw.contains(a)){
					done();
					break;
				}
			}
		}

	}

}
