/*
 * Sorts civilians with BuriedHumanComparator, each added twice as the sorted helper describes. It
 * checks that the order is least buried first, then the one expected to die first, then id. It
 * also checks that the first element does not depend on the input order.
 */
package ant.agent.job.at;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class BuriedHumanComparatorTest {

	private static Civilian civ(int id, int hp, int damage, int buriedness) {
		Civilian c = new Civilian(new EntityID(id));
		c.setHP(hp);
		c.setDamage(damage);
		c.setBuriedness(buriedness);
		return c;
	}

	/** SaveHumanJob adds the humans in sight twice, sorts them and digs out the first */
	private static List<Human> sorted(Human... humans) {
		List<Human> list = new ArrayList<Human>();
		for (Human h : humans) {
			list.add(h);
			list.add(h);
		}
		Collections.sort(list, new BuriedHumanComparator());
		return list;
	}

	@Test
	public void leastBuriedFirstThenWhoDiesFirstThenId() {
		// shallowDying and shallowDyingToo share hp, damage and buriedness, so only their ids 3
		// and 5 can separate them.
		Civilian deep = civ(1, 3000, 200, 40);
		Civilian shallow = civ(2, 9000, 20, 10);
		Civilian shallowDying = civ(3, 2000, 100, 10);
		Civilian shallowUnhurt = civ(4, 10000, 0, 10);
		Civilian shallowDyingToo = civ(5, 2000, 100, 10);

		// The input order is deliberately shuffled against the expected result.
		List<Human> list = sorted(shallowUnhurt, deep, shallowDyingToo, shallow, shallowDying);

		// Each civilian's two copies compare equal and end up next to each other. deep comes last
		// for its buriedness of 40, although it is badly hurt.
		assertEquals(Arrays.<Human> asList(shallowDying, shallowDying, shallowDyingToo, shallowDyingToo, shallow, shallow,
				shallowUnhurt, shallowUnhurt, deep, deep), list);
	}

	@Test
	public void theFirstDoesNotDependOnTheListOrder() {
		// Both have the same hp and buriedness; a takes twice the damage (60 against 30), so it is
		// expected first from either order.
		Civilian a = civ(7, 6000, 60, 20);
		Civilian b = civ(8, 6000, 30, 20);
		assertEquals(a, sorted(a, b).get(0));
		assertEquals(a, sorted(b, a).get(0));
	}
}
