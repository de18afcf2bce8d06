/*
 * Plans moves for an agent given the Sprite role. It keeps its own shortest-path search over a
 * graph from the static city graph component and answers two queries: which objective jigsaw to
 * head for, and the route to a target area. Clear events from the belief clear component are
 * passed to graphvisit, which raises the cost of the edges around a road the first time that road
 * is reported cleared, so later searches lean toward roads not yet cleared.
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
import ant.map.search.StandardLabeledSPFASearch;
import ant.utils.RandomSelector;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveProbeSpriteComponent implements AntComponent {

	private static final int IGNORE_TIMESTAMP = 3;

	/**
	 * Multiplier applied to every edge of a road's vertex when that road is first reported
	 * cleared.
	 */
	private static final int TARGET_CLEAR_PENALTY = 4;

	private AgentContext context;
	private StandardWorldModel world;
	private ObjectiveRaceComponent opc;
	private StaticCityGraphComponent scg;
	private BeliefClearComponent bcc;
	private ObjectiveJigsawMetaComponent ojmc;

	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph;
	private StandardLabeledSPFASearch algorithm;

	// /记录未更新的路
	private Set<EntityID> unclearRoadSet;

	/**
	 * 随机数生成器
	 */
	private Random rand;

	@Override
	public String getComponentName() {

		return ObjectiveProbeSpriteComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		this.opc = (ObjectiveRaceComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveRaceComponent.class);

		this.ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);

		this.bcc = context.getAntComponentKit().getBeliefClearComponent();
		this.scg = this.context.getAntComponentKit()
				.getStaticCityGraphComponent();
		this.graph = this.scg.createGraph();
		this.algorithm = new StandardLabeledSPFASearch(this.graph);

		this.bcc.addBeleifClearListener(new BeliefClearListener() {

			@Override
			public void beliefClear(Road r) {
				graphvisit(r);
			}

		});

		this.unclearRoadSet = new HashSet<EntityID>();
		for (Road r : context.getAntComponentKit().getAntMapBasisComponent()
				.getRoadSet()) {
			this.unclearRoadSet.add(r.getID());
		}

		// Seeding with the agent ID plus one makes each agent's random task picks repeatable from
		// run to run, while differing between agents.
		this.rand = new Random(context.getAgentID().getValue() + 1);
	}

	/**
	 * The road is removed from the set before scaling, so each road's edges are scaled only once.
	 * An edge of weight 10 that is listed under two cleared roads ends at 10 × 4 × 4 = 160.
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
	 * Runs the search and converts the route to IDs, dropping the starting area unless it is the
	 * only one. A route A, B, C gives [B, C], a route of just A gives [A], and no route gives
	 * null.
	 */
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

	/**
	 * 出去做任务，做哪个任务 优先找距离自己最近的任务 如果还没有发现任务，就随机去一个任务
	 * 
	 * @return
	 */
	public ObjectiveJigsaw getTask() {
		// Picks the spotted jigsaw closest in Manhattan distance, keeping the first one found on
		// ties. Only when none has been spotted does it fall back to one random jigsaw from all
		// known ones.
		int x = this.context.getHuman().getX();
		int y = this.context.getHuman().getY();
		ObjectiveJigsaw pick = null;
		double mindist = Double.MAX_VALUE;
		for (ObjectiveJigsaw oj : this.ojmc.getSpotedJigsaws()) {
			double temp = GeoUtils
					.manhattanDistance(x, y, oj.getX(), oj.getY());
			if (temp < mindist) {
				mindist = temp;
				pick = oj;
			}
		}
		if (pick != null) {
			return pick;
		} else {
			HashSet<ObjectiveJigsaw> alist = new HashSet<ObjectiveJigsaw>(
					this.ojmc.getObjectiveJigsaws());
			return RandomSelector.randomSelect(alist, 1, rand).iterator()
					.next();
		}

	}

}
