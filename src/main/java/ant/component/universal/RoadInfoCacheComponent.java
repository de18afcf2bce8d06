/*
 * Keeps a WrappedRoad for each road, keyed by ID, built in initial from every road entity in the
 * world. update rebuilds the wrapper for each road that ChangeSetDetailComponent reports as
 * changed, replacing the old one, so lookups reflect the latest change set.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.utils.blockade.WrappedRoad;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class RoadInfoCacheComponent implements AntComponent {

	private static Log log = LogFactory.getLog(RoadInfoCacheComponent.class);
	private ChangeSetDetailComponent csdc;
	private Map<EntityID, WrappedRoad> wroads;
	private StandardWorldModel world;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.csdc = context.getAntComponentKit().getChangeSetDetailComponent();
		this.world = world;

		this.wroads = new HashMap<EntityID, WrappedRoad>();
		for (StandardEntity se : world.getAllEntities())
			if (se instanceof Road) {
				wroads.put(se.getID(), new WrappedRoad((Road) se, world));
			}
	}

	@Override
	public void update() {
		Collection<StandardEntity> changed = csdc.getChangedEntities(StandardEntityURN.ROAD)
				.values();
		for (StandardEntity se : changed) {
			// A fresh wrapper is built from the changed entity rather than updating the cached
			// one.
			WrappedRoad wr = new WrappedRoad((Road) se, world);
			wroads.put(se.getID(), wr);
		}
	}

	/**
	 * Returns null for IDs that were not roads when initial ran.
	 */
	public WrappedRoad getWrappedRoad(EntityID roadId) {
		WrappedRoad wr = wroads.get(roadId);
		return wr;
	}

}
