package ant.utils.comparator;

import java.util.Comparator;

import rescuecore2.standard.entities.StandardEntity;

/**
 * Orders entities by the value of their id, ascending.
 */
public class EntityComparatorById implements Comparator<StandardEntity> {

	@Override
	public int compare(StandardEntity o1, StandardEntity o2) {
		return Integer.compare(o1.getID().getValue(), o2.getID().getValue());
	}
}
