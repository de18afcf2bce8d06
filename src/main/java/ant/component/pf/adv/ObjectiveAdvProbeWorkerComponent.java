/*
 * Chooses targets and routes for a worker agent tied to its own partition. During initialisation,
 * edges of every vertex outside the partition have their weight doubled. Edges at a partition road
 * that is later reported cleared are tripled, so shortest-path searches prefer staying inside the
 * partition and on uncleared roads. getNearestRoadToPartition gives a way back when the agent is
 * outside, and getTask picks the best-scoring partition jigsaw other than the one the agent stands
 * in. update does nothing.
 */
package ant.component.pf.adv;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveRaceComponent;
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

public class ObjectiveAdvProbeWorkerComponent implements AntComponent {
	private static final double OUT_OF_PARTITION_PENALTY = 2;
	private static final double TARGET_CLEAR_PENALTY = 3;

	private AgentContext context;

	private StandardWorldModel world;

	private ObjectiveRaceComponent opc;

	/**
	 * Read from the same getMyPartition call as mypart. getNearestRoadToPartition uses this field,
	 * while every other method uses mypart.
	 */
	private Partition part;

	private StaticCityGraphComponent scg;
	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph;
	private StandardLabeledSPFASearch algorithm;

	private BeliefClearComponent bcc;

	private Partition mypart;
	/**
	 * Only roads of the agent's own partition are tracked, so clears reported elsewhere never
	 * change any weight.
	 */
	private Set<EntityID> unclearRoadSet;

	private ObjectiveJigsawMetaComponent ojmc;

	@Override
	public String getComponentName() {
		return ObjectiveAdvProbeWorkerComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit().getAntComponent(
			ObjectiveJigsawMetaComponent.class);
		opc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(
			ObjectiveRaceComponent.class);
		bcc = context.getAntComponentKit().getBeliefClearComponent();
		scg = this.context.getAntComponentKit().getStaticCityGraphComponent();

		part = opc.getMyPartition();

		graph = scg.createGraph();
		algorithm = new StandardLabeledSPFASearch(graph);

		bcc.addBeleifClearListener(new BeliefClearListener() {
			@Override
			public void beliefClear(Road r) {
				graphvisit(r);
			}
		});

		mypart = opc.getMyPartition();

		// Runs before any clear can be reported, so a cleared road outside the partition is never
		// scaled by the clear penalty.
		for (LabeledArea v : graph.getVertexSet()) {
			if (!mypart.getAreaSet().contains(v.getArea())) {
				for (StandardGraphEdge<LabeledArea> edge : graph.edgesOf(v)) {
					edge.setWeight(edge.getWeight() * OUT_OF_PARTITION_PENALTY);
				}
			}
		}

		unclearRoadSet = new HashSet<EntityID>();
		for (EntityID id : mypart.getAreaIDSet()) {
			if (world.getEntity(id) instanceof Road) {
				unclearRoadSet.add(id);
			}
		}
	}

	private void graphvisit(Road road) {
		if (unclearRoadSet.contains(road.getID())) {
			unclearRoadSet.remove(road.getID());
			LabeledArea to = scg.getLabeledAreaMap().get(road.getID());
			for (StandardGraphEdge<LabeledArea> edge : graph.edgesOf(to)) {
				edge.setWeight(edge.getWeight() * TARGET_CLEAR_PENALTY);
			}
		} else {
			return;
		}
	}

	@Override
	public void update() {
		// nothing
	}

	/**
	 * Assumes the agent's current position maps to a jigsaw, because the lookup result is used
	 * without a null check.
	 */
	public boolean isInMyPartition() {
		ObjectiveJigsaw oj = ojmc.getExMappingObjectiveJigsaw(context.getHuman().getPosition());

		return oj.belongPartId(mypart.getID());
	}

	/**
	 * Returns null when the agent is already inside its partition. Otherwise it scans the
	 * partition's roads for the smallest Manhattan distance from the current area and keeps the
	 * first road found on ties. The result is also null if the partition has no road.
	 */
	public EntityID getNearestRoadToPartition() {
		if (isInMyPartition()) {
			return null;
		} else {
			EntityID target = null;
			double dist = Double.MAX_VALUE;

			Area here = (Area) context.getHuman().getPosition(world);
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

	/**
	 * Returns the route without its start area when it has more than one element, a one-element
	 * route unchanged, and null when no route exists.
	 */
	public List<EntityID> getMidMoveRoute(EntityID from, EntityID to) {
		LabeledArea labelFrom = scg.getLabeledAreaMap().get(from);
		LabeledArea labelTo = scg.getLabeledAreaMap().get(to);
		Route<LabeledArea> data = algorithm.spSearch(labelFrom, labelTo);

		if (data == null) {
			return null;
		} else {
			List<EntityID> r = new ArrayList<EntityID>();

			if (data.getRoute().size() > 1) {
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
		return true;
	}

	/**
	 * Skips the jigsaw under the agent and any jigsaw outside its partition. It keeps the highest
	 * total score and settles exact ties by the smaller Manhattan distance to the agent; for
	 * example, two jigsaws scoring 3 at 5000 and 2000 yield the latter. Because maxscore starts at
	 * -1, the result stays null unless some eligible jigsaw scores at least -1.
	 */
	public ObjectiveJigsaw getTask() {
		ObjectiveJigsaw pick = null;
		double maxscore = -1;
		int hx = context.getHuman().getX();
		int hy = context.getHuman().getY();
		EntityID loc = context.getHuman().getPosition();
		ObjectiveJigsaw hereoj = ojmc.getExMappingObjectiveJigsaw(loc);
		for (ObjectiveJigsaw oj : ojmc.getObjectiveJigsaws()) {

			if (oj.getObjectiveID() == hereoj.getObjectiveID())
				continue;

			if (!oj.belongPartId(mypart.getID()))
				continue;

			if (maxscore < oj.getInfoStat().getTotalScore()) {
				maxscore = oj.getInfoStat().getTotalScore();
				pick = oj;
			} else if (maxscore == oj.getInfoStat().getTotalScore()) {
				if (pick != null) {
					double d1 = GeoUtils.manhattanDistance(pick, hx, hy);
					double d2 = GeoUtils.manhattanDistance(oj, hx, hy);
					if (d1 > d2)
						pick = oj;
				} else
					pick = oj;
			}
		}
		return pick;
	}

}
