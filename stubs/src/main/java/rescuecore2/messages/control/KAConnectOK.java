// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.messages.control;

import java.io.Serializable;
import java.util.Collection;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

/** Kernel to agent: the entity it controls, the initial world and the kernel's config. */
public class KAConnectOK implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EntityID agentID;
	private final Collection<StandardEntity> entities;
	private final Config config;

	public KAConnectOK(EntityID agentID, Collection<StandardEntity> entities, Config config) {
		this.agentID = agentID;
		this.entities = entities;
		this.config = config;
	}

	public EntityID getAgentID() {
		return agentID;
	}

	public Collection<StandardEntity> getEntities() {
		return entities;
	}

	public Config getConfig() {
		return config;
	}
}
