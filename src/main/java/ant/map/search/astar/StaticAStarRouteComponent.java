/*
 * Plans A* routes on the same node graph by distance alone, ignoring blockades and observations.
 * Edge weights are Manhattan distances, and any node touching the target road or being the target
 * building is accepted as an end. Both update hooks do nothing, so this component never changes a
 * weight.
 */
package ant.map.search.astar;

import ant.liaison.message.IMessage;
import ant.map.objects.RoadSide;
import ant.map.search.astar.AStarGraphNode.InnerType;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Point;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;

public class StaticAStarRouteComponent extends AbstractAStarRouteComponent {

	private StaticAStarFunction function = null;

	@Override
	public String getComponentName() {
		return StaticAStarRouteComponent.class.getName();
	}

	@Override
	public AbstractAStarFunction getAStarFunction() {
		if (function == null) {
			function = new StaticAStarFunction();
		}
		return function;
	}

	/**
	 * Static nested class, so it holds no reference to the enclosing component.
	 */
	public static class StaticAStarFunction extends AbstractAStarFunction {

		private static final Log log = LogFactory
				.getLog(StaticAStarFunction.class);

		@Override
		public double heuristic(AStarGraphNode source, AStarGraphNode end) {
			return GeoUtils.manhattanDistance(source, end);
		}

		@Override
		public double heristric(AStarGraphNode source, Area end, Point endPoint) {
			return GeoUtils.manhattanDistance(source, endPoint);
		}

		/**
		 * Road targets only need the node to have an inner side on the road; the target point is
		 * not checked.
		 */
		@Override
		public boolean accept(AStarGraphNode source, Area end, Point endPoint) {
			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null) {
					log.warn("Bad call");
					return false;
				}
				return true;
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
		 * A rejected node throws IllegalArgumentException rather than costing infinity, so callers
		 * must pass only accepted nodes; costStart behaves the same.
		 */
		@Override
		public double costEnd(AStarGraphNode source, Area end, Point endPoint) {
			if (accept(source, end, endPoint)) {
				return GeoUtils.manhattanDistance(source, endPoint);
			} else {
				throw new IllegalArgumentException();
			}
		}

		@Override
		public double costStart(AStarGraphNode source, Area end, Point endPoint) {
			if (accept(source, end, endPoint)) {
				return GeoUtils.manhattanDistance(source, endPoint);
			} else {
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Plain distance in both directions, e.g. 70 for nodes at (0,0) and (30,40).
		 */
		@Override
		public double initialCost(AStarGraphNode n1, AStarGraphNode n2) {
			return GeoUtils.manhattanDistance(n1, n2);
		}

		@Override
		public boolean finish(AStarGraphNode source, Area end, Point point) {
			if (end instanceof Road) {
				RoadSide rs = source.getInnerSide((Road) end);
				if (rs == null) {
					return false;
				}
				return true;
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

	@Override
	public void updateInsightRoad(Road r) {
	}

	@Override
	public void updateMessage(IMessage message) {
	}

}
