package ant.utils.traffic;

import static org.junit.Assert.assertEquals;

import ant.TestWorld;
import ant.utils.traffic.TrafficStepSimulator.TrafficSimRes;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

/**
 * One step of movement along three roads in a row (x 0-20000, 20000-40000, 40000-60000; y 0-6000), agent radius 500.
 */
public class TrafficStepSimulatorTest {
	private static final EntityID R1 = new EntityID(1), R2 = new EntityID(2), R3 = new EntityID(3);

	private TestWorld w;
	private Road r2;

	@Before
	public void setUp() {
		w = new TestWorld();
		// Three 20000 by 6000 roads touch end to end at x 20000 and 40000.
		w.area(new Road(R1), 0, 0, 20000, 6000);
		r2 = w.area(new Road(R2), 20000, 0, 40000, 6000);
		w.area(new Road(R3), 40000, 0, 60000, 6000);
		w.link();
	}

	private TrafficSimRes move(double maxDistance, int fromX, EntityID... path) {
		// The radius is 500 and maxDistance bounds the way covered in the step; the start is
		// (fromX, 3000), on the midline.
		return new TrafficStepSimulator(w.world, 500, maxDistance).simulate(R1,
				new TrafficMove(Arrays.asList(path), fromX, 3000));
	}

	private static void assertEnd(TrafficSimRes res, EntityID area, double x, double y) {
		assertEquals(area, res.getLocation());
		assertEquals(x, res.getX(), 1);
		assertEquals(y, res.getY(), 1);
	}

	@Test
	public void freeMoveEndsAtTheLastAreaOrAfterOneStepsDistance() {
		// From x 10000 to R3's centre at 50000 is 40000, under 41000, so the agent reaches the
		// end.
		assertEnd(move(41000, 10000, R2, R3), R3, 50000, 3000);
		// the path may begin with the agent's own area
		assertEnd(move(41000, 10000, R1, R2, R3), R3, 50000, 3000);
		// An explicit end point (45000, 1000) replaces the last area's centre.
		assertEnd(new TrafficStepSimulator(w.world, 500, 41000).simulate(R1,
				new TrafficMove(Arrays.asList(R2, R3), 10000, 3000, 45000, 1000)), R3, 45000, 1000);
		// 15000 from x 10000 stops at x 25000, inside R2.
		assertEnd(move(15000, 10000, R2, R3), R2, 25000, 3000);
		// a path through areas that do not touch ends in the last connected one
		assertEnd(move(41000, 10000, R3), R1, 10000, 3000);
	}

	@Test
	public void blockadeAcrossTheRoadStopsTheAgentBeforeIt() {
		// a blockade beside the way lets it pass
		w.blockade(50, r2, 29000, 5000, 31000, 6000);
		assertEnd(move(41000, 10000, R2, R3), R3, 50000, 3000);

		w.blockade(51, r2, 29000, 0, 31000, 6000);
		TrafficSimRes res = move(41000, 10000, R2, R3);
		assertEquals(R2, res.getLocation());
		assertEquals(3000, res.getY(), 1);
		// it keeps its radius from the blockade, within one sampling interval
		assertEquals(28450, res.getX(), 50);

		// an agent standing in a blockade does not move
		assertEnd(new TrafficStepSimulator(w.world, 500, 41000).simulate(R2,
				new TrafficMove(Arrays.asList(R3), 30000, 3000)), R2, 30000, 3000);
	}
}
