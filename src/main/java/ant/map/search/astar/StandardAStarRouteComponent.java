/*
 * Plans A* routes over a graph of road and building nodes, cutting a road-to-road edge when
 * blockades make that crossing impassable. The search gets heuristics, entry and exit costs and
 * edge weights from the function returned by getAStarFunction. updateInsightRoad rechecks each
 * node pair on a road that has been seen, records impassable pairs in ss and rewrites both
 * directed weights. Because weights read ss, ss must change before a weight is recomputed.
 */
package ant.map.search.astar;

import ant.liaison.message.IMessage;
import ant.map.component.RoadPassObjectsComponent;
import ant.map.objects.RoadSide;
import ant.map.search.astar.AStarGraphNode.InnerType;
import ant.utils.LazyMap;
import ant.utils.blockade.PassableJudgeType;
import ant.utils.blockade.RoadUtils;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Point;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;

public class StandardAStarRouteComponent extends AbstractAStarRouteComponent {

	private static final Log log = LogFactory
			.getLog(StandardAStarRouteComponent.class);

	private StandardAStarFunction function;

	/**
	 * Labels of node pairs found impassable, stored in both directions so a lookup from either end
	 * finds the block; createValue supplies an empty set for a label with no entry yet.
	 */
	private Map<Integer, Set<Integer>> ss = new LazyMap<Integer, Set<Integer>>() {
		@Override
		public Set<Integer> createValue() {
			return new HashSet<Integer>();
		}
	};

	private RoadPassObjectsComponent rc;

	@Override
	public String getComponentName() {
		return StandardAStarRouteComponent.class.getName();
	}

	@Override
	public void initialInternal() {
		super.initialInternal();
		rc = context.getAntComponentKit().getRoadPassObjectsComponent();
	}

	/**
	 * Creates the function once and reuses it; updateInsightRoad reads the field directly, so this
	 * must have run before any road update.
	 */
	@Override
	public AbstractAStarFunction getAStarFunction() {
		if (function == null) {
			function = new StandardAStarFunction();
		}
		return function;
	}

	public class StandardAStarFunction extends AbstractAStarFunction {

		@Override
		public double heuristic(AStarGraphNode source, AStarGraphNode end) {
			return GeoUtils.manhattanDistance(source, end);
		}

		@Override
		public double heristric(AStarGraphNode source, Area end, Point endPoint) {
			return GeoUtils.manhattanDistance(source.getX(), source.getY(),
					endPoint.x(), endPoint.y());
		}

		/**
		 * For a road target, the node needs an inner side on that road and the point must be
		 * passable from that side's edge; otherwise only a building node for the same area passes.
		 * Every rejection except a road node that fails the passability test logs a warning and
		 * returns false.
		 */
		@Override
		public boolean accept(AStarGraphNode source, Area end, Point endPoint) {
			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null) {
					log.warn("Bad call");
					return false;
				}
				return RoadUtils
						.isPassable(context.getAntComponentKit()
								.getRoadInfoCacheComponent(), end, endPoint, rs
								.getEdge(), PassableJudgeType.Default);
			} else {
				if (source.getType() == InnerType.Building) {
					if (source.getBuilding().getID().equals(end.getID()))
						return true;
					else
						log.warn("Bad call");
				}
			}
			return false;
		}

		/**
		 * A rejected node costs positive infinity here and in costStart, so it can never be used
		 * as an end or start.
		 */
		@Override
		public double costEnd(AStarGraphNode source, Area end, Point endPoint) {
			if (accept(source, end, endPoint)) {
				return GeoUtils.manhattanDistance(source, endPoint);
			} else {
				return Double.POSITIVE_INFINITY;
			}
		}

		@Override
		public double costStart(AStarGraphNode source, Area end, Point endPoint) {
			if (accept(source, end, endPoint)) {
				return GeoUtils.manhattanDistance(source, endPoint);
			} else {
				return Double.POSITIVE_INFINITY;
			}
		}

		/**
		 * An edge touching a building node keeps its plain distance, while a pair of road nodes
		 * recorded in ss costs infinity. Nodes at (0,0) and (30,40) weigh 70, or infinity once
		 * marked blocked.
		 */
		@Override
		public double initialCost(AStarGraphNode n1, AStarGraphNode n2) {
			InnerType t1 = n1.getType();
			InnerType t2 = n2.getType();
			if (t1 == InnerType.Building || t2 == InnerType.Building) {
				return GeoUtils.manhattanDistance(n1, n2);
			}
			int l1 = n1.getLabel();
			int l2 = n2.getLabel();
			if (ss.get(l1).contains(l2))
				return Double.POSITIVE_INFINITY;
			else {
				return GeoUtils.manhattanDistance(n1, n2);
			}
		}

		/**
		 * Same test as accept, but rejections are silent.
		 */
		@Override
		public boolean finish(AStarGraphNode source, Area end, Point endPoint) {
			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null) {
					return false;
				}
				return RoadUtils
						.isPassable(context.getAntComponentKit()
								.getRoadInfoCacheComponent(), end, endPoint, rs
								.getEdge(), PassableJudgeType.Default);
			} else {
				if (source.getType() == InnerType.Building
						&& source.getBuilding().getID().equals(end.getID())) {
					return true;
				} else {
					return false;
				}
			}
		}

	}

	/**
	 * Visits each unordered pair i<j of the road's nodes once and updates both directed edges, so
	 * 4 nodes give 6 pairs and 12 weight updates.
	 */
	@Override
	public void updateInsightRoad(Road r) {
		List<AStarGraphNode> nodelist = graph.getAreaNodeMap().get(r.getID());
		for (int i = 0; i < nodelist.size() - 1; i++) {
			for (int j = i + 1; j < nodelist.size(); j++) {
				AStarGraphNode n1 = nodelist.get(i);
				AStarGraphNode n2 = nodelist.get(j);
				AStarGraphEdge e12 = graph.getEdge(n1, n2);
				AStarGraphEdge e21 = graph.getEdge(n2, n1);
				if (e12 == null || e21 == null) {
					log.error("n1,n2 not connected");
				}
				// Passability is rechecked on every call, so a pair blocked earlier is released
				// once its blockade no longer stops travel.
				if (isPassable(n1, n2, r)) {
					ss.get(n1.getLabel()).remove(n2.getLabel());
					ss.get(n2.getLabel()).remove(n1.getLabel());
				} else {
					ss.get(n1.getLabel()).add(n2.getLabel());
					ss.get(n2.getLabel()).add(n1.getLabel());
				}
				// Recomputed after ss changes because initialCost reads ss.
				e12.setWeight(function.initialCost(n1, n2));
				e21.setWeight(function.initialCost(n2, n1));
			}
		}
	}

	/**
	 * Tests travel across r from the edge of n1's inner side to the edge of n2's inner side; both
	 * nodes need an inner side on r.
	 */
	private boolean isPassable(AStarGraphNode n1, AStarGraphNode n2, Road r) {
		Edge from = n1.getInnerSide(r).getEdge();
		Edge to = n2.getInnerSide(r).getEdge();
		return RoadUtils.isPassable(context.getAntComponentKit()
				.getRoadInfoCacheComponent(), from, r, to,
				PassableJudgeType.Default);
	}

	@Override
	public void updateMessage(IMessage message) {
	}

}
