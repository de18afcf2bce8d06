/*
 * Builds the street map before each test, with the police force on road 1 and an ambulance team on
 * road 9. It reads from the context's ObjectiveJigsawMetaComponent which jigsaws hold a High spot.
 * The first test follows the refuge spot on road 4's jigsaw until the police force stands in the
 * refuge and senses it. The second clears that spot first, then hears a stuck-in-road report by
 * radio after the ignore time. That report must raise a spot on road 9's jigsaw carrying the agent
 * and its point.
 */
package ant.component.pf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ant.AgentContext;
import ant.TestWorld;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.SpotJamStuckInRoad;
import ant.component.pf.spot.SpotLevel;
import ant.component.pf.spot.SpotType;
import ant.liaison.BitCodecUtils;
import ant.liaison.message.MStuckInRoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.EntityID;

/**
 * The High spots ObjectiveJigsawSystemComponent raises, on a street of roads 1-5 (x 0-100000) crossed at road 3 by a
 * street of roads 8-9 going north, with a building (11) behind entrance road 6 on road 2 and a refuge (12) behind
 * entrance road 7 on road 4. The objective jigsaws: the crossing {3}, avenues {1,2}, {4,5} and {8,9}.
 */
public class ObjectiveJigsawSpotTest {
	/**
	 * The steps carry no heard commands unless a test passes some.
	 */
	private static final List<Command> NOTHING = Collections.emptyList();

	private TestWorld w;
	private Road[] roads = new Road[10];
	private Refuge refuge;
	private PoliceForce pf;
	private AmbulanceTeam at;
	private AgentContext context;
	private ObjectiveJigsawMetaComponent meta;

	@Before
	public void setUp() throws Exception {
		w = new TestWorld();
		for (int i = 1; i <= 5; i++) {
			roads[i] = w.area(new Road(new EntityID(i)), (i - 1) * 20000, 0, i * 20000, 6000);
		}
		// Roads 6 and 7 lie just south of roads 2 and 4 (y -4000 to 0), over the same x spans.
		roads[6] = w.area(new Road(new EntityID(6)), 20000, -4000, 40000, 0);
		roads[7] = w.area(new Road(new EntityID(7)), 60000, -4000, 80000, 0);
		// Roads 8 and 9 run north from road 3, over its x span 40000-60000.
		roads[8] = w.area(new Road(new EntityID(8)), 40000, 6000, 60000, 26000);
		roads[9] = w.area(new Road(new EntityID(9)), 40000, 26000, 60000, 46000);
		// Each building takes the road south of it as its last argument.
		w.area(new Building(new EntityID(11)), 20000, -20000, 40000, -4000, roads[6]);
		refuge = w.area(new Refuge(new EntityID(12)), 60000, -20000, 80000, -4000, roads[7]);
		w.link();
		pf = w.human(new PoliceForce(new EntityID(30)), roads[1], 10000, 3000);
		at = w.human(new AmbulanceTeam(new EntityID(31)), roads[9], 50000, 36000);
		// The context is built with the police's full component kit, so the jigsaws exist before
		// any sense.
		context = w.context(pf, StandardEntityURN.POLICE_FORCE);
		meta = (ObjectiveJigsawMetaComponent) context.getAntComponentKit().getAntComponent(
				ObjectiveJigsawMetaComponent.class);
	}

	private ObjectiveJigsaw jigsawOf(int road) {
		return meta.getAbstractObjectiveJigsaw(roads[road].getID());
	}

	private void enterRefuge(int time) {
		// Moves the police straight to the refuge's centre, then senses one step in which only the
		// refuge is seen.
		pf.setPosition(refuge.getID());
		pf.setX(refuge.getX());
		pf.setY(refuge.getY());
		w.sense(context, time, NOTHING, refuge);
	}

	private List<ObjectiveJigsaw> highlySpoted() {
		List<ObjectiveJigsaw> rv = new ArrayList<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : meta.getObjectiveJigsaws()) {
			if (oj.isHighlySpoted()) {
				rv.add(oj);
			}
		}
		return rv;
	}

	@Test
	public void refugeIsSpotedInTheJigsawItsEntranceJoinsUntilAPoliceForceHasBeenThere() {
		// The crossing plus the three avenues.
		assertEquals(4, meta.getObjectiveJigsawCount());
		ObjectiveJigsaw avenue = jigsawOf(4);
		// The refuge maps to road 4's jigsaw, the one its entrance road 7 joins.
		assertEquals(avenue, meta.getExMappingObjectiveJigsaw(refuge.getID()));
		assertEquals(Arrays.asList(avenue), highlySpoted());
		AbstractSpot spot = avenue.getLevelSpots(SpotLevel.High).iterator().next();
		assertEquals(SpotType.Refuge, spot.getType());
		assertEquals(refuge.getID(), spot.getWhere());

		// Sensing a road elsewhere leaves the refuge spot in place.
		w.sense(context, 1, NOTHING, roads[1]);
		assertTrue(avenue.isHighlySpoted());
		enterRefuge(2);
		assertTrue(highlySpoted().isEmpty());
	}

	@Test
	public void agentReportedStuckOnARoadSpotsItsJigsaw() throws Exception {
		// Clearing the refuge spot first leaves the stuck report as the only possible High spot.
		enterRefuge(1);
		assertTrue(highlySpoted().isEmpty());
		// radio is heard once the channels are settled, after the ignore time
		int now = TestWorld.IGNORE_TIME + 3;
		for (int t = 2; t < now; t++) {
			w.sense(context, t, NOTHING, refuge);
		}

		// Encoded with the police's own single-message codec and turned into bytes, as carried
		// over radio.
		byte[] data = BitCodecUtils.translateToByteArray(context.getAntCommunicationKit().getSingleMessageCodec()
				.encode(new MStuckInRoad(roads[9], 50000, 36000)));
		// Heard at step now on channel 1, spoken by the ambulance team at step now - 1.
		w.sense(context, now, Arrays.<Command> asList(new AKSpeak(at.getID(), now - 1, 1, data)), refuge);

		ObjectiveJigsaw avenue = jigsawOf(9);
		assertEquals(Arrays.asList(avenue), highlySpoted());
		AbstractSpot spot = avenue.getLevelSpots(SpotLevel.High).iterator().next();
		assertEquals(SpotType.AgentStuckingInRoad, spot.getType());
		assertEquals(roads[9].getID(), spot.getWhere());
		assertEquals(at.getID(), ((SpotJamStuckInRoad) spot).getStuckAgent());
		// the reported point, to the precision of the message's road coordinate
		assertEquals(50000, ((SpotJamStuckInRoad) spot).getStuckXY().first(), 5000);
		assertEquals(36000, ((SpotJamStuckInRoad) spot).getStuckXY().second(), 5000);
	}
}
