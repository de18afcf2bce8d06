package ant.map.objects;

import java.util.List;

/**
 * A path found by a search: the vertices from source to target (both included) and its length.
 */
public class Route<V> {

	private V from;
	private V to;
	private double distance;
	private List<V> route;

	public V getFrom() {
		return from;
	}

	public void setFrom(V from) {
		this.from = from;
	}

	public V getTo() {
		return to;
	}

	public void setTo(V to) {
		this.to = to;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public List<V> getRoute() {
		return route;
	}

	public void setRoute(List<V> route) {
		this.route = route;
	}

	@Override
	public String toString() {
		return "Route [from=" + from + ", to=" + to + ", distance=" + distance + ", route=" + route + "]";
	}
}
