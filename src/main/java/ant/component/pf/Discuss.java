/*
 * Holds one objective's negotiation state: a best-applicant flag, a delayed timestamp and a map
 * from applicant IDs to integer values. ObjectiveJigsaw.triggerUpdate calls clear() whenever no
 * undone High-level spot remains.
 */
package ant.component.pf;

import java.util.HashMap;
import java.util.Map;

import rescuecore2.worldmodel.EntityID;

public class Discuss {

	private boolean isBestApplicant = false;
	/**
	 * -1 means unset, and clear() restores it.
	 */
	private int discussDelayedTimestamp = -1;
	private Map<EntityID, Integer> applicants = new HashMap<EntityID, Integer>();

	public Discuss() {
	}

	public int getDiscussDelayedTimestamp() {
		return discussDelayedTimestamp;
	}

	public void setDiscussDelayedTimestamp(int discussDelayedTimestamp) {
		this.discussDelayedTimestamp = discussDelayedTimestamp;
	}

	public Map<EntityID, Integer> getApplicants() {
		return applicants;
	}

	/**
	 * A repeated applicant replaces its earlier value, since the map is keyed by EntityID.
	 */
	public void putApplicant(EntityID who, Integer i) {
		applicants.put(who, i);
	}

	public void clear() {
		discussDelayedTimestamp = -1;
		applicants.clear();
		this.isBestApplicant = false;
	}

	public boolean isBestApplicant() {
		return isBestApplicant;
	}

	public void setBestApplicant(boolean isBestApplicant) {
		this.isBestApplicant = isBestApplicant;
	}
}
