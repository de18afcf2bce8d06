package ant.utils.comparator;

import java.util.Comparator;

import rescuecore2.worldmodel.EntityID;

/**
 * Orders entity ids by their value, ascending.
 */
public class EntityIDComparator implements Comparator<EntityID> {

	@Override
	public int compare(EntityID o1, EntityID o2) {
		return Integer.compare(o1.getValue(), o2.getValue());
	}
}
