/*
 * Keeps an A* graph's edge weights and visibilities in line with what agents learn about roads,
 * and supplies the cost and goal function used to search that graph. Three sources feed it: roads
 * seen directly through updateInsightRoad, the recent movement trails of agents read each cycle in
 * preupdate, and road-clear events from the belief clear component. Each source marks node pairs
 * as blocked or open in the shared map ss and then rewrites edge weights through
 * TrailsAStarFunction.initialCost, which returns infinity for blocked pairs. Visibility ranks how
 * a weight was learned, so weaker trail evidence leaves a stronger finite weight alone.
 */
package ant.map.search.astar;

import ant.AntComponent;
import ant.ConfigKey;
import ant.component.universal.BeliefClearComponent;
import ant.component.universal.BeliefClearListener;
import ant.component.universal.BeliefTrailComponent;
import ant.liaison.message.IMessage;
import ant.map.component.RoadPassObjectsComponent;
import ant.map.objects.RoadSide;
import ant.utils.LazyMap;
import ant.utils.blockade.PassableJudgeType;
import ant.utils.blockade.RoadUtils;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Point;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

public class TrailsAdvancedAStarRouteComponent extends AbstractAStarRouteComponent implements AntComponent {

	private static final Log log = LogFactory.getLog(TrailsAdvancedAStarRouteComponent.class);

	/**
	 * Visibility for edges on a road seen directly or reported cleared; trail evidence leaves such
	 * an edge alone only while its weight is finite.
	 */
	public static final double KNOWN_VISIBILITY = 1.0;

	/**
	 * Returned by initialVisibility for edges not yet learned about.
	 */
	public static final double UNKNOWN_VISIBILITY = 0.5;

	/**
	 * Level set by trail evidence, above unknown and below known.
	 */
	public static final double BELIEF_VISIBILITY = 0.95;

	/**
	 * Only this many of the latest entries of an agent's trail are read each cycle.
	 */
	private static final int BELIEF_INFER_STEP = 10;

	/**
	 * initialCost divides the Manhattan distance by this and directly seen edges multiply back by
	 * it, so a seen open edge weighs exactly its Manhattan distance; nodes 10 apart give 20, then
	 * 10.
	 */
	private static final double INSIGHT_SCALE = 0.5;

	/**
	 * Trail-inferred edges get initialCost times this, about 1.053 times the Manhattan distance;
	 * nodes 10 apart give 20 * 0.526, about 10.53, so they cost slightly more than directly seen
	 * ones.
	 */
	private static final double BELIEF_SCALE = 0.5263157894736842;

	private RoadPassObjectsComponent rpoc;

	private BeliefClearComponent bcc;

	private BeliefTrailComponent btc;

	private TrailsAStarFunction function;

	// node label -> labels of nodes known to be blocked from it
	private LazyMap<Integer, Set<Integer>> ss = new LazyMap<Integer, Set<Integer>>() {

		@Override
		public Set<Integer> createValue() {
			return new HashSet<Integer>();
		}
	};

	/**
	 * Agents whose trails preupdate reads.
	 */
	private Set<Human> agents;

	@Override
	public String getComponentName() {
		return TrailsAdvancedAStarRouteComponent.class.getName();
	}

	/**
	 * Looks up collaborators from the component kit; btc and bcc may be null, and only a non-null
	 * bcc gets a listener, which routes each reported clearing of a road to astarBeliefClear.
	 */
	public void initialInternal() {
		super.initialInternal();
		rpoc = context.getAntComponentKit().getRoadPassObjectsComponent();
		btc = (BeliefTrailComponent) context.getAntComponentKit().getAntComponent(
				BeliefTrailComponent.class);
		agents = context.getAntComponentKit().getAntMapBasisComponent().getAgentSet();
		bcc = context.getAntComponentKit().getBeliefClearComponent();
		if (bcc != null) {
			bcc.addBeleifClearListener(new BeliefClearListener() {

				public void beliefClear(Road r) {
					astarBeliefClear(r);
				}
			});
		}
	}

	/**
	 * Creates the function once and reuses it; the update methods call the function field
	 * directly, so this must have run before them.
	 */
	@Override
	public AbstractAStarFunction getAStarFunction() {
		if (function == null) {
			function = new TrailsAStarFunction();
		}
		return function;
	}

	/**
	 * For a road seen with blockades, every pair of its nodes gets both directed edges set to
	 * known visibility, its block entries set from a passability test between the two nodes' edges
	 * on that road, and a weight of the Manhattan distance, or infinity when blocked.
	 */
	@Override
	public void updateInsightRoad(Road r) {
		if (!r.isBlockadesDefined())
			return;
		if (r.getBlockades().size() == 0)
			return;
		List<AStarGraphNode> nodelist = graph.getAreaNodeMap().get(r.getID());
		for (int i = 0; i < nodelist.size() - 1; i++) {
			for (int j = i + 1; j < nodelist.size(); j++) {
				AStarGraphNode n1 = nodelist.get(i);
				AStarGraphNode n2 = nodelist.get(j);
				AStarGraphEdge e12 = graph.getEdge(n1, n2);
				AStarGraphEdge e21 = graph.getEdge(n2, n1);
				if (e12 == null || e21 == null) {
					log.error("n1, n2 not connected");
					continue;
				}
				e12.setVisibility(KNOWN_VISIBILITY);
				e21.setVisibility(KNOWN_VISIBILITY);

				// The block map is updated before the weights because initialCost reads it.
				if (isPassable(n1, n2, r)) {
					ss.get(n1.getLabel()).remove(n2.getLabel());
					ss.get(n2.getLabel()).remove(n1.getLabel());
				} else {
					ss.get(n1.getLabel()).add(n2.getLabel());
					ss.get(n2.getLabel()).add(n1.getLabel());
				}

				// Multiplying by INSIGHT_SCALE undoes the division inside initialCost.
				e12.setWeight(function.initialCost(n1, n2) * INSIGHT_SCALE);
				e21.setWeight(function.initialCost(n2, n1) * INSIGHT_SCALE);
			}
		}
	}

	/**
	 * Tests passage across r between the edges of r that each node lies on.
	 */
	private boolean isPassable(AStarGraphNode n1, AStarGraphNode n2, Road r) {
		Edge from = n1.getInnerSide(r).getEdge();
		Edge to = n2.getInnerSide(r).getEdge();
		return RoadUtils.isPassable(context.getAntComponentKit().getRoadInfoCacheComponent(),
				from, r, to, PassableJudgeType.Default);
	}

	@Override
	public void updateMessage(IMessage message) {

	}

	/**
	 * Does nothing before the configured ignore time. Only each agent's latest trail is used, and
	 * only if it is not marked invalid; a trail of 25 areas yields entries 15 to 24, while one of
	 * 4 yields all 4.
	 */
	@Override
	protected void preupdate() {
		super.preupdate();
		if (context.getTimestamp() < ConfigKey.getIgnoreTime(context.getConfig()))
			return;

		if (btc != null) {
			for (Human h : agents) {
				List<BeliefTrailComponent.BeliefTrail> list = btc.getTrails(h.getID());
				if (!list.isEmpty()) {
					BeliefTrailComponent.BeliefTrail trail = list.get(list.size() - 1);
					if (!trail.isInvalid()) {

						int to = trail.getTrail().size();
						int from = to - BELIEF_INFER_STEP;
						if (from < 0) {
							from = 0;
						}
						List<EntityID> tmp = trail.getTrail().subList(from, to);
						processTrail(tmp);
					}
				}
			}
		}
	}

	/**
	 * Slides a window of three consecutive areas along the trail; with fewer than three entries
	 * the loop runs zero times. A window with a repeated area is skipped because its middle area
	 * is not entered from one neighbour and left to a different one; an adjacent repeat is logged
	 * as an error, a return to the first area is not.
	 */
	private void processTrail(List<EntityID> list) {
		int size = list.size();
		if (list.size() < 2) {
			return;
		}
		for (int i = 1; i < size - 1; i++) {
			EntityID loc0 = list.get(i - 1);
			EntityID loc1 = list.get(i);
			EntityID loc2 = list.get(i + 1);
			if (loc0.equals(loc1) || loc1.equals(loc2) || loc0.equals(loc2)) {
				if (loc0.equals(loc1) || loc1.equals(loc2)) {
					log.error("Dereplication Error");
				}
				continue;
			}
			Area a0 = (Area) world.getEntity(loc0);
			Area a1 = (Area) world.getEntity(loc1);
			Area a2 = (Area) world.getEntity(loc2);
			// A window that fails process3's checks throws, and is logged and skipped so the
			// remaining windows still apply.
			try {
				process3(a0, a1, a2);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * An agent moving a0, a1, a2 shows that road a1 can be crossed between the node facing a0 and
	 * the node facing a2. Side nodes must face a building and SidePair nodes another road,
	 * otherwise IllegalStateException is thrown. The pair's block entries are then cleared, and
	 * each direction is raised to belief visibility with the trail weight unless it already has at
	 * least that visibility and a finite weight.
	 */
	private void process3(Area a0, Area a1, Area a2) {
		final boolean isb0 = (a0 instanceof Building);
		final boolean isb1 = (a1 instanceof Building);
		final boolean isb2 = (a2 instanceof Building);
		// Only a road in the middle position updates anything.
		if (isb1) {
			return;
		}
		List<AStarGraphNode> nodelist = graph.getAreaNodeMap().get(a1.getID());
		AStarGraphNode left = null;
		AStarGraphNode right = null;
		for (AStarGraphNode node : nodelist) {
			if (node.getType() == AStarGraphNode.InnerType.Side) {
				if (node.getSingleSide().getNeighbourID().equals(a0.getID())) {
					if (!isb0)
						throw new IllegalStateException();
					left = node;

				}
				if (node.getSingleSide().getNeighbourID().equals(a2.getID())) {
					if (isb2) {
						right = node;
					} else {
						throw new IllegalStateException();
					}
				}
			} else if (node.getType() == AStarGraphNode.InnerType.SidePair) {

				// The pair joins a1 with another road; otherSide is the half lying on that other
				// road.
				RoadSide otherSide;
				if (node.getSidePair().getLeft().getRoad().getID().equals(a1.getID())) {
					otherSide = node.getSidePair().getRight();
				} else if (node.getSidePair().getRight().getRoad().getID().equals(a1.getID())) {
					otherSide = node.getSidePair().getLeft();
				} else {
					throw new IllegalStateException("NotFoundOtherSide");
				}
				if (otherSide.getRoad().getID().equals(a0.getID())) {
					if (isb0)
						throw new IllegalStateException();
					left = node;
				}
				if (otherSide.getRoad().getID().equals(a2.getID())) {
					if (isb2) {
						throw new IllegalStateException();
					}
					right = node;
				}
			}
		}

		AStarGraphEdge e12 = graph.getEdge(left, right);
		AStarGraphEdge e21 = graph.getEdge(right, left);
		if (e12 == null || e21 == null) {
			log.error("n1, n2 not connected");
			return;
		}
		// Cleared before initialCost below, which would otherwise return infinity for this pair.
		ss.get(left.getLabel()).remove(right.getLabel());
		ss.get(right.getLabel()).remove(left.getLabel());
		// A blocked weight is replaced whatever its visibility, since the agent passed this way.
		if (e12.getVisibility() < BELIEF_VISIBILITY || e12.getWeight() == Double.POSITIVE_INFINITY) {
			e12.setVisibility(BELIEF_VISIBILITY);
			e12.setWeight(function.initialCost(left, right) * BELIEF_SCALE);
		}
		if (e21.getVisibility() < BELIEF_VISIBILITY || e21.getWeight() == Double.POSITIVE_INFINITY) {
			e21.setVisibility(BELIEF_VISIBILITY);
			e21.setWeight(function.initialCost(right, left) * BELIEF_SCALE);
		}
	}

	/**
	 * For a road reported cleared, every ordered pair of distinct nodes is unblocked in that
	 * direction, so both directions end up open, and each edge is lifted to known visibility with
	 * its plain Manhattan-distance weight unless it is already known and finite.
	 */
	private void astarBeliefClear(Road r) {
		List<AStarGraphNode> nodes = graph.getAreaNodeMap().get(r.getID());
		for (AStarGraphNode left : nodes) {
			for (AStarGraphNode right : nodes) {
				if (left == right)
					continue;
				AStarGraphEdge ee = graph.getEdge(left, right);
				if (ee == null) {
					log.error("ee not connected");
					continue;
				}
				ss.get(left.getLabel()).remove(right.getLabel());
				if (ee.getVisibility() < KNOWN_VISIBILITY
						|| ee.getWeight() == Double.POSITIVE_INFINITY) {
					ee.setVisibility(KNOWN_VISIBILITY);
					ee.setWeight(function.initialCost(left, right) * INSIGHT_SCALE);
				}
			}
		}
	}

	/**
	 * Non-static, so its costs read the outer block map ss and context.
	 */
	public class TrailsAStarFunction extends AbstractAStarFunction {

		@Override
		public double heuristic(AStarGraphNode source, AStarGraphNode end) {

			return GeoUtils.manhattanDistance(source, end);
		}

		/**
		 * Same Manhattan estimate, measured to the target point rather than to a node.
		 */
		@Override
		public double heristric(AStarGraphNode source, Area end, Point endPoint) {
			return GeoUtils.manhattanDistance(source.getX(), source.getY(), endPoint.x(), endPoint
					.y());
		}

		/**
		 * A node fits a road target if it has an edge on that road and the road is passable
		 * between the target point and that edge; it fits a building target only if it is that
		 * building's own node. A missing edge or another building's node logs an error; every
		 * other case returns false.
		 */
		@Override
		public boolean accept(AStarGraphNode source, Area end, Point endPoint) {
			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null) {
					log.error("Bad call");
					return false;
				}
				return RoadUtils.isPassable(context.getAntComponentKit()
						.getRoadInfoCacheComponent(), end, endPoint, rs.getEdge(),
						PassableJudgeType.Default);
			} else if (source.getType() == AStarGraphNode.InnerType.Building) {
				if (source.getBuilding().getID().equals(end.getID())) {
					return true;
				}
				log.error("Bad call");
			}
			return false;
		}

		/**
		 * Manhattan distance to the point for an accepted node, infinity otherwise.
		 */
		@Override
		public double costEnd(AStarGraphNode source, Area end, Point endPoint) {
			if (accept(source, end, endPoint)) {
				return GeoUtils.manhattanDistance(source, endPoint);
			} else {
				return Double.POSITIVE_INFINITY;
			}
		}

		/**
		 * Same rule as costEnd.
		 */
		@Override
		public double costStart(AStarGraphNode source, Area end, Point endPoint) {
			if (accept(source, end, endPoint)) {
				return GeoUtils.manhattanDistance(source, endPoint);
			} else {
				return Double.POSITIVE_INFINITY;
			}
		}

		@SuppressWarnings("unused")
		private boolean acceptSource(AStarGraphNode source, Area end, Point endPoint) {
			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null) {
					log.error("Bad call");
					return false;
				}
				return RoadUtils.isPassable(context, end, endPoint, rs.getEdge()
						.getNeighbour());
			} else if (source.getType() == AStarGraphNode.InnerType.Building) {
				if (source.getBuilding().getID().equals(end.getID())) {
					return true;
				}
				log.error("Bad call");
			}
			return false;
		}

		/**
		 * Doubles the Manhattan distance by dividing by INSIGHT_SCALE; a pair touching a building
		 * is never treated as blocked, and any other pair is infinite when ss lists l2 as blocked
		 * from l1. Callers multiply by a scale to get the final weight.
		 */
		@Override
		public double initialCost(AStarGraphNode n1, AStarGraphNode n2) {
			final AStarGraphNode.InnerType t1 = n1.getType();
			final AStarGraphNode.InnerType t2 = n2.getType();
			if (t1 == AStarGraphNode.InnerType.Building || t2 == AStarGraphNode.InnerType.Building) {
				return GeoUtils.manhattanDistance(n1, n2) / INSIGHT_SCALE;
			}
			final int l1 = n1.getLabel();
			final int l2 = n2.getLabel();
			if (ss.get(l1).contains(l2)) {
				return Double.POSITIVE_INFINITY;
			} else {
				return GeoUtils.manhattanDistance(n1, n2) / INSIGHT_SCALE;
			}
		}

		/**
		 * Same test as accept, but a node with no edge on the road returns false without logging.
		 */
		@Override
		public boolean finish(AStarGraphNode source, Area end, Point endPoint) {

			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null)
					return false;
				return RoadUtils.isPassable(context.getAntComponentKit()
						.getRoadInfoCacheComponent(), end, endPoint, rs.getEdge(),
						PassableJudgeType.Default);
			} else if (source.getType() == AStarGraphNode.InnerType.Building
					&& source.getBuilding().getID().equals(end.getID())) {
				return true;
			}
			return false;
		}

		/**
		 * Every edge gets unknown visibility from this function.
		 */
		@Override
		public double initialVisibility(AStarGraphNode source, AStarGraphNode target) {
			return UNKNOWN_VISIBILITY;
		}

	}
}
