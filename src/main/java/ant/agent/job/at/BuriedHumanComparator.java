package ant.agent.job.at;

import java.util.Comparator;

import rescuecore2.standard.entities.Human;

/**
 * The order in which an ambulance team digs out the buried humans of its building: the least buried first
 * (he is out soonest), then the one who dies first by the naive estimate hp / damage, then the smaller id.
 */
public class BuriedHumanComparator implements Comparator<Human> {

	@Override
	public int compare(Human h0, Human h1) {
		int c = h0.getBuriedness() - h1.getBuriedness();
		if (c != 0) {
			return c;
		}
		c = Double.compare(lifeLeft(h0), lifeLeft(h1));
		if (c != 0) {
			return c;
		}
		return Integer.compare(h0.getID().getValue(), h1.getID().getValue());
	}

	/** steps until hp is used up at the current damage; infinite without damage */
	private double lifeLeft(Human h) {
		if (!h.isDamageDefined() || h.getDamage() <= 0) {
			return Double.POSITIVE_INFINITY;
		}
		return (double) h.getHP() / h.getDamage();
	}
}
