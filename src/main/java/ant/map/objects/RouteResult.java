/*
 * Holds the outcome of a route search: endpoints, distance, whether the route is acceptable, the
 * entity IDs to move through, and candidate destination points. The constructor and setters are
 * private, so results are built only through the nested RouteResultFactory. A caller creates a
 * factory with an initial flag, feeds it a raw route and extras, then calls newInstance. equals
 * and hashCode cover endpoints, flag and move route, but ignore distance and destination points.
 */
package ant.map.objects;

import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.worldmodel.EntityID;

public class RouteResult {
	private EntityID from;
	private EntityID to;
	private double distance;
	private boolean hasAcceptableRoute;
	private List<EntityID> moveRoute;
	private List<Point> suitablePositions;

	/**
	 * Collects route data step by step; its lists are handed to each result by reference, so later
	 * factory calls also change results already built, and several results from one factory share
	 * the same lists.
	 */
	public static class RouteResultFactory {
		private boolean acceptable;
		private EntityID to, from;
		private List<Point> suitablePositions;
		private List<EntityID> moveRoute;
		/**
		 * Distance stays infinite until a route sets it, so a result built without a route reports
		 * infinite distance.
		 */
		private double distance = Double.POSITIVE_INFINITY;

		public RouteResultFactory(boolean acceptable) {
			super();
			suitablePositions = new ArrayList<Point>();
			moveRoute = new ArrayList<EntityID>();
			this.acceptable = acceptable;
		}

		public void setTo(EntityID to) {
			this.to = to;
		}

		public void setFrom(EntityID from) {
			this.from = from;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		public void setAcceptable(boolean acceptable) {
			this.acceptable = acceptable;
		}

		public void addSuitableDestPoint(Point p) {
			suitablePositions.add(p);
		}

		public void addSuitableDestPoint(int x, int y) {
			suitablePositions.add(new Point(x, y));
		}

		// the first element is the start position; it is skipped unless it is the only one
		public void setRawRoute(List<EntityID> rawRoute) {
			// A null route marks the result unacceptable and leaves the move route as it was,
			// rather than throwing.
			if (rawRoute == null) {
				acceptable = false;
				return;
			}
			if (rawRoute.size() == 0) {
				throw new IllegalArgumentException();
			}
			// The first element is dropped when there are more; [A, B, C] becomes [B, C], while
			// [A] stays [A]. The IDs are appended, so a second call extends the route from an
			// earlier call.
			if (rawRoute.size() > 1) {
				for (int i = 1; i < rawRoute.size(); i++) {
					moveRoute.add(rawRoute.get(i));
				}
			} else {
				for (int i = 0; i < rawRoute.size(); i++) {
					moveRoute.add(rawRoute.get(i));
				}
			}
		}

		/**
		 * Delegates the trimming to setRawRoute, then takes endpoints and distance from the route;
		 * a null route leaves them unchanged.
		 */
		public void setRawRouteEntityID(Route<EntityID> rawRoute) {
			if (rawRoute == null) {
				acceptable = false;
				return;
			}
			setRawRoute(rawRoute.getRoute());
			from = rawRoute.getFrom();
			to = rawRoute.getTo();
			distance = rawRoute.getDistance();
		}

		/**
		 * Applies the same trimming as setRawRoute, mapping each labelled area to its area ID,
		 * then takes endpoints and distance from the route.
		 */
		public void setRawRouteLabeledArea(Route<LabeledArea> rawRoute) {
			if (rawRoute == null) {
				acceptable = false;
				return;
			}
			if (rawRoute.getRoute().size() == 0) {
				throw new IllegalArgumentException();
			}
			if (rawRoute.getRoute().size() > 1) {
				for (int i = 1; i < rawRoute.getRoute().size(); i++) {
					moveRoute.add(rawRoute.getRoute().get(i).getID());
				}
			} else {
				for (int i = 0; i < rawRoute.getRoute().size(); i++) {
					moveRoute.add(rawRoute.getRoute().get(i).getID());
				}
			}
			from = rawRoute.getFrom().getID();
			to = rawRoute.getTo().getID();
			distance = rawRoute.getDistance();
		}

		public RouteResult newInstance() {
			RouteResult rr = new RouteResult();
			rr.setAcceptable(this.acceptable);
			rr.setFrom(this.from);
			rr.setTo(this.to);
			// The factory's lists are assigned directly, not copied.
			rr.setSuitablePositions(this.suitablePositions);
			rr.setDistance(this.distance);
			rr.setMoveRoute(this.moveRoute);
			return rr;
		}
	}

	private RouteResult() {
	}

	public boolean hasAcceptableRoute() {
		return hasAcceptableRoute;
	}

	public double getDistance() {
		return distance;
	}

	public List<EntityID> getMoveRoute() {
		return moveRoute;
	}

	public EntityID getFrom() {
		return from;
	}

	public EntityID getTo() {
		return to;
	}

	private void setFrom(EntityID from) {
		this.from = from;
	}

	private void setTo(EntityID to) {
		this.to = to;
	}

	private void setAcceptable(boolean acceptable) {
		this.hasAcceptableRoute = acceptable;
	}

	public List<Point> getSuitablePositions() {
		return suitablePositions;
	}

	private void setSuitablePositions(List<Point> suitablePositions) {
		this.suitablePositions = suitablePositions;
	}

	private void setDistance(double distance) {
		this.distance = distance;
	}

	private void setMoveRoute(List<EntityID> moveRoute) {
		this.moveRoute = moveRoute;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((from == null) ? 0 : from.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (hasAcceptableRoute ? 1231 : 1237);
		result = prime * result
				+ ((moveRoute == null) ? 0 : moveRoute.hashCode());
		result = prime * result + ((to == null) ? 0 : to.hashCode());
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
		RouteResult other = (RouteResult) obj;
		if (from == null) {
			if (other.from != null)
				return false;
		} else if (!from.equals(other.from))
			return false;
		if (hasAcceptableRoute != other.hasAcceptableRoute)
			return false;
		if (moveRoute == null) {
			if (other.moveRoute != null)
				return false;
		} else if (!moveRoute.equals(other.moveRoute))
			return false;
		if (to == null) {
			if (other.to != null)
				return false;
		} else if (!to.equals(other.to))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RouteResult [from=" + from + ", to=" + to
				+ ", hasAcceptableRoute=" + hasAcceptableRoute
				+ ", moveRoute=" + moveRoute + "]";
	}

}
