/*
 * Holds one directed edge of the A* graph: its two end nodes, a mutable weight and a visibility
 * value. The two-argument constructor leaves weight and visibility at 0, and the three-argument
 * one leaves visibility at 0 until setVisibility is called.
 */
package ant.map.search.astar;

import ant.map.objects.IGraphEdge;

public class AStarGraphEdge implements IGraphEdge<AStarGraphNode> {

	private AStarGraphNode source;
	private AStarGraphNode target;
	private double weight;
	private double visibility;

	public AStarGraphEdge(AStarGraphNode source, AStarGraphNode target) {
		this.source = source;
		this.target = target;
	}

	public AStarGraphEdge(AStarGraphNode source, AStarGraphNode target,double weight) {
		this.source = source;
		this.target = target;
		this.weight=weight;
	}

	@Override
	public AStarGraphNode getSource() {
		return source;
	}

	@Override
	public AStarGraphNode getTarget() {
		return target;
	}

	@Override
	public void setWeight(double weight) {
		this.weight = weight;
	}

	@Override
	public double getWeight() {
		return weight;
	}

	public double getVisibility() {
		return visibility;
	}

	public void setVisibility(double visibility) {
		this.visibility = visibility;

	}

	@Override
	public String toString() {
		return "AStarGraphEdge [source=" + source + ", target=" + target
				+ ", visibility=" + visibility + ", weight=" + weight + "]";
	}

}
