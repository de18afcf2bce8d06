/*
 * Asks a police force's PFBehavior, via cleverPathBlockadeSelect, which blockade on the path r2
 * then r3 to clear first, after feeding it simulated sense steps. It also calls
 * BlockJudger.blockArea directly for a blockade in the corner of a turn. setUp rebuilds the world
 * before each test. choose builds the agent context on its first call and reuses it, so a test's
 * later calls continue from the steps already sensed.
 */
package ant.agent.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ant.AgentContext;
import ant.TestWorld;
import ant.agent.behavior.PFBehavior.CleanLevel;
import ant.utils.blockade.BlockJudger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

/**
 * The blockade a police force clears on its way, through its whole component kit (the move simulation included) on
 * three roads in a row (x 0-20000, 20000-40000, 40000-60000; y 0-6000) and a building away from them, clear
 * distance 10000.
 */
public class PFBehaviorBlockadeChoiceTest {
	/**
	 * The sense steps carry no heard commands.
	 */
	private static final List<Command> NOTHING = Collections.emptyList();

	private TestWorld w;
	private Road r1, r2, r3;
	private PoliceForce pf;
	private AmbulanceTeam at;
	private AgentContext context;
	private List<EntityID> path;

	@Before
	public void setUp() throws Exception {
		w = new TestWorld();
		r1 = w.area(new Road(new EntityID(1)), 0, 0, 20000, 6000);
		r2 = w.area(new Road(new EntityID(2)), 20000, 0, 40000, 6000);
		r3 = w.area(new Road(new EntityID(3)), 40000, 0, 60000, 6000);
		w.area(new Building(new EntityID(4)), 0, 20000, 20000, 40000);
		w.link();
		// The police stands at x 15000 on r1, 5000 before r2 begins at 20000.
		pf = w.human(new PoliceForce(new EntityID(10)), r1, 15000, 3000);
		at = w.human(new AmbulanceTeam(new EntityID(11)), r3, 50000, 3000);
		// The path starts at the road after the one the police stands on.
		path = Arrays.asList(r2.getID(), r3.getID());
	}

	private EntityID choose(CleanLevel level, int steps) throws Exception {
		// The context is created lazily so that a second call in the same test keeps what the
		// behaviour has already learnt.
		if (context == null) {
			context = w.context(pf, StandardEntityURN.POLICE_FORCE);
		}
		// Tests add blockades after setUp, so they are collected from the world on every call
		// rather than fixed in setUp.
		List<StandardEntity> seen = new ArrayList<StandardEntity>(Arrays.asList(r1, r2, r3, at));
		seen.addAll(w.world.getEntitiesOfType(StandardEntityURN.BLOCKADE));
		// Senses every step from the one after the context's timestamp up to steps. A call with 7
		// followed by a call with 8 therefore senses only step 8 the second time.
		for (int t = context.getTimestamp() + 1; t <= steps; t++) {
			w.sense(context, t, NOTHING, seen.toArray(new StandardEntity[0]));
		}
		return ((PFBehavior) context.getBehavior()).cleverPathBlockadeSelect(path, level);
	}

	@Test
	public void blockadeHoldingAnAgentComesBeforeTheOneAcrossThePath() throws Exception {
		// across spans the whole road width at x 21000-23000. holding is a smaller block around x
		// 24000, where the ambulance team is put next.
		Blockade across = w.blockade(50, r2, 21000, 0, 23000, 6000);
		Blockade holding = w.blockade(51, r2, 23500, 1000, 24500, 5000);
		at.setPosition(r2.getID());
		at.setX(24000);
		for (CleanLevel level : CleanLevel.values()) {
			// The blockade holding the agent must win at every clean level, although across lies
			// first on the path.
			assertEquals(level.toString(), holding.getID(), choose(level, 7));
		}

		// once the agent is gone, the blockade that stops the move is the one to clear
		at.setPosition(r3.getID());
		at.setX(50000);
		assertEquals(across.getID(), choose(CleanLevel.Fastest, 8));
	}

	@Test
	public void blockadeHoldingAnAgentOutOfClearRangeIsNotChosen() throws Exception {
		// The blockade's near edge at 26000 is 11000 from the police at 15000, beyond the clear
		// distance of 10000.
		w.blockade(51, r2, 26000, 1000, 28000, 5000);
		at.setPosition(r2.getID());
		at.setX(27000);
		// This is the only blockade, so nothing is chosen at either level.
		assertNull(choose(CleanLevel.Fastest, 7));
		assertNull(choose(CleanLevel.All, 8));
	}

	@Test
	public void blockadeInTheCornerOfATurnLeavesTheTurnOpen() {
		// a turn from its south side to its east side, the blockade in the corner between them
		TestWorld t = new TestWorld();
		t.area(new Road(new EntityID(1)), 10000, 0, 20000, 10000);
		Road turn = t.area(new Road(new EntityID(2)), 10000, 10000, 20000, 20000);
		t.area(new Road(new EntityID(3)), 20000, 10000, 30000, 20000);
		t.link();
		// The turn spans x 10000-20000 and y 10000-20000, so this 3000 square sits in its
		// south-east corner, between the side toward road 1 and the side toward road 3.
		Blockade corner = t.blockade(50, turn, 17000, 10000, 20000, 13000);
		assertFalse(BlockJudger.blockArea(turn, corner, 500));
	}
}
