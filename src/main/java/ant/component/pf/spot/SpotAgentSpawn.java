/*
 * Spot at the place where an agent appeared. It is done once any PF reports an updated location at
 * that place, or once the agent's last known area lies more than MOVEOUT Manhattan distance from
 * it.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;
import ant.utils.geo.GeoUtils;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class SpotAgentSpawn extends AbstractSpot {

	/**
	 * Manhattan distance between the agent's current area and the spawn area beyond which the spot
	 * is considered finished.
	 */
	private static final int MOVEOUT = 100000;

	private EntityID tarWhere;
	private EntityID tarAgent;

	public SpotAgentSpawn(AgentContext context, EntityID tarAgent,
			EntityID tarWhere) {
		super(context);
		this.tarAgent = tarAgent;
		this.tarWhere = tarWhere;
	}

	@Override
	public SpotType getType() {
		return SpotType.AgentSpawn;
	}

	@Override
	public EntityID getWhere() {
		return tarWhere;
	}

	public EntityID getAgentID() {
		return tarAgent;
	}

	@Override
	public void triggerUpdate() {
		if (this.isDone) {
			return;
		}

		// Every updated location entry of each PF is checked, so passing through the area counts
		// as well as stopping there.
		for (Human h : this.pfset) {
			for (AgentLocationComponent.AgentLocationInfo ali : alc.getUpdatedAgentLocationInfos(h
					.getID())) {
				EntityID loc = ali.getLocation();
				if (tarWhere.equals(loc)) {
					this.done();
				}
			}
		}

		// For example, if the agent's last known area is 150000 away from tarWhere, it has moved
		// out and the spot is done.
		EntityID now = alc.getAgentLastLocation(tarAgent);
		if (GeoUtils.manhattanDistance((Area) this.world.getEntity(now),
				(Area) this.world.getEntity(tarWhere)) > MOVEOUT) {
			this.done();
		}
	}

}
