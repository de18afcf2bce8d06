// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import rescuecore2.misc.Pair;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

/** The entities an agent (or the kernel) knows, by id and by URN. */
public class StandardWorldModel implements WorldModel<StandardEntity>, Iterable<StandardEntity> {
	private final Map<EntityID, StandardEntity> entities = new LinkedHashMap<EntityID, StandardEntity>();
	private final Map<StandardEntityURN, Map<EntityID, StandardEntity>> byType = new EnumMap<StandardEntityURN, Map<EntityID, StandardEntity>>(
			StandardEntityURN.class);

	public void addEntity(StandardEntity e) {
		removeEntity(e.getID());
		entities.put(e.getID(), e);
		Map<EntityID, StandardEntity> ofType = byType.get(e.getStandardURN());
		if (ofType == null) {
			ofType = new LinkedHashMap<EntityID, StandardEntity>();
			byType.put(e.getStandardURN(), ofType);
		}
		ofType.put(e.getID(), e);
	}

	public void addEntities(Collection<? extends StandardEntity> es) {
		for (StandardEntity e : es) {
			addEntity(e);
		}
	}

	public void removeEntity(EntityID id) {
		StandardEntity old = entities.remove(id);
		if (old != null) {
			byType.get(old.getStandardURN()).remove(id);
		}
	}

	/** Merges each changed entity into the known object of that id (in place) or adds a copy, then removes the deleted ids. */
	public void merge(ChangeSet cs) {
		for (EntityID id : cs.getChangedEntities()) {
			StandardEntity known = entities.get(id);
			if (known != null) {
				known.merge(cs.getEntity(id));
			} else {
				addEntity(cs.getEntity(id).copy());
			}
		}
		for (EntityID id : cs.getDeletedEntities()) {
			removeEntity(id);
		}
	}

	@Override
	public StandardEntity getEntity(EntityID id) {
		return entities.get(id);
	}

	/** Entities of exactly these URNs (BUILDING gives plain buildings, not refuges or centres). */
	public Collection<StandardEntity> getEntitiesOfType(StandardEntityURN... urns) {
		Collection<StandardEntity> result = new ArrayList<StandardEntity>();
		for (StandardEntityURN urn : urns) {
			Map<EntityID, StandardEntity> ofType = byType.get(urn);
			if (ofType != null) {
				result.addAll(ofType.values());
			}
		}
		return result;
	}

	public Collection<StandardEntity> getAllEntities() {
		return Collections.unmodifiableCollection(entities.values());
	}

	@Override
	public Iterator<StandardEntity> iterator() {
		return getAllEntities().iterator();
	}

	/** Entities whose location lies within range of (x, y). */
	public Collection<StandardEntity> getObjectsInRange(int x, int y, int range) {
		Collection<StandardEntity> result = new ArrayList<StandardEntity>();
		for (StandardEntity e : entities.values()) {
			Pair<Integer, Integer> l = e.getLocation(this);
			if (l != null && Math.hypot(l.first() - x, l.second() - y) <= range) {
				result.add(e);
			}
		}
		return result;
	}

	public Collection<StandardEntity> getObjectsInRange(EntityID id, int range) {
		return getObjectsInRange(getEntity(id), range);
	}

	public Collection<StandardEntity> getObjectsInRange(StandardEntity e, int range) {
		Pair<Integer, Integer> l = e == null ? null : e.getLocation(this);
		return l == null ? new ArrayList<StandardEntity>() : getObjectsInRange(l.first(), l.second(), range);
	}

	/** Distance between the two entities' locations, -1 if either is unknown. */
	public int getDistance(StandardEntity a, StandardEntity b) {
		Pair<Integer, Integer> la = a.getLocation(this);
		Pair<Integer, Integer> lb = b.getLocation(this);
		if (la == null || lb == null) {
			return -1;
		}
		return (int) Math.hypot(la.first() - lb.first(), la.second() - lb.second());
	}

	/** Bounding box of every area's apexes, null if no area has any. */
	public Rectangle2D getBounds() {
		double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
		for (StandardEntity e : entities.values()) {
			int[] apexes = e instanceof Area ? ((Area) e).getApexList() : null;
			for (int i = 0; apexes != null && i + 1 < apexes.length; i += 2) {
				minX = Math.min(minX, apexes[i]);
				maxX = Math.max(maxX, apexes[i]);
				minY = Math.min(minY, apexes[i + 1]);
				maxY = Math.max(maxY, apexes[i + 1]);
			}
		}
		return minX > maxX ? null : new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}
}
