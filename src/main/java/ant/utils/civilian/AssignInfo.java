/*
 * Keeps a plan that assigns ambulance teams to civilians, a count of teams per civilian, and the
 * set of civilians predicted to be saved under that plan. assign and remove keep these three
 * structures in step, and each re-estimates whether the affected civilian can be freed in time
 * from its buriedness, the current time and how many of its teams are on the civilian's position.
 * The rebalancing methods dealLowMargin, dealRidiculous, adjust and removeAssignForExploration
 * change the plan only through remove and assign, so the counts and saved set stay consistent. All
 * world data comes from the shared AmbulanceMemComponent.
 */
package ant.utils.civilian;

import ant.component.at.AmbulanceMemComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class AssignInfo {
	// key: Ambulance Team ID value: assigned Civilian ID
	private Map<EntityID, EntityID> m_assign;
	// key: Civilian ID value: the number of ATs assigned to this Civilian
	private Map<EntityID, IntValue> m_beAssigned;
	// Civlian ID who will be saved if current assign plan will perform
	private Set<EntityID> m_savedCiv;

	/**
	 * Supplies civilian info, ambulance team positions, the current time and Manhattan distances
	 * for every estimate and rebalancing step.
	 */
	private AmbulanceMemComponent amc;

	/**
	 * The plan starts empty whatever civilians are passed in; the first assign call fills it.
	 */
	public AssignInfo(List<CivilianInfo> civs, AmbulanceMemComponent amc) {
		this.amc = amc;
		m_assign = new HashMap<EntityID, EntityID>();
		m_beAssigned = new HashMap<EntityID, IntValue>();
		m_savedCiv = new HashSet<EntityID>();
		Iterator<CivilianInfo> it = civs.iterator();
		while (it.hasNext()) {
			CivilianInfo c = it.next();
			SimulationElement se = new SimulationElement(c.getID().getValue(),
					amc);
		}
	}

	/**
	 * Returns the live map, so changes made through it bypass the counts and saved set that assign
	 * and remove maintain.
	 */
	public Map<EntityID, EntityID> getAssignation() {
		return m_assign;
	}

	public Map<EntityID, IntValue> getCivBeAssigned() {
		return m_beAssigned;
	}

	public Set<EntityID> getSavedCiv() {
		return m_savedCiv;
	}

	/**
	 * Records the team, bumps the civilian's team count, then estimates the rescue time using
	 * every team now assigned to that civilian.
	 */
	public void assign(EntityID agentID, EntityID cid) {
		m_assign.put(agentID, cid);

		if (m_beAssigned.containsKey(cid))
			m_beAssigned.get(cid).value += 1;
		else
			m_beAssigned.put(cid, new IntValue(1));

		// A civilian already predicted saved stays so when more teams join, so the estimate is
		// skipped.
		if (m_savedCiv.contains(cid))
			return;

		// count reached and on the way ATs
		int reached = 0;
		int ontheway = 0;
		// A team counts as reached when its position entity equals the civilian's position; all
		// other assigned teams count as on the way.
		CivilianInfo ci = amc.getCivilianInfoMap().get(cid);
		Iterator<Map.Entry<EntityID, EntityID>> it = m_assign.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<EntityID, EntityID> entry = it.next();
			EntityID atID = entry.getKey();
			EntityID civID = entry.getValue();
			if (!civID.equals(cid))
				continue;
			EntityID atPosition = amc.getAmbulanceTeamPosition(atID);
			if (atPosition.equals(ci.getPosition()))
				reached += 1;
			else
				ontheway += 1;
		}

		// calculate save time
		int bury = ci.getBuriedness();
		int saveTime = 0;
		// Reached teams dig first; e.g. time 100, buriedness 20, 2 reached and 1 on the way gives
		// 100+7+(20-14)/3+1 = 110, while buriedness 10 with 2 reached gives 100+10/2+1 = 106.
		if (bury < reached * 7)
			saveTime = amc.getCurrentTime() + (bury / reached) + 1;
		else
			saveTime = amc.getCurrentTime() + 7
					+ (bury - reached * 7)
					/ (ontheway + reached) + 1;

		// Saved only with more than five steps to spare, e.g. 110 counts when time to die is 116
		// or more.
		if (saveTime < ci.getTimeToDie() - 5)
			m_savedCiv.add(cid);
	}

	/**
	 * The team must currently be assigned, since its civilian's count is read without a check.
	 */
	public void remove(EntityID agentID) {
		EntityID cid = m_assign.get(agentID);
		m_assign.remove(agentID);
		m_beAssigned.get(cid).value -= 1;
		if (m_beAssigned.get(cid).value <= 0)
			m_beAssigned.remove(cid);
		// Saved status is dropped and then re-derived from the teams that remain, so losing a team
		// can turn a saved civilian back to unsaved.
		if (m_savedCiv.contains(cid))
			m_savedCiv.remove(cid);

		// count reached and on the way ATs
		int reached = 0;
		int ontheway = 0;
		CivilianInfo ci = amc.getCivilianInfoMap().get(cid);
		Iterator<Map.Entry<EntityID, EntityID>> it = m_assign.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<EntityID, EntityID> entry = it.next();
			EntityID atID = entry.getKey();
			EntityID civID = entry.getValue();
			if (!civID.equals(cid))
				continue;
			EntityID atPosition = amc.getAmbulanceTeamPosition(atID);
			if (atPosition.equals(ci.getPosition()))
				reached += 1;
			else
				ontheway += 1;
		}

		// With no teams left the civilian stays out of the saved set.
		if (reached == 0 && ontheway == 0)
			return;

		// calculate save time
		int bury = ci.getBuriedness();
		int saveTime = 0;
		if (bury < reached * 7)
			saveTime = amc.getCurrentTime() + (bury / reached) + 1;
		else
			saveTime = amc.getCurrentTime() + 7
					+ (bury - reached * 7)
					/ (ontheway + reached) + 1;

		if (saveTime < ci.getTimeToDie() - 5)
			m_savedCiv.add(cid);
	}

	// deal with unassigned Civilians whose margin is less than 6
	public void dealLowMargin(Map<EntityID, Integer> assignMargin,
			Map<EntityID, Integer> rescueMargin) {
		// Picks the unassigned civilian with the smallest margin below 6; the strict comparison
		// keeps the first one met in map order on ties.
		EntityID bestTarget = null;
		int minMargin = 6;
		Iterator<Map.Entry<EntityID, Integer>> it_am = assignMargin.entrySet()
				.iterator();
		while (it_am.hasNext()) {
			Map.Entry<EntityID, Integer> entry = it_am.next();
			EntityID cid = entry.getKey();
			int margin = entry.getValue();
			if (!m_beAssigned.containsKey(cid) && margin < minMargin) {
				minMargin = margin;
				bestTarget = cid;
			}
		}
		// no such Civilian
		if (bestTarget == null)
			return;
		CivilianInfo target = amc.getCivilianInfoMap().get(bestTarget);

		// find source pool
		ArrayList<EntityID> source = new ArrayList<EntityID>();
		// Candidate donors are teams whose current civilian has a larger rescue priority value
		// than the target.
		Iterator<Map.Entry<EntityID, EntityID>> it_a = m_assign.entrySet().iterator();
		while (it_a.hasNext()) {
			Map.Entry<EntityID, EntityID> entry = it_a.next();
			CivilianInfo ci = amc.getCivilianInfoMap().get(entry.getValue());
			if (ci.getRescuePriority() > target.getRescuePriority())
				source.add(entry.getKey());
		}
		// no source
		if (source.isEmpty())
			return;

		// find best source for lower margin
		EntityID bestSource = null;
		double bestScore = Double.MIN_VALUE;
		Iterator<EntityID> it_s = source.iterator();
		while (it_s.hasNext()) {
			EntityID atId = it_s.next();
			EntityID orgCivId = m_assign.get(atId);
			// Teams whose civilian has a rescue margin under 15, or no buriedness left, are kept
			// where they are.
			if (rescueMargin.get(orgCivId) < 15)
				continue;
			CivilianInfo orgCiv = amc.getCivilianInfoMap().get(orgCivId);
			if (orgCiv.getBuriedness() == 0)
				continue;

			long dist = amc.manhattanDistance(atId,
					StandardEntityURN.AMBULANCE_TEAM, target.getID(),
					StandardEntityURN.CIVILIAN);
			long distCost = dist
					- amc.manhattanDistance(atId,
							StandardEntityURN.AMBULANCE_TEAM, orgCiv.getID(),
							StandardEntityURN.CIVILIAN);
			// Buriedness per assigned team divided by the extra distance to the target; e.g.
			// buriedness 30 shared by 3 teams with 5 extra distance scores 2.
			double score = ((double) orgCiv.getBuriedness())
					/ (getCivBeAssigned().get(orgCiv.getID())).value;
			score /= distCost;
			// A negative score means the target is nearer than the team's current civilian, and
			// 1000 makes that team preferred.
			if (score < 0)
				score = 1000;
			if (score > bestScore) {
				bestScore = score;
				bestSource = atId;
			}
		}
		// no source
		if (bestSource == null)
			return;

		// Removing first lowers the old civilian's count and re-estimates it before the team is
		// counted for the target.
		remove(bestSource);
		assign(bestSource, target.getID());
	}

	/**
	 * For each unburied civilian with more than one team, keeps only the nearest team and hands
	 * the others to the civilian greedyAssign names for them.
	 */
	public void dealRidiculous(Map<EntityID, EntityID> greedyAssign) {
		ArrayList<EntityID> adjustAT = new ArrayList<EntityID>();

		Iterator<Map.Entry<EntityID, IntValue>> it_cba = getCivBeAssigned()
				.entrySet().iterator();
		while (it_cba.hasNext()) {
			Map.Entry<EntityID, IntValue> entry = it_cba.next();
			EntityID cid = entry.getKey();
			int power = entry.getValue().value;
			CivilianInfo ci = amc.getCivilianInfoMap().get(cid);
			if (ci.getBuriedness() == 0 && power > 1) {
				long minDist = Integer.MAX_VALUE;
				EntityID bestATID = null;
				Iterator<Map.Entry<EntityID, EntityID>> it_a = m_assign
						.entrySet().iterator();
				while (it_a.hasNext()) {
					Map.Entry<EntityID, EntityID> en = it_a.next();
					EntityID atID = en.getKey();
					if (!m_assign.get(atID).equals(cid))
						continue;
					long dist = amc.manhattanDistance(atID,
							StandardEntityURN.AMBULANCE_TEAM, cid,
							StandardEntityURN.CIVILIAN);
					if (dist < minDist) {
						minDist = dist;
						bestATID = atID;
					}
				}
				// A second pass collects every team on this civilian except the nearest one found
				// above.
				it_a = m_assign.entrySet().iterator(); // move to the begin
				while (it_a.hasNext()) {
					Map.Entry<EntityID, EntityID> en = it_a.next();
					EntityID atID = en.getKey();
					if (m_assign.get(atID).equals(cid) && atID != bestATID)
						adjustAT.add(atID);
				}
			}
		}
		// All removals finish before any reassignment, so each assign sees counts without the
		// moved teams.
		Iterator<EntityID> it_ada = adjustAT.iterator();
		while (it_ada.hasNext()) {
			EntityID atId = it_ada.next();
			remove(atId);
		}
		it_ada = adjustAT.iterator();
		while (it_ada.hasNext()) {
			EntityID atId = it_ada.next();
			// greedyAssign needs an entry for each moved team.
			assign(atId, greedyAssign.get(atId));
		}
	}

	/**
	 * Moves every team whose distance to its civilian is at least 1073741 to its greedyAssign
	 * civilian.
	 */
	public void adjust(Map<EntityID, EntityID> greedyAssign) {
		ArrayList<EntityID> removeList = new ArrayList<EntityID>();
		Iterator<Map.Entry<EntityID, EntityID>> it = m_assign.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<EntityID, EntityID> entry = it.next();
			long at_civ_dist = amc.manhattanDistance(entry.getKey(),
					StandardEntityURN.AMBULANCE_TEAM, entry.getValue(),
					StandardEntityURN.CIVILIAN);
			if (at_civ_dist < 1073741L) {
				continue;
			} else {
				removeList.add(entry.getKey());
			}
		}

		Iterator<EntityID> it_ada = removeList.iterator();
		while (it_ada.hasNext()) {
			EntityID atID = it_ada.next();
			remove(atID);
		}
		it_ada = removeList.iterator();
		while (it_ada.hasNext()) {
			EntityID atID = it_ada.next();
			assign(atID, greedyAssign.get(atID));
		}
	}

	/**
	 * Frees surplus teams only when every listed civilian is assigned and has at least the teams
	 * SimulationElement says are needed seven steps ahead; otherwise nothing changes.
	 */
	public void removeAssignForExploration(
			List<CivilianInfo> rescueableCollectionBackup) {
		// only trim when every Civilian is assigned and has enough ATs
		Iterator it = rescueableCollectionBackup.iterator();
		while (it.hasNext()) {
			CivilianInfo ci = (CivilianInfo) it.next();
			if (!getCivBeAssigned().containsKey(ci.getID()))
				return;
			SimulationElement se = new SimulationElement(ci.getID()
					.getValue(), amc);
			if (se.getNumATNeeded(amc.getCurrentTime() + 7) > getCivBeAssigned()
					.get(ci.getID()).value)
				return;
		}// while end

		Iterator ian = rescueableCollectionBackup.iterator();
		while (ian.hasNext()) {
			CivilianInfo ci = (CivilianInfo) ian.next();
			SimulationElement se = new SimulationElement(ci.getID().getValue(),
					amc);
			// Surplus is assigned minus needed, e.g. 4 assigned and 2 needed frees 2 teams.
			int extraPower = getCivBeAssigned().get(ci.getID()).value
					- se.getNumATNeeded(amc.getCurrentTime() + 7);
			List<DistProperty> arrayDist = new ArrayList<DistProperty>();
			Iterator<Map.Entry<EntityID, EntityID>> it_a = m_assign.entrySet()
					.iterator();
			while (it_a.hasNext()) {
				Map.Entry<EntityID, EntityID> entry = it_a.next();
				EntityID atID = entry.getKey();
				EntityID civID = entry.getValue();
				if (!civID.equals(ci.getID()))
					continue;

				long at_civ_dist = amc.manhattanDistance(atID,
						StandardEntityURN.AMBULANCE_TEAM, civID,
						StandardEntityURN.CIVILIAN);

				arrayDist.add(new DistProperty(atID, at_civ_dist));
			}// while

			// After sorting, the first extraPower entries in DistProperty's order are the ones
			// removed.
			Collections.sort(arrayDist);
			for (int j = 0; j < extraPower; j++) {
				remove(arrayDist.get(0).m_id);
				arrayDist.remove(0);
			}

		}
	}
}
