/*
 * Chooses exploration targets for a Sprite agent and plans routes to them over a graph from the
 * static city graph component. Every road starts out unclear. When the belief-clear listener
 * reports a road cleared, the edges touching it become four times as costly, so later
 * getMidMoveRoute searches lean toward roads not yet cleared. getTask gathers jigsaws that are
 * spotted, flagged for deep exploration, or among the top scorers nearby, and then draws one at
 * random from the nearest distance band that holds any. update does nothing: work happens in the
 * listener and on request.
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
import ant.map.search.StandardLabeledSPFASearch;
import ant.utils.RandomSelector;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveAdvProbeSpriteComponent implements AntComponent {
	/**
	 * Applied once per road, since the road leaves unclearRoadSet on its first clear report, so
	 * repeat reports never compound the weight.
	 */
	private static final int TARGET_CLEAR_PENALTY = 4;
	/**
	 * Manhattan radius around the agent inside which jigsaws compete on total score.
	 */
	private static final int MAXSCORE_RANGE = 200000;
	private static final int MAXSCORE_TOPN = 3;

	private AgentContext context;
	private StandardWorldModel world;
	private ObjectiveRaceComponent opc;
	private StaticCityGraphComponent scg;
	private BeliefClearComponent bcc;
	private ObjectiveJigsawMetaComponent ojmc;
	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph;
	private StandardLabeledSPFASearch algorithm;

	/**
	 * Seeded with every road of the map basis component and only ever shrinks as clears are
	 * reported.
	 */
	private Set<EntityID> unclearRoadSet;

	private Random rand;

	@Override
	public String getComponentName() {
		return ObjectiveAdvProbeSpriteComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		opc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(
			ObjectiveRaceComponent.class);
		ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit().getAntComponent(
			ObjectiveJigsawMetaComponent.class);
		bcc = context.getAntComponentKit().getBeliefClearComponent();
		scg = this.context.getAntComponentKit().getStaticCityGraphComponent();

		graph = scg.createGraph();
		// The search is bound to this graph, so weight changes made by graphvisit affect every
		// later getMidMoveRoute call.
		algorithm = new StandardLabeledSPFASearch(graph);

		bcc.addBeleifClearListener(new BeliefClearListener() {
			@Override
			public void beliefClear(Road r) {
				graphvisit(r);
			}
		});

		unclearRoadSet = new HashSet<EntityID>();
		for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			unclearRoadSet.add(r.getID());
		}

		// Seeding with agent ID plus one keeps each agent's random picks repeatable while making
		// them differ between agents.
		rand = new Random(context.getAgentID().getValue() + 1);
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
	 * Drops the first route entry, the start area, when the route has more than one element. For
	 * example, route A,B,C yields B,C, a single-element route A is returned as A, and null means
	 * the search found no route.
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

	public ObjectiveJigsaw getTask() {
		Set<ObjectiveJigsaw> cands = new HashSet<ObjectiveJigsaw>();

		for (ObjectiveJigsaw oj : ojmc.getObjectiveJigsaws()) {
			if (oj.isSpoted() || oj.getInfoStat().shouldDeepExplore()) {
				cands.add(oj);
			}
		}

		// Merging into a set means a jigsaw that is both spotted and top-scoring counts once in
		// the random draw.
		cands.addAll(getInRangeTopNScoreObjectiveJigsaw());

		if (cands.isEmpty()) {
			return null;
		} else {
			HashSet<ObjectiveJigsaw> alist = new HashSet<ObjectiveJigsaw>(cands);
			return multiscaleSelect(alist);
		}
	}

	/**
	 * Keeps jigsaws within MAXSCORE_RANGE of the agent and sorts them ascending by total score. It
	 * then walks from the end to take at most MAXSCORE_TOPN of them. For example, in-range scores
	 * 5, 9, 2, 7 sort to 2, 5, 7, 9 and yield 9, 7, 5.
	 */
	private Collection<ObjectiveJigsaw> getInRangeTopNScoreObjectiveJigsaw() {
		List<ObjectiveJigsaw> list = new ArrayList<ObjectiveJigsaw>();

		int hx = context.getHuman().getX();
		int hy = context.getHuman().getY();
		for (ObjectiveJigsaw oj : ojmc.getObjectiveJigsaws()) {
			double dist = GeoUtils.manhattanDistance(hx, hy, oj.getX(), oj.getY());
			if (dist <= MAXSCORE_RANGE) {
				list.add(oj);
			}
		}

		Collections.sort(list, new Comparator<ObjectiveJigsaw>() {
			@Override
			public int compare(ObjectiveJigsaw first, ObjectiveJigsaw second) {
				double d = first.getInfoStat().getTotalScore() - second.getInfoStat().getTotalScore();
				if (d < 0) {
					return -1;
				} else if (d > 0) {
					return +1;
				} else {
					return 0;
				}
			}
		});

		List<ObjectiveJigsaw> ret = new ArrayList<ObjectiveJigsaw>();
		for (int i = list.size() - 1; i >= 0 && ret.size() < MAXSCORE_TOPN; i--) {
			ret.add(list.get(i));
		}

		return ret;
	}

	/**
	 * Range doubles before the first check, so the first band is 400000, then 800000, and so on,
	 * until some candidate lies strictly inside. For example, candidates at 300000 and 700000
	 * leave only the first in the initial band, so it is picked.
	 */
	private ObjectiveJigsaw multiscaleSelect(Set<ObjectiveJigsaw> cands) {
		if (cands.isEmpty()) {
			return null;
		}

		int x = context.getHuman().getX();
		int y = context.getHuman().getY();

		int range = 200000;

		Set<ObjectiveJigsaw> candidate = new HashSet<ObjectiveJigsaw>();

		do {
			candidate.clear();
			range *= 2;

			for (ObjectiveJigsaw a : cands) {
				if (GeoUtils.manhattanDistance(x, y, a.getX(), a.getY()) < range)
					candidate.add(a);
			}
		} while (candidate.isEmpty());

		ObjectiveJigsaw pick = RandomSelector.randomSelect(candidate, 1, rand).iterator().next();

		return pick;
	}

}
