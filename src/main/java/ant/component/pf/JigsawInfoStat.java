/*
 * Scores one jigsaw objective for exploring and clearing, using building conditions, civilian
 * voice probabilities and visit counts. The constructor collects the building IDs of the jigsaw's
 * attaches and counts the roads in the jigsaw itself. triggerUpdate is called from
 * ObjectiveJigsaw.triggerUpdate; it recomputes the update score, the total score, the fire-clean
 * flag and the deep-explore flag, which the getters then return. addDeepExploreSpots and
 * addVoiceCivExplore add SpotFindCivBuildingEnter spots back to the objective. Cleared roads are
 * recorded separately through setRoadClean and feed getClearRate.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.SpotFindCivBuildingEnter;
import ant.component.pf.spot.SpotLevel;
import ant.component.pf.spot.SpotType;
import ant.component.universal.BeliefCivVoiceComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.BuildingWithNoCivilianComponent;
import ant.component.universal.LocationMapComponent;
import ant.map.jigsaw.JigsawAttach;

import java.util.HashSet;
import java.util.Set;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityConstants;
import rescuecore2.worldmodel.EntityID;

public class JigsawInfoStat {

	/**
	 * if updated within X time, ignore it
	 */
	private static final int LONGTIME = 20;
	/**
	 * multiplier of update score if never updated
	 */
	private static final double NEVER_UPDATED_FACTOR = 3.0;
	/**
	 * cap on the elapsed time counted in the update score
	 */
	private static final int MAXLONGTIME = 100;
	/**
	 * percent of this region should be explored by deep, if not buildings unvisited
	 * is larger this percent, then deep explore needed
	 */
	private static final double DEEP_EXPLORE_THRESHOLD = (float) 0.35;
	/**
	 * a baseNum to get prob number
	 */
	private static final double CIV_BASE = 2.0;
	/**
	 * factor multiplied by pow(CIV_BASE, civ count)
	 */
	private static final double CIV_FACTOR = 8.0;
	/**
	 * explore threshold for civ voice
	 */
	private static final double VOICE_CIV_PROBE_THRESHOLD = (float)0.15;
	/**
	 * use voice for this jigsaw?
	 */
	private static final boolean USE_CIV_VOICE_BOOST = true;

	private AgentContext context;
	private ObjectiveJigsaw target;
	private BuildingConditionComponent bcc;
	private BuildingWithNoCivilianComponent bwncc;
	private LocationMapComponent lmc;
	private BeliefCivVoiceComponent bcvc;
	/**
	 * Building IDs come only from the attaches, not from the jigsaw's own objects, and are fixed
	 * after construction.
	 */
	private HashSet<EntityID> bset;
	/**
	 * Road IDs marked by setRoadClean; a repeated ID counts once because this is a set.
	 */
	private Set<EntityID> clearSet;
	/**
	 * road count in jigsaw object
	 */
	private int roadCount;
	private int neverUpdatedCount;
	private int longtimeNoUpdatedCount;
	private double score;
	private double totscore;
	private boolean fireclean;
	private boolean deepExplore;

	public JigsawInfoStat(AgentContext context, ObjectiveJigsaw target) {
		this.context = context;
		bcc = context.getAntComponentKit()
				.getBuildingConditionComponent();
		bwncc = context.getAntComponentKit()
				.getBuildingWithNoCivilianComponent();
		lmc = context.getAntComponentKit()
				.getLocationMapComponent();
		// Looked up by class and cast. shouldVoiceCivExplore and addVoiceCivExplore return early
		// when this yields null.
		bcvc = (BeliefCivVoiceComponent)context
				.getAntComponentKit().getAntComponent(BeliefCivVoiceComponent.class);
		this.target = target;
		clearSet = new HashSet<EntityID>();
		bset = new HashSet<EntityID>();
		for (JigsawAttach ja : target.getJigsawObject().getAttaches()) {
			for (Area a : ja.getObjects()) {
				if (a instanceof Building)
					bset.add(a.getID());
			}
		}
		for (Area a : target.getJigsawObject().getObjects()) {
			if (a instanceof Road)
				roadCount++;
		}
		neverUpdatedCount = 0;
		longtimeNoUpdatedCount = 0;
	}

	/**
	 * Recomputes every derived value from the current timestamp, so the getters are only current
	 * after this call.
	 */
	public void triggerUpdate() {
		// score calc
		neverUpdatedCount = 0;
		longtimeNoUpdatedCount = 0;
		this.score = 0;
		int now = context.getTimestamp();
		for (EntityID bid : bset) {
			BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(bid);
			// A building seen within the last LONGTIME (20) steps adds nothing to the score or to
			// the counts.
			if (now - bc.getTimestamp() < LONGTIME)
				continue;
			double tsc = 0.0;
			// Elapsed time is capped at MAXLONGTIME. For example, 150 steps counts as 100, which
			// gives 100/20 = 5 for an updated building or 3*100/20 = 15 for a never-updated one.
			if (now - bc.getTimestamp() >= MAXLONGTIME)
				tsc = MAXLONGTIME;
			else
				tsc = now - bc.getTimestamp();
			// An updated building that has ever been on fire is neither scored nor counted.
			if (bc.hasBeenUpdated()) {
				if (!bc.isEverOnFire()) {
					this.longtimeNoUpdatedCount++;
					this.score += (tsc / LONGTIME);
				}
			} else {
				this.longtimeNoUpdatedCount++;
				this.neverUpdatedCount++;
				this.score += (NEVER_UPDATED_FACTOR * tsc / LONGTIME);
			}
		}
		this.totscore = this.score;
		// if jigsaw has CivInBuilding spot, and It is not done, add prob score to
		// totscore
		double cnt = 0.0;
		// cnt counts undone Low-level CivInBuilding spots, then adds each building's voice
		// probability score.
		for (AbstractSpot as : target.getLevelSpots(SpotLevel.Low)) {
			if (as.getType() == SpotType.CivInBuilding) {
				cnt += 1.0;
			}
		}
		// check voice as prob score
		for(EntityID bid : bset) {
			Building b = (Building)context.getWorld().getEntity(bid);
			double score = bcvc.getProbScoreInBuilding(b);
			cnt += score;
		}
		// For example, two spots plus voice scores summing to 0.5 give cnt 2.5, and 2^2.5*8 ≈
		// 45.25 is added to totscore.
		if (cnt != 0)
			totscore += Math.pow(CIV_BASE, cnt) * CIV_FACTOR;
		// fireClean
		double norbcnt = 0.0;
		boolean burn = false;
		for (EntityID bid : bset) {
			BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(bid);
			if (bc.hasBeenUpdated()) {
				if ((now - bc.getTimestamp()) < 15 && bc.isEverOnFire()) {
					burn = true;
				}
				if (bc.getFierynessEnum() == StandardEntityConstants.Fieryness.UNBURNT) {
					norbcnt += 1.0;
				}
			} else {
				norbcnt += 1.0;
			}
		}
		fireclean = false;
		// All three conditions are needed: a building updated within 15 steps that has ever
		// burned, more than five buildings, and under half unburnt or unknown. For example, 4 of
		// 10 gives 0.4 < 0.5.
		if (burn && bset.size() > 5 && norbcnt / bset.size() < 0.5) {
			fireclean = true;
		}

		deepExplore = false;
		cnt = 0.0;
		// Counts buildings never on fire and never visited that are either not updated or not
		// marked free of civilians, which is the same filter addDeepExploreSpots uses.
		for (EntityID bid : bset) {
			BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(bid);
			if (bc.isEverOnFire())
				continue;
			if (this.lmc.getAreaNode(bid).getVisitCount() != 0)
				continue;
			if (!bc.hasBeenUpdated()) {
				cnt += 1.0;
			} else {
				if (!bwncc.isBuildingWithNoCivilian(bid)) {
					cnt += 1.0;
				}
			}
		}
		// For example, 4 of 10 gives 0.4 > 0.35, so deepExplore is set. With no buildings, 0.0/0
		// is NaN and the comparison is false.
		if (1.0 * cnt / bset.size() > DEEP_EXPLORE_THRESHOLD) {
			deepExplore = true;
		}
	}

	public int getLongtimeNoUpdatedCount() {
		return longtimeNoUpdatedCount;
	}

	public int getNeverUpdatedCount() {
		return neverUpdatedCount;
	}

	public int getBuildingCount() {
		return bset.size();
	}

	public final boolean isRoadClean(EntityID id) {
		return clearSet.contains(id);
	}

	public final void setRoadClean(EntityID id) {
		clearSet.add(id);
	}

	/**
	 * A jigsaw with no roads reports fully clear; otherwise the ratio is computed in float
	 * precision.
	 */
	public final double getClearRate() {
		if (roadCount == 0)
			return 1.0;
		return (float) clearSet.size() / roadCount;
	}

	public int getRoadCount() {
		return roadCount;
	}

	public double getUpdateScore() {
		return score;
	}

	public double getTotalScore() {
		return totscore;
	}

	public boolean isFireClean() {
		return fireclean;
	}

	public boolean shouldDeepExplore() {
		return deepExplore;
	}

	/**
	 * Does nothing unless the last triggerUpdate set deepExplore. addSpot drops spots that are
	 * already done.
	 */
	public void addDeepExploreSpots() {
		if (!shouldDeepExplore())
			return;
		for (EntityID bid : bset) {
			boolean add = false;
			Building b = (Building) (context.getWorld().getEntity(bid));
			BuildingConditionComponent.BuildingCondition bc = this.bcc.getBuildingCondition(bid);
			if (bc.isEverOnFire())
				continue;
			if (this.lmc.getAreaNode(bid).getVisitCount() != 0)
				continue;
			if (!bc.hasBeenUpdated()) {
				add = true;
			} else {
				if (!bwncc.isBuildingWithNoCivilian(bid)) {
					add = true;
				}
			}
			if (add) {
				target
						.addSpot(new SpotFindCivBuildingEnter(context, b));
			}
		}
	}
	
	/**
	 * check all building inside this objective; returns true if one building
	 * has a civ voice score bigger than VOICE_CIV_PROBE_THRESHOLD and its
	 * SpotFindCivBuildingEnter is not done
	 */
	public boolean shouldVoiceCivExplore() {
		if(bcvc == null)
			return false;
		for(EntityID bid : bset) {
			Building b = (Building)context.getWorld().getEntity(bid);
			if(b == null) continue;
			double score = bcvc.getProbScoreInBuilding(b);
			if(score > VOICE_CIV_PROBE_THRESHOLD) {
				// This spot is built and updated only to test whether that building's entry is
				// done; it is never added to the objective.
				SpotFindCivBuildingEnter sfcbe = new SpotFindCivBuildingEnter(context,b);
				sfcbe.triggerUpdate();
				if(!sfcbe.isDone())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds an entry spot for each building whose voice score reaches the threshold. This test is
	 * >=, so a score of exactly 0.15 is added here but does not make shouldVoiceCivExplore return
	 * true.
	 */
	public void addVoiceCivExplore() {
		if(bcvc == null)
			return;
		for(EntityID bid : bset) {
			Building b = (Building)context.getWorld().getEntity(bid);
			if(b == null) continue;
			double score = bcvc.getProbScoreInBuilding(b);
			if(score >= VOICE_CIV_PROBE_THRESHOLD)
				target.addSpot(new SpotFindCivBuildingEnter(context,b));
		}
	}

}
