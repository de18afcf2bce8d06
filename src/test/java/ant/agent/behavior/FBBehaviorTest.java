/*
 * Checks FBBehavior.isOutOfWater against a configured tank size and extinguish power by setting
 * the brigade's water directly and reading the verdict after the world has started.
 */
package ant.agent.behavior;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ant.component.fb.FireTestWorld;

import org.junit.Test;

public class FBBehaviorTest {

	/** tank 20000 -> low level 1000; max power 100; max distance 2000 (its 5% would be 100) */
	@Test
	public void outOfWaterAgainstTankMaximum() throws Exception {
		FireTestWorld world = new FireTestWorld(0, 0);
		world.addBuilding(1, 0, 0);
		world.config.setIntValue("fire.tank.maximum", 20000);
		world.config.setIntValue("fire.extinguish.max-sum", 100);
		world.config.setIntValue("fire.extinguish.max-distance", 2000);
		world.start();
		FBBehavior behavior = (FBBehavior) world.context.getBehavior();

		// 5000 is a quarter of the 20000 tank and far above one extinguish, so the brigade is not
		// out of water.
		world.me.setWater(5000);
		assertFalse(behavior.isOutOfWater());
		world.me.setWater(500);
		assertTrue("below 5% of the tank", behavior.isOutOfWater());
		// 50 is under the max-sum of 100.
		world.me.setWater(50);
		assertTrue("below one extinguish", behavior.isOutOfWater());
	}
}
