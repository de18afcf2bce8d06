/*
 * Directed graph over map areas that keeps each vertex's outgoing edges twice. An ordered list in
 * adjacency serves iteration, and a map keyed by target in connectivity serves lookup. Both ends
 * of an edge must first be added with addVertex, because every edge operation throws
 * IllegalArgumentException for an unknown vertex. setEdge and removeEdge update both structures
 * together, which keeps at most one edge per source-target pair. The vertex set, edge lists and
 * neighbour sets are returned as the internal objects, not copies.
 */
package ant.map.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rescuecore2.standard.entities.Area;

public class AreaGraph implements IGraph<Area, StandardGraphEdge<Area>> {

	private Set<Area> vSet;
	private Map<Area, List<StandardGraphEdge<Area>>> adjacency;
	private Map<Area, Map<Area, StandardGraphEdge<Area>>> connectivity;

	public AreaGraph() {
		adjacency=new HashMap<Area, List<StandardGraphEdge<Area>>>();
		this.vSet = new HashSet<Area>();
		connectivity = new HashMap<Area, Map<Area, StandardGraphEdge<Area>>>();
	}

	@Override
	public void addVertex(Area v) {
		// Adding a vertex again does nothing, so its existing edges survive.
		if (!vSet.contains(v)) {
			vSet.add(v);
			adjacency.put(v, new ArrayList<StandardGraphEdge<Area>>());
			connectivity.put(v, new HashMap<Area, StandardGraphEdge<Area>>());
		}
	}

	@Override
	public boolean containsEdge(Area source, Area target) {
		if (vSet.contains(source) && vSet.contains(target)) {
			// Only the source's map is checked, so an edge from B to A does not count as an edge
			// from A to B.
			return connectivity.get(source).containsKey(target);
		} else {
			throw new IllegalArgumentException("Vertex not found");
		}
	}

	@Override
	public boolean containsVertex(Area v) {
		return vSet.contains(v);
	}

	@Override
	public Collection<StandardGraphEdge<Area>> edgesOf(Area v) {
		if (!vSet.contains(v)) {
			throw new IllegalArgumentException("Vertex not found");
		}
		return this.adjacency.get(v);	
	}

	@Override
	public StandardGraphEdge<Area> getEdge(Area source, Area target) {
		if (vSet.contains(source) && vSet.contains(target)) {
			return connectivity.get(source).get(target);
		} else {
			throw new IllegalArgumentException("Vertex not found");
		}
	}

	@Override
	public Set<Area> getNeighbours(Area v) {
		if (!vSet.contains(v)) {
			throw new IllegalArgumentException("Vertex not found");
		}
		// This is the key set of the connectivity map, so it reflects later setEdge and removeEdge
		// calls.
		return connectivity.get(v).keySet();
	}

	@Override
	public Set<Area> getVertexSet() {
		return vSet;
	}

	@Override
	public void removeEdge(Area source, Area target) {
		if (vSet.contains(source) && vSet.contains(target)) {
			connectivity.get(source).remove(target);
			Iterator<StandardGraphEdge<Area>> iter = adjacency.get(source).iterator();
			// Stopping at the first match is enough because setEdge keeps at most one edge per
			// target in the list; a missing edge leaves both structures unchanged.
			while(iter.hasNext())
			{
				if(iter.next().getTarget().equals(target))
				{
					iter.remove();
					break;
				}
			}
		} else {
			throw new IllegalArgumentException("Vertex not found");
		}
	}

	@Override
	public void setEdge(Area source, Area target, StandardGraphEdge<Area> edge) {
		if (vSet.contains(source) && vSet.contains(target)) {
			if (edge == null) {
				throw new IllegalArgumentException("Null edge");
			}
			// The edge's own endpoints must match the arguments, so that lookups through either
			// structure agree.
			if (!edge.getSource().equals(source)
					|| !edge.getTarget().equals(target)) {
				throw new IllegalArgumentException(
						"Source/Target not corresponded");
			}
			// put returns the replaced edge, which is taken out of the list before the new one is
			// appended; with edges to A then B, setting A again gives the order B, A.
			StandardGraphEdge<Area> old = connectivity.get(source).put(target, edge);
			if (old != null) {
				adjacency.get(source).remove(old);
			}
			adjacency.get(source).add(edge);
		} else {
			throw new IllegalArgumentException("Vertex not found");
		}

	}

}
