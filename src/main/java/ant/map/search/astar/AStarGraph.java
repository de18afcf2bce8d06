/*
 * Stores a directed graph of AStarGraphNode vertices as a map from each source node to a map from
 * target node to edge. Edge weight and visibility can be derived from the cost function given at
 * construction. The graph also carries the sorted node list and the area-to-nodes map that the
 * builder attaches, which the search uses to find origin and destination nodes.
 */
package ant.map.search.astar;

import ant.map.objects.IGraph;
import ant.utils.LazyMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.worldmodel.EntityID;

public class AStarGraph implements IGraph<AStarGraphNode, AStarGraphEdge> {
	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(AStarGraph.class);

	private Set<AStarGraphNode> vertexSet = new HashSet<AStarGraphNode>();
	/**
	 * Source, then target, to the single edge between them; createValue supplies the empty inner
	 * map used for a source that has none yet.
	 */
	private Map<AStarGraphNode, Map<AStarGraphNode, AStarGraphEdge>> mmap =
			new LazyMap<AStarGraphNode, Map<AStarGraphNode, AStarGraphEdge>>() {
				@Override
				public Map<AStarGraphNode, AStarGraphEdge> createValue() {
					return new HashMap<AStarGraphNode, AStarGraphEdge>();
				}
			};
	private AbstractAStarFunction costFunction;
	private ArrayList<AStarGraphNode> nodelist;
	private Map<EntityID, List<AStarGraphNode>> areaNodeMap;

	public AStarGraph(AbstractAStarFunction costFunction) {
		this.costFunction = costFunction;
	}

	@Override
	public void addVertex(AStarGraphNode v) {
		vertexSet.add(v);
	}

	/**
	 * Edges are directed, so only the source-to-target direction is checked.
	 */
	@Override
	public boolean containsEdge(AStarGraphNode source, AStarGraphNode target) {
		return mmap.get(source).containsKey(target);
	}

	@Override
	public boolean containsVertex(AStarGraphNode v) {
		return vertexSet.contains(v);
	}

	@Override
	public Collection<AStarGraphEdge> edgesOf(AStarGraphNode v) {
		return mmap.get(v).values();
	}

	@Override
	public AStarGraphEdge getEdge(AStarGraphNode source, AStarGraphNode target) {
		return mmap.get(source).get(target);
	}

	@Override
	public Set<AStarGraphNode> getNeighbours(AStarGraphNode v) {
		return mmap.get(v).keySet();
	}

	@Override
	public Set<AStarGraphNode> getVertexSet() {
		return vertexSet;
	}

	@Override
	public void removeEdge(AStarGraphNode source, AStarGraphNode target) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEdge(AStarGraphNode source, AStarGraphNode target,
			AStarGraphEdge edge) {
		// Putting replaces any earlier edge for the same ordered pair, so setting it twice still
		// leaves one edge.
		mmap.get(source).put(target, edge);
	}
	
	/**
	 * Builds the edge for this one direction only, taking weight from initialCost and visibility
	 * from initialVisibility.
	 */
	public void setEdge(AStarGraphNode source, AStarGraphNode target) {
		double visibility=costFunction.initialVisibility(source, target);
		double weight=costFunction.initialCost(source, target);
		AStarGraphEdge edge=new AStarGraphEdge(source,target,weight);
		edge.setVisibility(visibility);
		setEdge(source,target,edge);
	}

	public ArrayList<AStarGraphNode> getNodelist() {
		return nodelist;
	}

	public void setNodelist(ArrayList<AStarGraphNode> nodelist) {
		this.nodelist = nodelist;
	}

	public Map<EntityID, List<AStarGraphNode>> getAreaNodeMap() {
		return areaNodeMap;
	}

	public void setAreaNodeMap(Map<EntityID, List<AStarGraphNode>> areaNodeMap) {
		this.areaNodeMap = areaNodeMap;
	}
}
