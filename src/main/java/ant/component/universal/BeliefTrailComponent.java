/*
 * Reconstructs, for each agent in the map basis, the chain of areas it has passed through between
 * successive last known locations. The first observation of an agent creates an invalid trail that
 * holds only its start area. Each later observation extends the agent's latest trail, by a direct
 * neighbour when adjacent or by a RangeStepBFSSearch shortest path otherwise. When no path is
 * found, a valid trail is closed and a new invalid one begins, while an invalid trail is restarted
 * at the current area. A trail is invalid while its end is null.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.universal.AgentLocationComponent.AgentLocationInfo;
import ant.map.jigsaw.JigsawMarkerComponent;
import ant.map.objects.AreaGraph;
import ant.map.objects.Route;
import ant.map.search.RangeStepBFSSearch;
import ant.utils.LazyMap;
import ant.utils.ListDereplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class BeliefTrailComponent implements AntComponent {

	@Override
	public String getComponentName() {
		return BeliefTrailComponent.class.getName();
	}

	private final static Log log = LogFactory
			.getLog(BeliefTrailComponent.class);

	// 初期コマの観測数
	private final static int OBSERVED_COUNT = 60;
	// 時間の刻み
	private final static int TIME_STEP = 4;

	/**
	 * Step size handed to RangeStepBFSSearch.
	 */
	private final static int RANGE_STEP = 10;

	private AgentContext context;
	private StandardWorldModel world;
	private AgentLocationComponent locomp;
	private JigsawMarkerComponent jmc;
	private RangeStepBFSSearch alg;
	/**
	 * Per agent, trails in time order; only the last one is ever extended.
	 */
	private Map<EntityID, List<BeliefTrail>> allTrails;
	private Set<Human> agentset;

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		this.locomp = context.getAntComponentKit()
				.getAgentLocationComponent();
		this.jmc = (JigsawMarkerComponent) context.getAntComponentKit()
				.getAntComponent(JigsawMarkerComponent.class);
		AreaGraph graph = context.getAntComponentKit()
				.getStaticCityGraphComponent().getStaticAreaGraph();
		alg = new RangeStepBFSSearch(jmc, graph, world, RANGE_STEP);
		processAgentSet();
		this.allTrails = new LazyMap<EntityID, List<BeliefTrail>>() {
			@Override
			public List<BeliefTrail> createValue() {
				return new ArrayList<BeliefTrail>();
			}
		};
	}

	private void processAgentSet() {
		agentset = new HashSet<Human>();
		for (Human h : context.getAntComponentKit().getAntMapBasisComponent()
				.getAgentSet())
			agentset.add(h);
	}

	@Override
	public void update() {
		for (Human human : agentset) {
			process(human.getID());
		}
	}

	private int ctrail = 0;
	private int ctrail2 = 0;
	private int ctrail3 = 0;
	private int ctrail4 = 0;

	private void process(EntityID wait) {
		AgentLocationInfo now = locomp.getAgentLastLocationInfo(wait);
		// An empty list means this is the agent's first observation.
		if (allTrails.get(wait).size() == 0) {
			// 第一観測時は不正なTrailを生成する.
			BeliefTrail bt = makeIllTrail(now);
			allTrails.get(wait).add(bt);
		} else {
			BeliefTrail trail = allTrails.get(wait).get(
					allTrails.get(wait).size() - 1);
			// An invalid trail is routed from its start to the current area; on success its end is
			// set, making it valid.
			if (trail.isInvalid()) {
				// 最後の不正なTrailにつなげるトレイル長が１の場合もうまく計算されます。
				Area start = (Area) world.getEntity(trail.getStart());
				Area end = (Area) world.getEntity(now.getLocation());
				Route<Area> route = makeRoute(start, end);
				if (route != null)
					trail.append(now.getLocation(),
							toEntityIDList(route.getRoute()), now.getTimestamp());
				else
					resetIllTrail(trail, now);
			} else {
				Area start = (Area) world.getEntity(trail.getEnd());
				Area end = (Area) world.getEntity(now.getLocation());
				ctrail++;
				// Unchanged area, so neither end nor end time is updated.
				if (start.getID().equals(end.getID())) {
					//Same place, We return. UGLY but needed.
					//MUST not do 0 ST length search
					return;
				} else if (start.getEdgeTo(end.getID()) != null) {
					ctrail2++;
					trail.append1(now.getLocation(), end.getID(),
							now.getTimestamp());
				} else {
					Route<Area> route = makeRoute(start, end);
					if (route != null)
						trail.append(now.getLocation(), route,
								now.getTimestamp());
					else {
						// 解なしの場合の処理は逃げる
						BeliefTrail bt = makeIllTrail(now);
						allTrails.get(wait).add(bt);
					}
				}
			}
		}
	}

	/**
	 * Identical or adjacent areas get a one- or two-area route built here, so the search only runs
	 * for areas further apart; spSearch may return null.
	 */
	private Route<Area> makeRoute(Area st, Area ed) {
		if (st.getID().equals(ed.getID()) || st.getEdgeTo(ed.getID()) != null) {
			Route<Area> r = new Route<Area>();
			List<Area> tmp = new ArrayList<Area>();
			tmp.add(st);
			if (!st.getID().equals(ed.getID()))
				tmp.add(ed);
			r.setRoute(tmp);
			return r;
		} else {
			return alg.spSearch(st, ed);
		}
	}

	/**
	 * The end is null and the end time is -1, so isInvalid is true until a route is appended.
	 */
	private BeliefTrail makeIllTrail(AgentLocationInfo single) {
		List<EntityID> tmp = new ArrayList<EntityID>();
		tmp.add(single.getLocation());
		return new BeliefTrail(single.getLocation(), null, tmp,
				single.getTimestamp(), -1); // -1 represents invalid;
	}

	/**
	 * Reused in place, so the trail keeps its index in the agent's list.
	 */
	private void resetIllTrail(BeliefTrail trail, AgentLocationInfo single) {
		List<EntityID> tmp = new ArrayList<EntityID>();
		tmp.add(single.getLocation());
		trail.setEnd(null);// NULL represents invalid
		trail.setEndTime(-1);// -1 represents invalid
		trail.setStart(single.getLocation());
		trail.setStartTime(single.getTimestamp());
		trail.setTrail(tmp);
	}

	/**
	 * Start and end area IDs with their step times, plus the visited area IDs in order.
	 */
	public static class BeliefTrail {

		private EntityID start;
		private EntityID end;
		private List<EntityID> trail;
		private int startTime;
		private int endTime;

		public BeliefTrail(EntityID start, EntityID end, List<EntityID> trail,
				int startTime, int endTime) {
			this.start = start;
			this.end = end;
			this.trail = trail;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/**
		 * The two route-based appends pass the combined list through ListDereplication, while
		 * append1 and append2 add IDs directly.
		 */
		public void append(EntityID newEnd, List<EntityID> newTrail,
				int newEndTime) {
			end = newEnd;
			endTime = newEndTime;
			// trial has correct invariant
			trail.addAll(newTrail);
			trail = ListDereplication.dereplication(trail);
		}

		public void append(EntityID newEnd, Route<Area> ra, int newEndTime) {
			end = newEnd;
			endTime = newEndTime;
			// trial has correct invariant
			for (Area a : ra.getRoute()) {
				trail.add(a.getID());
			}
			trail = ListDereplication.dereplication(trail);
		}

		public void append1(EntityID newEnd, EntityID newTrailOne,
				int newEndTime) {
			end = newEnd;
			endTime = newEndTime;
			// trial has correct invariant
			trail.add(newTrailOne);
		}

		public void append2(EntityID newEnd, EntityID newTrailOne,
				EntityID newTrailTwo, int newEndTime) {
			end = newEnd;
			endTime = newEndTime;
			// trial has correct invariant
			trail.add(newTrailOne);
			// The second ID is added only when it differs from the first.
			if (!newTrailOne.equals(newTrailTwo))
				trail.add(newTrailTwo);
		}

		public EntityID getStart() {
			return start;
		}

		public void setStart(EntityID start) {
			this.start = start;
		}

		public EntityID getEnd() {
			return end;
		}

		public void setEnd(EntityID end) {
			this.end = end;
		}

		public List<EntityID> getTrail() {
			return trail;
		}

		public void setTrail(List<EntityID> trail) {
			this.trail = trail;
		}

		public int getStartTime() {
			return startTime;
		}

		public void setStartTime(int startTime) {
			this.startTime = startTime;
		}

		public int getEndTime() {
			return endTime;
		}

		public void setEndTime(int endTime) {
			this.endTime = endTime;
		}

		public boolean isInvalid() {
			if (start == null || end == null)
				return true;
			else
				return false;
		}

		@Override
		public String toString() {
			if (isInvalid())
				return "Trail-Ill [" + start + "]";
			else
				return "Trail [" + trail + "]";
		}
	}//end of BeliefTrail

	//This function will return all the Trails;
	public List<BeliefTrail> getTrails(EntityID who) {
		// Returns the live list held by the component.
		return allTrails.get(who);
	}

	/**
	 * The agent set captured at initial.
	 */
	public Set<Human> getObstervedAgentSet() {
		return agentset;
	}

	/**
	 * Preserves route order.
	 */
	private List<EntityID> toEntityIDList(List<Area> input) {
		List<EntityID> tmp = new ArrayList<EntityID>();
		for (Area a : input) {
			tmp.add(a.getID());
		}
		return tmp;
	}
}
