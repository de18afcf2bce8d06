/*
 * Checks the death times that a CivilianInfo's predictor produces, both directly and through an
 * ambulance team's HumanInfoComponent in a small run. The civ helper builds a fresh civilian and
 * deadTime reads one entry of the predictor's dead-time table. Cases cover harsher injuries, an
 * unhurt civilian, an already dead one, learning damage growth, stale reports and the table's
 * order and determinism.
 */
package ant.utils.civilian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ant.AgentContext;
import ant.agent.job.AbstractJob;
import ant.agent.job.at.AmbulanceRun;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

import rescuecore2.worldmodel.EntityID;

/**
 * The death time that HumanInfoComponent and AmbulanceKernelSimple read from a CivilianInfo's predictor.
 */
public class CivilianDeathTimeTest {

	/** end of any simulation; AmbulanceKernelSimple counts a civilian living longer as long-lived */
	private static final int LONG_LIFE_TIME = 500;

	private static CivilianInfo civ(int hp, int dmg, int buriedness, int time) {
		return new CivilianInfo(new EntityID(1), new EntityID(2), hp, dmg, buriedness, time);
	}

	/** as HumanInfoComponent.getDeadTime */
	private static int deadTime(CivilianInfo ci, int now) {
		ci.getPredictor().step(now);
		// The index is 60 minus buriedness clamped to [5, 55]: buriedness 30 gives 30, 55 gives 5,
		// and 0 gives 60, clamped to 55.
		int offset = Math.min(55, Math.max(5, 60 - ci.getBuriedness()));
		return ci.getPredictor().getDeadTime()[offset];
	}

	@Test
	public void aMoreHurtCivilianDiesEarlier() {
		int light = deadTime(civ(8000, 50, 30, 10), 10);
		int moreDamage = deadTime(civ(8000, 150, 30, 10), 10);
		int lessHp = deadTime(civ(3000, 50, 30, 10), 10);
		assertTrue(light + " " + moreDamage, moreDamage < light);
		assertTrue(light + " " + lessHp, lessHp < light);
		// Each estimate must lie after the current step 10 and, for the lightest case, within the
		// simulation's length.
		assertTrue(moreDamage > 10 && lessHp > 10 && light < LONG_LIFE_TIME);
		// the same civilian is estimated more pessimistically when deeper buried (lower index)
		assertTrue(deadTime(civ(8000, 50, 55, 10), 10) < light);
	}

	@Test(timeout = 120000)
	public void humanInfoComponentOfAnAmbulanceTeamEstimatesTheCiviliansInSight() throws Exception {
		// grid 2x1: civilians 16, 17, 18 in building 1, the ambulance team 19 there too
		AmbulanceRun run = new AmbulanceRun("grid 2 1\nsteps 6\nrefuge 2\ncivilian 1 4000 100 20\ncivilian 1 9000 30 20\n"
				+ "civilian 1 10000 0 30\nagent at 1\n", c -> new ArrayList<AbstractJob>());
		Map<EntityID, CivilianInfo> infos = run.contexts.get(0).getAntComponentKit().getHumanInfoComponent().getCivilianInfoMap();
		int hurt = infos.get(new EntityID(16)).getTimeToDie();
		int lessHurt = infos.get(new EntityID(17)).getTimeToDie();
		// Civilian 16 (hp 4000, damage 100) must die before civilian 17 (hp 9000, damage 30), yet
		// after the 6 simulated steps.
		assertTrue(hurt + " " + lessHurt, 6 < hurt && hurt < lessHurt && lessHurt < LONG_LIFE_TIME);
		// Civilian 18 has no damage, so its estimate lies beyond any simulation's end.
		assertTrue(infos.get(new EntityID(18)).getTimeToDie() > LONG_LIFE_TIME);

		// a report delayed from step 3 leaves what the team saw later
		AgentContext context = run.contexts.get(0);
		CivilianInfo seen = infos.get(new EntityID(16));
		int hp = seen.getHp();
		int seenAt = seen.getLastUpdateTime();
		context.setTimestamp(7);
		// The report is stamped step 3, older than the last sighting, so it must be ignored.
		context.getAntComponentKit().getHumanInfoComponent().updateCivilianInfo(seen.getID(), seen.getPosition(), 9000,
				10, 20, 3);
		assertEquals(hp, seen.getHp());
		assertEquals(seenAt, seen.getLastUpdateTime());
	}

	@Test
	public void anUnhurtCivilianNeverDiesAndADeadOneIsDead() {
		CivilianInfo unhurt = civ(10000, 0, 40, 3);
		unhurt.updatePredictor(9000, 0, 40, 30);
		for (int t : unhurt.getPredictor().getDeadTime()) {
			assertTrue(t > LONG_LIFE_TIME);
		}
		assertTrue(deadTime(unhurt, 200) > LONG_LIFE_TIME);

		CivilianInfo hurt = civ(9000, 100, 40, 3);
		// Hp 0 observed at step 30 pins the dead time to 30.
		hurt.updatePredictor(0, 0, 40, 30);
		assertEquals(30, deadTime(hurt, 31));
	}

	@Test
	public void learnsTheDamageGrowthFromObservations() {
		// the civilian's true course, damage growing as in the misc simulator
		double hp = 9500, dmg = 40, k = 0.0001;
		int trueDeath = 0;
		// Each step hp drops by the damage and the damage grows by k times its square, e.g. 9500
		// to 9460 with damage 40 to 40.16; trueDeath counts the steps until hp reaches 0.
		for (double h = hp, d = dmg; h > 0; trueDeath++) {
			h -= d;
			d += k * d * d;
		}
		CivilianInfo ci = civ((int) hp, (int) dmg, 20, 0);
		// Observations are truncated to int and stop 40 steps before death, so the prediction must
		// extrapolate that far.
		for (int t = 1; t <= trueDeath - 40; t++) {
			hp -= dmg;
			dmg += k * dmg * dmg;
			ci.updatePredictor((int) hp, (int) dmg, 20, t);
		}
		int estimate = deadTime(ci, trueDeath - 40);
		assertTrue(estimate + " vs " + trueDeath, Math.abs(estimate - trueDeath) <= 8);
	}

	@Test
	public void sameObservationsSamePredictionInAscendingOrder() {
		CivilianInfo a = civ(7000, 80, 25, 5);
		CivilianInfo b = civ(7000, 80, 25, 5);
		a.updatePredictor(6000, 100, 25, 15);
		b.updatePredictor(6000, 100, 25, 15);
		int[] da = a.getPredictor().getDeadTime();
		assertArrayEquals(da, b.getPredictor().getDeadTime());
		// Index 55, the largest deadTime reads, must exist.
		assertTrue(da.length > 55);
		for (int i = 1; i < da.length; i++) {
			assertTrue(da[i - 1] <= da[i]);
		}
	}
}
