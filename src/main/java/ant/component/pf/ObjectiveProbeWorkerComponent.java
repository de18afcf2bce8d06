/*
 * Plans work for an agent given the Worker role, which is bound to the partition that
 * ObjectiveRaceComponent assigned it. At setup it builds its own graph and search, doubles the
 * cost of edges at vertices outside that partition, and records every road in the partition as
 * uncleared. Clear events then remove roads from that set through graphvisit and triple their edge
 * costs, so the search favours the partition and its uncleared roads. Callers use hasTask and
 * getTask to choose a road, getNearestRoadToPartition to head back inside, and getMidMoveRoute to
 * route there.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.universal.BeliefClearComponent;
import ant.component.universal.BeliefClearListener;
import ant.map.component.StaticCityGraphComponent;
import ant.map.objects.LabeledArea;
import ant.map.objects.LabeledGraph;
import ant.map.objects.Route;
import ant.map.objects.StandardGraphEdge;
import ant.map.partition.Partition;
import ant.map.search.StandardLabeledSPFASearch;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveProbeWorkerComponent implements AntComponent {

	private static final double OUT_OF_PARTITION_PENALTY = 2;
	private static final double TARGET_CLEAR_PENALTY = 3;

	private AgentContext context;
	private StandardWorldModel world;

	private ObjectiveRaceComponent opc;
	private Partition part;
	private StaticCityGraphComponent scg;
	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph;
	private StandardLabeledSPFASearch algorithm;
	private BeliefClearComponent bcc;
	private Partition mypart;

	// /记录未更新的路
	private Set<EntityID> unclearRoadSet;

	private ObjectiveJigsawMetaComponent ojmc;

	@Override
	public String getComponentName() {

		return ObjectiveProbeWorkerComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		this.ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);

		this.opc = (ObjectiveRaceComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveRaceComponent.class);
		this.bcc = context.getAntComponentKit().getBeliefClearComponent();
		this.scg = this.context.getAntComponentKit()
				.getStaticCityGraphComponent();

		// Relies on ObjectiveRaceComponent having been initialized first and on this agent being a
		// Worker, since only Workers get a non-null partition there.
		this.part = this.opc.getMyPartition();
		this.graph = this.scg.createGraph();
		this.algorithm = new StandardLabeledSPFASearch(this.graph);

		this.bcc.addBeleifClearListener(new BeliefClearListener() {

			@Override
			public void beliefClear(Road r) {
				graphvisit(r);
			}

		});

		mypart = opc.getMyPartition();

		// Each outside vertex doubles its edges, so an edge listed under two outside vertices ends
		// at four times its weight, e.g. 5 becomes 20.
		for (LabeledArea v : this.graph.getVertexSet()) {
			if (!mypart.getAreaSet().contains(v.getArea())) {
				for (StandardGraphEdge<LabeledArea> edge : graph.edgesOf(v)) {
					edge.setWeight(edge.getWeight() * OUT_OF_PARTITION_PENALTY);
				}
			}
		}

		// Only roads of this agent's own partition count as work; buildings and roads elsewhere
		// are never added.
		unclearRoadSet = new HashSet<EntityID>();
		for (EntityID id : mypart.getAreaIDSet()) {
			if (world.getEntity(id) instanceof Road) {
				this.unclearRoadSet.add(id);
			}
		}

	}

	/**
	 * Same first-clear-only rule as the sprite planner, but with a factor of 3 stacked on any
	 * partition penalty: an outside edge of 5, doubled to 10, becomes 30.
	 */
	private void graphvisit(Road se) {
		if (unclearRoadSet.contains(se.getID())) {
			unclearRoadSet.remove(se.getID());

			LabeledArea to = this.scg.getLabeledAreaMap().get(se.getID());
			for (StandardGraphEdge<LabeledArea> edge : graph.edgesOf(to)) {
				edge.setWeight(edge.getWeight() * TARGET_CLEAR_PENALTY);
			}

			return;
		}
	}

	@Override
	public void update() {
	}

	/**
	 * 判断自己是否在自己的分区
	 * 
	 * @return
	 */
	public boolean isInMyPartition() {
		// The current position is mapped to its jigsaw, and that jigsaw is checked against the
		// partition IDs it was tagged with in ObjectiveRaceComponent.initJigsawPart.
		ObjectiveJigsaw oj = this.ojmc.getExMappingObjectiveJigsaw(context
				.getHuman().getPosition());
		return oj.belongPartId(mypart.getID());
	}

	/**
	 * 找到一个离分区最近的道路
	 * 
	 * @return
	 */
	public EntityID getNearestRoadToPartition() {
		// Returns null when already inside. Otherwise it scans only the partition's roads for the
		// one nearest in Manhattan distance, so a partition without roads also yields null.
		if (this.isInMyPartition()) {
			return null;
		} else {
			EntityID target = null;
			double dist = Double.MAX_VALUE;
			Area here = (Area) context.getHuman().getPosition(this.world);
			for (Area a : part.getAreaSet()) {
				if (a instanceof Road) {
					double tmp = GeoUtils.manhattanDistance(here, a);
					if (tmp < dist) {
						dist = tmp;
						target = a.getID();
					}
				}
			}
			return target;
		}
	}

	public List<EntityID> getMidMoveRoute(EntityID from, EntityID to) {
		LabeledArea labelFrom = this.scg.getLabeledAreaMap().get(from);
		LabeledArea labelTo = this.scg.getLabeledAreaMap().get(to);
		Route<LabeledArea> data = this.algorithm.spSearch(labelFrom, labelTo);
		if (data == null) {
			return null;
		} else {
			List<EntityID> r = new ArrayList<EntityID>();
			if (data.getRoute().size() > 1) {
				// 排除去本地的情况
				for (int i = 1; i < data.getRoute().size(); i++) {
					r.add(data.getRoute().get(i).getID());
				}
				return r;
			} else {
				for (int i = 0; i < data.getRoute().size(); i++) {
					r.add(data.getRoute().get(i).getID());
				}
				return r;
			}

		}

	}

	public boolean hasTask() {
		return !unclearRoadSet.isEmpty();
	}

	/**
	 * 找到一个离自己最远的未清理道路
	 * 
	 * @return
	 */
	public EntityID getTask() {
		// Starting max at 0 and using >= means the last road in iteration order wins ties, and a
		// lone road at distance 0 is still picked.
		if (unclearRoadSet.isEmpty()) {
			return null;
		}
		int x = this.context.getHuman().getX();
		int y = this.context.getHuman().getY();
		double max = 0;
		EntityID target = null;
		for (EntityID id : unclearRoadSet) {
			double dist = GeoUtils.manhattanDistance(
					(Road) world.getEntity(id), x, y);

			if (dist >= max) {
				max = dist;
				target = id;
			}

		}

		return target;
	}

}
