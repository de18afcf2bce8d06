package ant.map.search.astar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ant.AntComponentKit;
import ant.TestWorld;
import ant.map.component.AbstractRouteComponent;
import ant.map.component.StaticCityGraphComponent;
import ant.map.objects.RouteResult;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

/**
 * The A* route search a fire brigade uses (its kit's route component), and its static city graph, on a ring of roads
 * around two buildings, plus a pair of roads that nothing joins to the ring:
 * 
 * <pre>
 * r1  r2  r3  r4        r11 r12
 * r5  b1  b2  r6             (b1's door is r2, b2's door is r6; a wall between b1 and b2)
 * r7  r8  r9  r10
 * </pre>
 */
public class AStarRouteTest {
	private static Road r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12;
	private static Building b1, b2;
	private static AbstractRouteComponent routes;
	private static StaticCityGraphComponent staticGraph;

	@BeforeClass
	public static void setUp() throws Exception {
		TestWorld g = new TestWorld();
		g.config.setIntValue("scenario.agents.fb", 4);
		r1 = g.road(0, 0);
		r2 = g.road(1, 0);
		r3 = g.road(2, 0);
		r4 = g.road(3, 0);
		r5 = g.road(0, 1);
		r6 = g.road(3, 1);
		r7 = g.road(0, 2);
		r8 = g.road(1, 2);
		r9 = g.road(2, 2);
		r10 = g.road(3, 2);
		r11 = g.road(6, 0);
		r12 = g.road(7, 0);
		// Each building joins the ring only through the road given as its door.
		b1 = g.building(1, 1, r2);
		b2 = g.building(2, 1, r6);
		g.link();
		// Id 15 follows the 14 areas made above.
		FireBrigade fb = g.human(new FireBrigade(new EntityID(15)), r1, r1.getX(), r1.getY());
		AntComponentKit kit = g.context(fb, StandardEntityURN.FIRE_BRIGADE).getAntComponentKit();
		routes = kit.getAbstractRouteComponent();
		staticGraph = kit.getStaticCityGraphComponent();
	}

	private static RouteResult search(Area from, Area to) {
		return routes.search(from.getID(), from.getX(), from.getY(), to.getID());
	}

	@Test
	public void findsTheShorterWayRoundTheRing() {
		// The route lists the areas after the start, ending at the goal: r2 to r6 is 3 steps via
		// r3 and r4, against 7 the other way.
		RouteResult rr = search(r2, r6);
		assertTrue(rr.hasAcceptableRoute());
		assertEquals(ids(r3, r4, r6), rr.getMoveRoute());

		// r8 to r1 takes 3 steps by r7 and r5, against 7 by r9, r10, r6, r4, r3 and r2.
		rr = search(r8, r1);
		assertTrue(rr.hasAcceptableRoute());
		assertEquals(ids(r7, r5, r1), rr.getMoveRoute());
	}

	@Test
	public void entersAndLeavesBuildingsOnlyByTheirDoors() {
		// b1 and b2 touch, but a wall is between them
		assertEquals(ids(r2, r3, r4, r6, b2), search(b1, b2).getMoveRoute());
		// r9 lies right below b2, yet only the door counts: 5 steps via r10 and r6.
		assertEquals(ids(r8, r9, r10, r6, b2), search(r7, b2).getMoveRoute());
		// The route goes round by r1 to the door r2 (4 steps), not up from r8, which lies right
		// below b1.
		assertEquals(ids(r5, r1, r2, b1), search(r7, b1).getMoveRoute());
	}

	@Test
	public void findsNoRouteAcrossACut() {
		// r11 and r12 touch nothing of the ring, so no direction and no start area finds a route.
		assertFalse(search(r1, r12).hasAcceptableRoute());
		assertFalse(search(b1, r12).hasAcceptableRoute());
		assertFalse(search(r12, r10).hasAcceptableRoute());
	}

	@Test
	public void keptDistancesToARootOutlastALaterStaticRoute() {
		// The distance to root r1 is read first, then a static route is searched elsewhere; delta
		// 0 demands the very same value afterwards.
		double r10ToR1 = staticGraph.getStaticDistanceToTreeRoot(r10.getID(), r1.getID());
		// Neighbours r11 and r12 give a one-step route holding only r12.
		assertEquals(ids(r12), staticGraph.getStaticMoveRoute(r11.getID(), r12.getID()));
		assertEquals(r10ToR1, staticGraph.getStaticDistanceToTreeRoot(r10.getID(), r1.getID()), 0);
		assertTrue(r10ToR1 < Double.POSITIVE_INFINITY);
	}

	/**
	 * Order matters: the lists are compared element by element with getMoveRoute.
	 */
	private static List<EntityID> ids(Area... areas) {
		EntityID[] rv = new EntityID[areas.length];
		for (int i = 0; i < areas.length; i++) {
			rv[i] = areas[i].getID();
		}
		return Arrays.asList(rv);
	}
}
