/*
 * Chooses which buried civilian an ambulance team should rescue next. getTarget first looks for a
 * nearby civilian who can be freed within a few cycles. Otherwise it rebuilds a rescuable
 * collection from the memory component's civilian records, updating each predicted death time,
 * trims it greedily to those who can be saved in time, and picks one by distance weighted by
 * urgency. The choice is kept in lastAssignCivilian and reused while it stays in the collection,
 * and every choice is recorded in assignHistory by cycle.
 */
package ant.utils.civilian;

import ant.agent.behavior.ATBehavior;
import ant.component.at.AmbulanceMemComponent;
import ant.utils.comparator.DeathTimeComparator;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.worldmodel.EntityID;

public class AmbulanceCommuless {

	private static Log log = LogFactory.getLog(AmbulanceCommuless.class);

	/**
	 * Extra cycles counted per civilian when greedily estimating the rescue schedule.
	 */
	private static int TIMECOSTONWAY = 3;

	private static final int DEFAULT_TIME = 300;

	/**
	 * Death times above this count as not urgent; it is also the default death time from fire.
	 */
	private static final int RC_DEADTIME_THRESHOLD = 500;

	private List<CivilianInfo> rescueableCollection = null;

	/**
	 * Kept across getTarget calls so that checkLastAssign can hold the same target while it stays
	 * rescuable.
	 */
	private EntityID lastAssignCivilian = null;

	private AmbulanceMemComponent amc;

	private ATBehavior behavior;

	private Map<EntityID, IntValue> civAtnumMap;

	/**
	 * Indexed by the current cycle, so getTarget needs the cycle to be below 500.
	 */
	private EntityID[] assignHistory;

	public AmbulanceCommuless(AmbulanceMemComponent amc, ATBehavior behavior) {
		this.amc = amc;
		this.behavior = behavior;
		assignHistory = new EntityID[500];
	}

	public EntityID getTarget() {

		EntityID restCiv = checkRestCivilianAround();
		if (restCiv != null) {
			assignHistory[amc.getCurrentTime()] = restCiv;
			return restCiv;
		}

		showCivilianMinusIgnorInfo();
		findSubsetToResuce();
		showRescuableCollection();
		assignTarget();
		showTarget();
		assignHistory[amc.getCurrentTime()] = lastAssignCivilian;
		return lastAssignCivilian;
	}

	// Section IO

	private void showCivilianMinusIgnorInfo() {

		String str = amc.getCurrentTime() + " CMI:";
		for (CivilianInfo ci : amc.getCivilianInfoMap().values()) {
			if (amc.isCivilianIgnored(ci.getID())) {
				continue;
			}
			str += "(" + ci.getID() + "," + ci.getTimeToDie() + ")";
		}
		log.info(str);
	}

	private void showCivilianInfo() {
		String str = amc.getCurrentTime() + " CI:";
		for (CivilianInfo ci : amc.getCivilianInfoMap().values()) {
			str += "(" + ci.getID() + "," + ci.getTimeToDie() + ")";
		}
		log.info(str);
	}

	private void showRescuableCollection() {
		String str = amc.getCurrentTime() + " RC:";
		for (CivilianInfo ci : rescueableCollection) {
			str += "(" + ci.getID() + "," + ci.getTimeToDie() + "), ";
		}
		log.info(str);
	}

	private void showTarget() {
		log.info(amc.getCurrentTime() + " Target:" + lastAssignCivilian);
	}

	// Section sub Collection
	private void findSubsetToResuce() {

		// refresh rescueble collection
		rescueableCollection = new ArrayList<CivilianInfo>();

		EntityID lastRescueTarget = amc.getLastRescueTarget();

		// Filters in this order: ignored or unreachable; dead or without a position; not inside a
		// Building; in a Refuge, which is also marked ignored; death time above the threshold or
		// within two cycles of now. The last rescue target passes straight through. Any other
		// civilian is kept only when isEnoughAT says the teams already on it cannot finish in
		// time.
		for (CivilianInfo ci : amc.getCivilianInfoMap().values()) {

			// is ingor
			if (amc.isCivilianIgnored(ci.getID())
					|| amc.isUnreachableCiv(ci.getID())) {
				continue;
			}

			// is dead or has no position
			if (ci.getHp() <= 0 || ci.getPosition() == null) {
				continue;
			}

			// not in building, check here
			Area position = behavior.getArea(ci.getPosition());
			if (position == null || !(position instanceof Building)) {
				continue;
			}

			// is in refuge
			if (position instanceof Refuge) {
				amc.ignoreCivlian(ci.getID());
				continue;
			}

			// with fire
			updateDeadTime(ci);

			// has long time to live, not to save
			if (ci.getTimeToDie() > RC_DEADTIME_THRESHOLD) {
				continue;
			}

			// less than current time
			if (ci.getTimeToDie() <= amc.getCurrentTime() + 2) {
				continue;
			}

			if (lastRescueTarget != null
					&& lastRescueTarget.equals(ci.getID())) {
				rescueableCollection.add(ci);
				continue;
			}

			// if there has a lot at on civ, not to save
			if (!isEnoughAT(ci)) {
				rescueableCollection.add(ci);
			}
		}

		// stage 2 test to save all civilian in rescueable collection
		Collections.sort(rescueableCollection, new DeathTimeComparator());

		showRescuableCollection();
		// Greedy schedule over the sorted list: each civilian's rescue time is added to a running
		// clock. The civilian is kept only if the clock stays within DEFAULT_TIME and within its
		// death time; otherwise the time is taken back. At cycle 100: A needs 30 and dies at 150,
		// giving 130, kept; B needs 40 and dies at 160, giving 170, dropped and back to 130; C
		// needs 20 and dies at 200, giving 150, kept.
		int predicatedTime = amc.getCurrentTime();
		ArrayList<CivilianInfo> savedCivilian = new ArrayList<CivilianInfo>();
		// goto every civilian to save them
		for (CivilianInfo ci : rescueableCollection) {
			int rescuetime = getTimeNeedToSave(ci);
			predicatedTime += rescuetime;
			if (predicatedTime <= DEFAULT_TIME
					&& predicatedTime <= ci.getTimeToDie()) {
				savedCivilian.add(ci);
			} else {
				predicatedTime -= rescuetime;
			}
		}

		rescueableCollection.clear();
		rescueableCollection.addAll(savedCivilian);

		return;
	}

	private EntityID checkRestCivilianAround() {

		List<Civilian> civs = behavior.getNearbyCivilian();

		int atnum = behavior.getNearbyTeammates().size() + 1;

		for (Civilian next : civs) {
			if (!behavior.canRescueHuman(next.getID())) {
				continue;
			}

			// Each nearby civilian that canRescueHuman accepts is expected to have a record here,
			// since updateDeadTime reads it at once.
			CivilianInfo ci = amc.getCivilianInfoMap().get(next.getID());

			updateDeadTime(ci);

			int rescueTime = getResuceTime(ci, atnum);

			// Returns the first civilian freed in under 8 cycles who can still reach a refuge
			// before dying. For example, buriedness 14 with one agent divides by 2 to give 7,
			// which passes.
			if (rescueTime < 8
					&& amc.getCurrentTime() + rescueTime + ci.getTimeCostToRefuge() < ci
							.getTimeToDie()) {
				return next.getID();
			}
		}

		return null;
	}

	/**
	 * For each available team, finds the two non-ignored civilians nearest by Manhattan distance
	 * between area positions and adds one to each one's count, so a count is how many teams have
	 * that civilian among their two nearest.
	 */
	private void assumeAssign() {
		civAtnumMap = new HashMap<EntityID, IntValue>();
		for (EntityID at : amc.getAvailableATs()) {
			EntityID ATposition = amc.getAmbulanceTeamPosition(at);
			int[] atxy = behavior.getAreaXY(ATposition);
			// finde ci
			long[] beas = new long[2];
			EntityID[] cis = new EntityID[2];
			beas[0] = Integer.MAX_VALUE;
			beas[1] = Integer.MAX_VALUE;
			for (CivilianInfo ci : amc.getCivilianInfoMap().values()) {
				if (amc.isCivilianIgnored(ci.getID())) {
					continue;
				}
				EntityID civpositoin = ci.getPosition();
				int[] civxy = behavior.getAreaXY(civpositoin);
				long dist = GeoUtils.manhattanDistance(atxy[0], atxy[1],
						civxy[0], civxy[1]);
				// beas keeps the two smallest distances. A distance below both replaces the larger
				// slot; otherwise it replaces the one slot it beats. Distances 5, 3, 8 leave 3 and
				// 5; when both slots are equal, slot 1 is replaced first.
				if (dist < beas[0] && dist < beas[1]) {
					if (beas[0] > beas[1]) {
						beas[0] = dist;
						cis[0] = ci.getID();
					} else {
						beas[1] = dist;
						cis[1] = ci.getID();
					}
				} else if (dist < beas[0]) {
					beas[0] = dist;
					cis[0] = ci.getID();
				} else if (dist < beas[1]) {
					beas[1] = dist;
					cis[1] = ci.getID();
				}
			}
			if (cis[0] != null) {
				if (civAtnumMap.containsKey(cis[0])) {
					civAtnumMap.get(cis[0]).value++;
				} else {
					civAtnumMap.put(cis[0], new IntValue(1));
				}
			}
			if (cis[1] != null) {
				if (civAtnumMap.containsKey(cis[1])) {
					civAtnumMap.get(cis[1]).value++;
				} else {
					civAtnumMap.put(cis[1], new IntValue(1));
				}
			}
		}
	}

	// Section assign the best target from collection
	private void assignTarget() {

		if (rescueableCollection.isEmpty()) {
			lastAssignCivilian = null;
			return;
		}

		if (checkLastAssign()) {
			return;
		}

		// The score is Manhattan distance plus an urgency penalty. Civilians with more than 140
		// cycles left get the full penalty, 1.5 times half the larger map side; others get a share
		// that falls linearly to zero as death nears. A 100000 by 60000 map gives 75000, and 70
		// cycles left gives about 37500.
		int time_urgent = 140;
		long dist_half_map = Math.max(amc.getWidth() / 2, amc.getHeight() / 2);
		dist_half_map *= 1.5;
		double coef = ((double) dist_half_map) / time_urgent;

		EntityID bestTarget = null;
		long minDistBest = Integer.MAX_VALUE;

		for (CivilianInfo ci : rescueableCollection) {
			long dist = behavior.manhattanDistanceToArea(ci.getPosition());

			if ((ci.getTimeToDie() - amc.getCurrentTime()) > time_urgent) {
				dist += dist_half_map;
			} else {
				double urgentDist = coef
						* (ci.getTimeToDie() - amc.getCurrentTime());
				dist += (int) urgentDist;
			}

			if (dist < minDistBest) {
				minDistBest = dist;
				bestTarget = ci.getID();
			}

		}

		// If no score beat Integer.MAX_VALUE, lastAssignCivilian keeps its old value.
		if (minDistBest != Integer.MAX_VALUE) {
			lastAssignCivilian = bestTarget;
			return;
		}

	}

	/**
	 * True only when the last assigned civilian still has a record and that record is in the newly
	 * built collection.
	 */
	private boolean checkLastAssign() {

		// not contain
		CivilianInfo ci = amc.getCivilianInfoMap().get(lastAssignCivilian);
		if (ci == null) {
			return false;
		}

		// still in rescue collection
		if (rescueableCollection.contains(ci)) {
			return true;
		}

		return false;
	}

	// Section fire simulate

	private void updateDeadTime(CivilianInfo ci) {

		// A locked record is released and its predictor told to resample before it steps to the
		// current cycle.
		if (ci.isLocked()) {
			ci.unlock();
			ci.getPredictor().setParticlesNeedResample();
		}

		ci.getPredictor().step(amc.getCurrentTime());

		int deadTimeFromInjury = RC_DEADTIME_THRESHOLD;
		int deadTimeFromFire = RC_DEADTIME_THRESHOLD;

		// Picks the predictor's death-time entry by buriedness, clamped to 5..55: buriedness 10
		// reads index 50, and buriedness 70 reads index 5.
		int offset = 60 - ci.getBuriedness();
		if (offset < 5) {
			offset = 5;
		} else if (offset > 55) {
			offset = 55;
		}

		deadTimeFromInjury = ci.getPredictor().getDeadTime()[offset];

		// no fire around civilian
		BuildingInfo nearestBuildingInfo = null;
		// nearestBuildingInfo is null here, so this branch runs: the fire death time is reset to
		// the threshold and no burning building is recorded.
		if (nearestBuildingInfo == null) {
			deadTimeFromFire = RC_DEADTIME_THRESHOLD;
			ci.setDeadTimeFromFire(RC_DEADTIME_THRESHOLD);
			ci.setNearestBurningBuilding(null);
		} else {
			// the nearest building is the building before
			if (nearestBuildingInfo.equals(ci.getNearestBurningBuilding())) {
				deadTimeFromFire = ci.getDeadTimeFromFire();
			}
		}

		// A burned civilian is locked with death set to now if buriedness exceeds 20, or to now
		// plus 20 otherwise. Else the earlier of the injury and fire estimates is used, and the
		// second death time reads the fixed index 30.
		if (isCivilianBurned(ci)) {
			ci.lock();
			if (ci.getBuriedness() > 20) {
				ci.setTimeToDie(amc.getCurrentTime());
				ci.setSecondDeadTime(amc.getCurrentTime());
			} else {
				ci.setTimeToDie(amc.getCurrentTime() + 20);
				ci.setSecondDeadTime(amc.getCurrentTime() + 20);
			}
		} else {
			ci.setTimeToDie(Math.min(deadTimeFromInjury, deadTimeFromFire));
			ci.setSecondDeadTime(Math.min(ci.getPredictor().getDeadTime()[30],
					deadTimeFromFire));
		}

	}

	/**
	 * Integer division by at least 2 agents; for example, buriedness 15 with one agent gives 7.
	 */
	private int getResuceTime(CivilianInfo ci, int atnum) {
		atnum = (atnum > 2) ? atnum : 2;

		return ci.getBuriedness() / atnum;
	}

	/**
	 * True when the teams already assigned could free the civilian and reach the refuge at least 5
	 * cycles before death. At cycle 50 with refuge cost 20, buriedness 30 and 3 teams, the total
	 * is 80, which beats 85 for a death at 90. With no team assigned it returns false.
	 */
	private boolean isEnoughAT(CivilianInfo ci) {
		if (ci.getResuceATSet().size() == 0) {
			return false;
		}
		int timeneeded = ci.getTimeCostToRefuge()
				+ ci.getBuriedness() / ci.getResuceATSet().size();
		int savedTime = amc.getCurrentTime() + timeneeded;
		if (savedTime < ci.getTimeToDie() - 5) {
			return true;
		}
		return false;
	}

	/**
	 * Refuge cost plus TIMECOSTONWAY plus buriedness shared between this agent and its nearby
	 * teammates, counting at least 2.
	 */
	private int getTimeNeedToSave(CivilianInfo ci) {
		int tmp = behavior.getNearbyTeammates().size() + 1;
		tmp = tmp > 2 ? tmp : 2;
		return ci.getTimeCostToRefuge() + TIMECOSTONWAY
				+ ci.getBuriedness() / tmp;
	}

	private EntityID getNearestBurningBuilding() {
		return null;
	}

	/**
	 * Returns false for every civilian, so updateDeadTime always takes its non-burned branch.
	 */
	private boolean isCivilianBurned(CivilianInfo ci) {
		return false;
	}

}
