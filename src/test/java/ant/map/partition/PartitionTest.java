package ant.map.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ant.TestWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

/**
 * The partition of the map into one cluster per two fire brigades, as a fire brigade's kit computes it (k-means cells
 * merged into connected partitions). The worlds have 4 fire brigades, so 2 partitions.
 */
public class PartitionTest {

	/**
	 * Two blocks ten columns apart share no neighbour, so each must come out as one partition,
	 * whole.
	 */
	@Test
	public void twoSeparateTownsBecomeOnePartitionEach() throws Exception {
		TestWorld g = new TestWorld();
		Set<EntityID> west = block(g, 0, 3, 3);
		Set<EntityID> east = block(g, 10, 3, 3);
		PartitionAreaComponent pac = partitions(g, west);

		Set<Set<EntityID>> expected = new HashSet<Set<EntityID>>();
		expected.add(west);
		expected.add(east);
		Set<Set<EntityID>> actual = new HashSet<Set<EntityID>>();
		for (Partition p : pac.getPartitions()) {
			actual.add(p.getAreaIDSet());
		}
		assertEquals(expected, actual);
		// the centre of each partition is the area nearest its centroid: the middle road
		for (Partition p : pac.getPartitions()) {
			Area c = p.getCenter();
			// This is road (1, 1) of each block: y is 1.5 cells, and x is 1.5 cells for the block
			// at column 0 and 11.5 for the block at column 10.
			assertEquals(TestWorld.CELL / 2 + TestWorld.CELL, c.getY());
			assertTrue(c.getX() == TestWorld.CELL * 3 / 2 || c.getX() == TestWorld.CELL * 23 / 2);
		}
	}

	/**
	 * Eight columns by two rows give 16 roads and a building, one connected town that the kit must
	 * cut in two.
	 */
	@Test
	public void aTownIsCutIntoConnectedPartitionsCoveringEveryArea() throws Exception {
		TestWorld g = new TestWorld();
		Set<EntityID> town = block(g, 0, 8, 2);
		PartitionAreaComponent pac = partitions(g, town);

		Set<EntityID> covered = new HashSet<EntityID>();
		for (Partition p : pac.getPartitions()) {
			assertTrue(connected(g, p.getAreaIDSet()));
			for (EntityID id : p.getAreaIDSet()) {
				// add gives false for an area already met, so no area may sit in two partitions.
				assertTrue(covered.add(id));
			}
		}
		assertEquals(town, covered);
	}

	/** runs the kit and checks what every partitioning must give: 2 partitions, each area found in its own */
	private static PartitionAreaComponent partitions(TestWorld g, Set<EntityID> start) throws Exception {
		// The fire brigade stands on the last road the set yields, and which road that is depends
		// on hash order.
		Road r = null;
		for (EntityID id : start) {
			if (g.world.getEntity(id) instanceof Road) {
				r = (Road) g.world.getEntity(id);
			}
		}
		// This is set before link and before the kit is built; 4 fire brigades give 4 / 2 = 2
		// partitions.
		g.config.setIntValue("scenario.agents.fb", 4);
		g.link();
		// Count + 1 is a fresh id only while the world numbers its entities 1 to n.
		EntityID next = new EntityID(g.world.getAllEntities().size() + 1);
		FireBrigade fb = g.human(new FireBrigade(next), r, r.getX(), r.getY());
		PartitionAreaComponent pac = g.context(fb, StandardEntityURN.FIRE_BRIGADE).getAntComponentKit()
				.getPartitionAreaComponent();
		List<Partition> parts = pac.getPartitions();
		assertEquals(2, pac.getPartitionCount());
		assertEquals(2, parts.size());
		// findPartitionIndex must agree with each area's position in getPartitions.
		for (int i = 0; i < parts.size(); i++) {
			for (EntityID id : parts.get(i).getAreaIDSet()) {
				assertEquals(i, pac.findPartitionIndex(id));
			}
		}
		return pac;
	}

	/** a block of roads with a building on top of its first column */
	private static Set<EntityID> block(TestWorld g, int col0, int cols, int rows) {
		Set<EntityID> rv = new HashSet<EntityID>();
		Road corner = null;
		for (int c = col0; c < col0 + cols; c++) {
			for (int r = 0; r < rows; r++) {
				Road road = g.road(c, r);
				rv.add(road.getID());
				// The top road of the first column becomes the door of the building placed one row
				// above it.
				if (c == col0 && r == rows - 1) {
					corner = road;
				}
			}
		}
		rv.add(g.building(col0, rows, corner).getID());
		return rv;
	}

	private static boolean connected(TestWorld g, Set<EntityID> ids) {
		Set<EntityID> seen = new HashSet<EntityID>();
		// The search starts from one arbitrary area; an empty set makes subList throw
		// IndexOutOfBoundsException.
		LinkedList<EntityID> queue = new LinkedList<EntityID>(new ArrayList<EntityID>(ids).subList(0, 1));
		while (!queue.isEmpty()) {
			EntityID id = queue.poll();
			if (seen.add(id)) {
				// Only neighbours inside ids are followed, so a path that leaves the partition
				// does not count.
				for (EntityID n : ((Area) g.world.getEntity(id)).getNeighbours()) {
					if (ids.contains(n)) {
						queue.add(n);
					}
				}
			}
		}
		return seen.equals(ids);
	}
}
