/*
 * Sorts entities nearest first by the world model's distance from the reference entity held since
 * construction. Integer.compare avoids the overflow that subtracting two distances could cause,
 * and equal distances compare as ties.
 */
package ant.utils.comparator;

import java.util.Comparator;

import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * Orders entities by their distance to a reference entity, nearest first.
 */
public class DistanceComparator implements Comparator<StandardEntity> {

	private StandardEntity ref;
	private StandardWorldModel world;

	public DistanceComparator(StandardEntity ref, StandardWorldModel world) {
		this.ref = ref;
		this.world = world;
	}

	@Override
	public int compare(StandardEntity a, StandardEntity b) {
		return Integer.compare(world.getDistance(ref, a), world.getDistance(ref, b));
	}
}
