/*
 * Base for an objective built on one map jigsaw. It keeps a set of spots, a Discuss record and a
 * JigsawInfoStat, and exposes a position. Subclasses supply the jigsaw type, which the constructor
 * checks, and may reject spots through isInvaild. addSpot updates a spot and keeps it only if it
 * is not done. triggerUpdate updates and prunes the spots, clears the Discuss record when no
 * undone High spot remains, then refreshes the statistics. Equality and hashing depend only on the
 * jigsaw object.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.SpotLevel;
import ant.map.jigsaw.JigsawObject;
import ant.map.jigsaw.JigsawType;
import ant.utils.IPositioning;
import ant.utils.geo.GeoUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;

public abstract class ObjectiveJigsaw implements IPositioning {

	private static final Log log = LogFactory.getLog(ObjectiveJigsaw.class);

	protected HashSet<AbstractSpot> spots;
	private JigsawObject jo;
	private AgentContext context;
	private Discuss discuss;
	private JigsawInfoStat jigsawStat;
	private int objectiveID;
	/** part ids this objective belongs to */
	protected Set<Integer> partset;
	protected Area centerArea = null;

	public ObjectiveJigsaw(AgentContext context, JigsawObject jo, int objectiveID) {
		// getJigsawType runs on the subclass before that subclass's constructor body, so it must
		// not depend on subclass fields.
		if (jo == null || jo.getType() != getJigsawType())
			throw new IllegalArgumentException();
		this.context = context;
		spots = new HashSet<AbstractSpot>();
		partset = new HashSet<Integer>();
		this.jo = jo;
		discuss = new Discuss();
		this.objectiveID = objectiveID;
		// Created last because JigsawInfoStat reads this objective's jigsaw object in its
		// constructor.
		jigsawStat = new JigsawInfoStat(context, this);
	}

	public final JigsawObject getJigsawObject() {
		return jo;
	}

	public abstract JigsawType getJigsawType();

	/**
	 * Returns false only for a rejected spot. An accepted spot that is already done is discarded
	 * but still returns true.
	 */
	public final boolean addSpot(AbstractSpot spot) {
		if (isInvaild(spot)) {
			log.error("Bad Spot for Jigsaw:" + toString() + " SPOT:" + spot);
			return false;
		}
		spot.triggerUpdate();
		if (!spot.isDone())
			spots.add(spot);
		return true;
	}

	protected boolean isInvaild(AbstractSpot spot) {
		return false;
	}

	/**
	 * Rechecks isDone because stored spots may have finished since the last triggerUpdate.
	 */
	public final boolean isSpoted() {
		for (AbstractSpot as : this.spots) {
			if (!as.isDone())
				return true;
		}
		return false;
	}

	public final boolean isMidSpoted() {
		for (AbstractSpot as : this.spots) {
			if (!as.isDone() && as.getType().getLevel() == SpotLevel.Mid)
				return true;
		}
		return false;
	}

	public final boolean isHMSpoted() {
		for (AbstractSpot as : this.spots) {
			if (!as.isDone()
					&& (as.getType().getLevel() == SpotLevel.Mid
							|| as.getType().getLevel() == SpotLevel.High))
				return true;
		}
		return false;
	}

	public final boolean isHighlySpoted() {
		for (AbstractSpot as : this.spots) {
			if (!as.isDone() && (as.getType().getLevel() == SpotLevel.High))
				return true;
		}
		return false;
	}

	/**
	 * Spots are pruned before the statistics refresh, because JigsawInfoStat.triggerUpdate reads
	 * the undone Low-level spots through getLevelSpots.
	 */
	public final void triggerUpdate() {
		Iterator<AbstractSpot> iter = this.spots.iterator();
		while (iter.hasNext()) {
			AbstractSpot p = iter.next();
			p.triggerUpdate();
			if (p.isDone()) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the set.
				iter.remove();
			}
		}
		if (!this.isHighlySpoted()) {
			this.discuss.clear();
		}
		this.jigsawStat.triggerUpdate();
	}

	/**
	 * Returns a new set, so callers can change it without affecting the stored spots.
	 */
	public final Set<AbstractSpot> getSpots() {
		Set<AbstractSpot> ret = new HashSet<AbstractSpot>();
		for (AbstractSpot as : this.spots) {
			if (as.isDone())
				continue;
			ret.add(as);
		}
		return ret;
	}

	public final Set<AbstractSpot> getHMSpots() {
		Set<AbstractSpot> ret = new HashSet<AbstractSpot>();
		for (AbstractSpot as : this.spots) {
			if (as.isDone())
				continue;
			if (as.getType().getLevel() == SpotLevel.High || as.getType().getLevel() == SpotLevel.Mid)
				ret.add(as);
		}
		return ret;
	}

	public final Set<AbstractSpot> getLevelSpots(SpotLevel level) {
		Set<AbstractSpot> ret = new HashSet<AbstractSpot>();
		for (AbstractSpot as : this.spots) {
			if (as.isDone())
				continue;
			if (as.getType().getLevel() == level)
				ret.add(as);
		}
		return ret;
	}

	public final int getLevelSpotCount(SpotLevel level) {
		int ret = 0;
		for (AbstractSpot as : this.spots) {
			if (as.isDone())
				continue;
			if (as.getType().getLevel() == level)
				ret++;
		}
		return ret;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only jo is used, matching equals: two objectives of the same class over equal jigsaws
		// are equal whatever their IDs or spots.
		result = prime * result + ((jo == null) ? 0 : jo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectiveJigsaw other = (ObjectiveJigsaw) obj;
		if (jo == null) {
			if (other.jo != null)
				return false;
		} else if (!jo.equals(other.jo))
			return false;
		return true;
	}

	@Override
	public final int getX() {
		// The center area is found on first use and then cached.
		if (centerArea == null) {
			calcCenterArea();
		}
		return centerArea.getX();
	}

	@Override
	public final int getY() {
		if (centerArea == null) {
			calcCenterArea();
		}
		return centerArea.getY();
	}

	/**
	 * Picks the jigsaw area with the smallest Manhattan distance to the jigsaw's own coordinates;
	 * on a tie, the first one met is kept.
	 */
	private void calcCenterArea() {
		int x = jo.getX();
		int y = jo.getY();
		Area tar = null;
		double mindist = Double.MAX_VALUE;
		for (Area a : jo.getObjects()) {
			double temp = GeoUtils.manhattanDistance(a, x, y);
			if (temp < mindist) {
				mindist = temp;
				tar = a;
			}
		}
		this.centerArea = tar;
	}

	@Override
	public String toString() {
		return "Objective-Jigsaw<" + jo.getType() + " " + jo.getJigsawID() + "> " + "[" + jo.toString() + "]";
	}

	public final Discuss getDiscuss() {
		return discuss;
	}

	public int getObjectiveID() {
		return objectiveID;
	}

	/**
	 * Part IDs are stored as a set, so adding the same ID again has no effect.
	 */
	public final void addPartId(int id) {
		this.partset.add(id);
	}

	public final boolean belongPartId(int id) {
		return this.partset.contains(id);
	}

	public final JigsawInfoStat getInfoStat() {
		return jigsawStat;
	}

}
