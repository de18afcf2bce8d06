/*
 * Estimates which unseen buildings are likely hidden fire sources from heat seen in sight, keeping
 * one TraceInfo score per building. On each update, buildings whose condition was refreshed this
 * tick lose their score, and neighbours of burning or cooled-down buildings are queued for
 * clearing. Warm, non-burning buildings in sight are then walked from coolest up, and each one
 * with no recent hotter or burning neighbour credits its stale or never-seen neighbours, weighted
 * by connect value. Credited totals are folded into the scores, the rest of the queue is cleared,
 * and a ranked list is rebuilt from the last few ticks' sources. initial must run before update;
 * neighbour data comes from the fire simulator component if present, else from the real-time trace
 * manager.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.BuildingConditionComponent.BuildingCondition;
import ant.component.universal.ChangeSetDetailComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class FireTraceComponent implements AntComponent {
	/**
	 * Orders higher trace values first: for 2.0 and 0.5 the difference 1.5 is positive, so 2.0
	 * sorts ahead.
	 */
	public static class TraceInfoComparator implements Comparator<TraceInfo> {
		@Override
		public int compare(TraceInfo o1, TraceInfo o2) {
			double dTraceValue = o1.getTraceValue() - o2.getTraceValue();
			if (dTraceValue > 0)
				return -1;
			if (dTraceValue < 0)
				return 1;
			else
				return 0;
		}
	}

	private static Log log = LogFactory.getLog(FireTraceComponent.class);
	// 每这么多个时钟，痕迹之快就过期
	private static final int TRACE_MAX_TIME = 5;
	/**
	 * Base increment credited to each candidate source neighbour before it is weighted by its
	 * connect value.
	 */
	private static final double INITIAL_D_TRACE_VALUE = 1;
	/**
	 * Extra credit for a neighbour never observed (timestamp 0) and not yet traced this tick, so
	 * it gets (1 + 3) times its connect value.
	 */
	private static final double NO_VISIT_TRACE_VALUE = 3;
	/**
	 * The oldest map is dropped only when more than five are held, so up to six ticks of sources
	 * feed the current list.
	 */
	private static final int CACHE_SIZE = 5;
	/**
	 * Scores at or below this are left out of the current list.
	 */
	private static final double MIN_TRACE_VALUE = .1;
	private AgentContext context;
	private ChangeSetDetailComponent csd;
	private FireSimulatorComponent fsc;
	private BuildingConditionComponent bcc;
	private RealTimeFireTraceBuildingManagerComponent rtftc;
	/**
	 * One TraceInfo per map building, created in initial; the helpers look neighbours up here and
	 * expect every ID to be present.
	 */
	private Map<EntityID, TraceInfo> traceMap;
	/**
	 * Per-tick maps of credited sources, oldest first.
	 */
	private List<Map<TraceInfo, Double>> currentTraceListCache;
	private List<TraceInfo> currentTraceList;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		csd = context.getAntComponentKit().getChangeSetDetailComponent();
		fsc = (FireSimulatorComponent) context.getAntComponentKit().getAntComponent(FireSimulatorComponent.class);
		bcc = (BuildingConditionComponent) context.getAntComponentKit().getAntComponent(BuildingConditionComponent.class);
		rtftc = (RealTimeFireTraceBuildingManagerComponent) context.getAntComponentKit().getAntComponent(
				RealTimeFireTraceBuildingManagerComponent.class);
		traceMap = new HashMap<EntityID, TraceInfo>();
		for (Building b : context.getAntComponentKit().getAntMapBasisComponent().getBuildingSet()) {
			traceMap.put(b.getID(), new TraceInfo(bcc.getBuildingCondition(b.getID())));
		}
		currentTraceListCache = new LinkedList<Map<TraceInfo, Double>>();
		currentTraceList = new ArrayList<TraceInfo>();
	}

	@Override
	public void update() {
		// 消除被灭火的痕迹
		HashSet<TraceInfo> toClearTraceInfo = new HashSet<>();
		// A building whose condition was just refreshed is known directly, so its own score
		// resets; if it has burned, or was warm and has now cooled to zero, its neighbours are
		// queued for clearing too.
		for (BuildingCondition bc : bcc.getCurrentUpdatedConditions()) {
			traceMap.get(bc.getBuilding().getID()).clearTraceValue();
			if (bc.isEverOnFire() || (bc.isNoZeroTemperatureEver() && bc.getTemperature() == 0)) {
				clearTraceInfo(bc, toClearTraceInfo);
			}
		}

		// Candidates are warm buildings in sight that are not burning, whose heat needs a cause.
		ArrayList<BuildingCondition> traceBuildings = new ArrayList<BuildingCondition>();
		for (StandardEntity entity : csd.getEntitiesInSight(StandardEntityURN.BUILDING, StandardEntityURN.AMBULANCE_CENTRE,
				StandardEntityURN.FIRE_STATION, StandardEntityURN.POLICE_OFFICE, StandardEntityURN.REFUGE)) {
			Building b = (Building) entity;
			if (b.isTemperatureDefined() && b.getTemperature() > 0 && !b.isOnFire()) {
				BuildingCondition bc = bcc.getBuildingCondition(b.getID());
				traceBuildings.add(bc);
			}
		}
		// Ascending temperature, so cooler buildings are traced first; hotter neighbours found on
		// the way are appended to the end.
		Collections.sort(traceBuildings, new Comparator<BuildingCondition>() {
			@Override
			public int compare(BuildingCondition o1, BuildingCondition o2) {
				return o1.getTemperature() - o2.getTemperature();
			}
		});

		HashMap<TraceInfo, Double> traceSources = new HashMap<TraceInfo, Double>();
		// Takes the head each time, since traceBuilding may append to the list while it is
		// drained.
		while (!traceBuildings.isEmpty()) {
			Iterator<BuildingCondition> it = traceBuildings.iterator();
			final BuildingCondition bc = it.next();
			it.remove();
			traceBuilding(bc, traceBuildings, traceSources, toClearTraceInfo);
		}

		// A building credited this tick stays even if queued for clearing; its score is decayed
		// and the summed increment added at the current timestamp.
		for (Iterator<Entry<TraceInfo, Double>> it = traceSources.entrySet().iterator(); it.hasNext();) {
			final Entry<TraceInfo, Double> entry = it.next();
			final TraceInfo ti = entry.getKey();
			if (toClearTraceInfo.contains(ti)) {
				toClearTraceInfo.remove(ti);
			}
			final Double dTraceValue = entry.getValue();
			ti.updateTraceInfo(dTraceValue, context.getTimestamp());
		}

		// Whatever remains queued was not credited and loses its score.
		for (TraceInfo ti : toClearTraceInfo) {
			ti.clearTraceValue();
		}

		updateCurrentTraceList(traceSources);
	}

	private void updateCurrentTraceList(HashMap<TraceInfo, Double> traceSources) {
		// Checked before adding, so the cache holds at most CACHE_SIZE + 1 maps.
		if (currentTraceListCache.size() > CACHE_SIZE) {
			currentTraceListCache.remove(0);
		}
		currentTraceListCache.add(traceSources);
		currentTraceList.clear();
		for (Map<TraceInfo, Double> m : currentTraceListCache) {
			// A TraceInfo present in several cached maps is added once for each.
			for (TraceInfo ti : m.keySet()) {
				if (ti.getTraceValue() > MIN_TRACE_VALUE) {
					// Buildings refreshed this tick had their score reset in update, so they are
					// skipped with an error log.
					if (bcc.getCurrentUpdatedConditions().contains(ti.getBuildingCondition())) {
						log.error("bcc.getCurrentUpdatedConditions().contains(ti.getBuildingCondition())");
						continue;
					}
					currentTraceList.add(ti);
				}
			}
		}
		Collections.sort(currentTraceList, new TraceInfoComparator());
	}

	// 附近没有最近信息的建筑成为痕迹源，除非附近已有着火或更热的建筑可以解释该温度
	private void traceBuilding(final BuildingCondition bc, ArrayList<BuildingCondition> traceBuildings,
			HashMap<TraceInfo, Double> traceSources, HashSet<TraceInfo> toClearTraceInfo) {
		ArrayList<Entry<FireBuilding, Float>> currentSource = new ArrayList<Entry<FireBuilding, Float>>();
		boolean hasFoundSource = false;
		// Splits neighbours into those seen within TRACE_MAX_TIME ticks and the rest: at time 20 a
		// neighbour seen at 15 is recent, one seen at 14 or never (timestamp 0) is not.
		for (Iterator<Entry<FireBuilding, Float>> it = getNearBuildings(bc).entrySet().iterator(); it.hasNext();) {
			final Entry<FireBuilding, Float> entry = it.next();
			final BuildingCondition condition = entry.getKey().getCondition();
			final TraceInfo traceInfo = traceMap.get(condition.getBuilding().getID());
			if (condition.getTimestamp() != 0
					&& (condition.getTimestamp() + TRACE_MAX_TIME >= context.getTimestamp())) {
				// A recent burning neighbour explains the heat.
				if (condition.isEverOnFire()) {
					hasFoundSource = true;
					continue;
				}
				// A recent hotter neighbour also explains it and is queued for tracing itself,
				// unless it is already a credited source.
				if (condition.getTemperature() > bc.getTemperature()) {
					hasFoundSource = true;
					if (traceSources.containsKey(traceInfo))
						continue;
					else {
						traceBuildings.add(condition);
					}
				}
			} else {
				currentSource.add(entry);
			}
		}
		// When the heat is explained, stale neighbours are cleared instead of credited.
		if (hasFoundSource) {
			for (Entry<FireBuilding, Float> entry : currentSource) {
				BuildingCondition condition = entry.getKey().getCondition();
				TraceInfo traceInfo = traceMap.get(condition.getBuilding().getID());
				toClearTraceInfo.add(traceInfo);
			}
		} else {
			for (Entry<FireBuilding, Float> entry : currentSource) {
				final Float connectValue = entry.getValue();
				final BuildingCondition condition = entry.getKey().getCondition();
				final TraceInfo traceInfo = traceMap.get(condition.getBuilding().getID());
				double dTraceValue = INITIAL_D_TRACE_VALUE;
				// Example: connect value 0.5 on a never-seen neighbour not yet traced this tick
				// gives (1 + 3) * 0.5 = 2.0; a stale but once-seen neighbour gives 0.5.
				if (traceInfo.getTraceTime() != context.getTimestamp() && condition.getTimestamp() == 0) {
					// 通的地方最有可能头上点起火来
					dTraceValue += NO_VISIT_TRACE_VALUE;
				}
				dTraceValue *= connectValue;
				// Credit from several warm buildings sharing a neighbour is summed.
				Double v = traceSources.get(traceInfo);
				if (v != null) {
					traceSources.put(traceInfo, v + dTraceValue);
				} else {
					traceSources.put(traceInfo, dTraceValue);
				}
			}
		}

	}

	private void clearTraceInfo(BuildingCondition bc, HashSet<TraceInfo> toClearTraceInfo) {
		for (FireBuilding fb : getNearBuildings(bc).keySet()) {
			TraceInfo ti = traceMap.get(fb.getBuilding().getID());
			toClearTraceInfo.add(ti);
		}
	}

	private Map<FireBuilding, Float> getNearBuildings(BuildingCondition bc) {
		// Prefers the fire simulator's neighbour map and falls back to the real-time trace
		// manager, which builds it on demand; with neither, null is returned.
		if (fsc != null)
			return fsc.getFireBuilding(bc.getBuilding().getID()).getNearFireBuildings();
		else if (rtftc != null)
			return rtftc.getTracedBuilding(bc.getBuilding().getID()).getNearFireBuildings();
		return null;
	}

	public TraceInfo getTraceInfo(EntityID id) {
		return traceMap.get(id);
	}

	public List<TraceInfo> getCurrentTraceList() {
		// Returns the live list, which is rebuilt in place on each update.
		return currentTraceList;
	}

	/**
	 * Score and time of last credit for one building; equality and hash use only the
	 * BuildingCondition, so maps and sets treat TraceInfos for the same condition as one.
	 */
	public static class TraceInfo {
		private static final double OLD_TRACE_VALUE_COEFFICIENT = 0.2;
		private int traceTime;
		private double traceValue;
		private BuildingCondition buildingCondition;

		public TraceInfo(BuildingCondition buildingCondition) {
			this.buildingCondition = buildingCondition;
			traceValue = 0;
			// -1 marks an entry that is cleared or was never credited.
			traceTime = -1;
		}

		public double getTraceValue() {
			return traceValue;
		}

		public int getTraceTime() {
			return traceTime;
		}

		// 旧的痕迹值按系数衰减并除以经过的时钟数，再加上新的增量
		public void updateTraceInfo(double dTraceValue, int traceTime) {
			// Example: value 5 credited at time 10 and updated at time 12 with 2 gives 5 * 0.2 / 2
			// = 0.5, plus 2 = 2.5; within the same tick the increment is simply added.
			if (this.traceTime != traceTime) {
				traceValue = traceValue * OLD_TRACE_VALUE_COEFFICIENT / (traceTime - this.traceTime);
			}
			traceValue += dTraceValue;
			this.traceTime = traceTime;
		}

		public void clearTraceValue() {
			traceValue = 0;
			traceTime = -1;
		}

		public BuildingCondition getBuildingCondition() {
			return buildingCondition;
		}

		@Override
		public String toString() {
			return "TraceInfo [traceTime=" + traceTime + ", traceValue=" + traceValue + ", buildingCondition="
					+ buildingCondition + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((buildingCondition == null) ? 0 : buildingCondition.hashCode());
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
			TraceInfo other = (TraceInfo) obj;
			if (buildingCondition == null) {
				if (other.buildingCondition != null)
					return false;
			} else if (!buildingCondition.equals(other.buildingCondition))
				return false;
			return true;
		}

	}
}
