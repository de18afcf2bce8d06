// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.worldmodel;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import rescuecore2.standard.entities.StandardEntity;

/** What an agent perceived in one step: copies of the entities seen (with their defined properties) and the ids deleted. */
public class ChangeSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<EntityID, StandardEntity> changed = new LinkedHashMap<EntityID, StandardEntity>();
	private final Set<EntityID> deleted = new LinkedHashSet<EntityID>();

	public void addEntity(StandardEntity e) {
		changed.put(e.getID(), e.copy());
	}

	public void entityDeleted(EntityID id) {
		deleted.add(id);
	}

	public StandardEntity getEntity(EntityID id) {
		return changed.get(id);
	}

	public Set<EntityID> getChangedEntities() {
		return Collections.unmodifiableSet(changed.keySet());
	}

	public Set<EntityID> getDeletedEntities() {
		return Collections.unmodifiableSet(deleted);
	}

	public Set<Property> getChangedProperties(EntityID id) {
		StandardEntity e = changed.get(id);
		return e == null ? Collections.<Property>emptySet() : e.getProperties();
	}

	/** The URN string of a changed entity (StandardEntityURN.fromString reads it back), null if not changed. */
	public String getEntityURN(EntityID id) {
		StandardEntity e = changed.get(id);
		return e == null ? null : e.getStandardURN().toString();
	}
}
