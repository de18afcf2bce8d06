/*
 * Directed graph whose vertices are addressed by an integer label in the range 0 to size minus 1.
 * Each label's outgoing edges are kept in a list held in forward. A null slot means no vertex has
 * that label yet. Edge calls must come after addVertex for the source, since they read the slot's
 * list without a null check and would throw NullPointerException. vMap gives lookup from label to
 * vertex. Edge lookups scan the source's list linearly and match targets by label, not by equals.
 * Neighbour queries and edge removal throw UnsupportedOperationException.
 */
package ant.map.objects;

import ant.utils.LabeledObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LabeledGraph<V extends LabeledObject, E extends IGraphEdge<V>>
		implements IGraph<V, E> {
	private int size;
	private ArrayList<EdgeList> forward;
	private Set<V> vSet;
	private HashMap<Integer, V> vMap;

	class EdgeList {
		ArrayList<E> list;

		public EdgeList() {
			list = new ArrayList<E>();
		}

		public void addEdge(E edge) {
			list.add(edge);
		}
	}

	public LabeledGraph(int size) {
		this.size = size;
		// The capacity alone does not make indices usable, so the list is filled with nulls until
		// its size equals size; after that, get and set work for every valid label.
		forward = new ArrayList<EdgeList>(size);
		for (int i = 0; i < size; i++) {
			forward.add(i, null);
		}
		vSet = new HashSet<V>();
		vMap = new HashMap<Integer, V>();
	}

	public int getVertexSize() {
		return vSet.size();
	}

	public V getVertex(int label) {
		return vMap.get(label);
	}

	@Override
	public void addVertex(V v) {
		if (v.getLabel() >= size || v.getLabel() < 0) {
			throw new IllegalArgumentException();
		}
		// Only the first vertex with a given label is kept; a later vertex with the same label is
		// not added to vSet or vMap.
		if (forward.get(v.getLabel()) == null) {
			forward.set(v.getLabel(), new EdgeList());
			vSet.add(v);
			vMap.put(v.getLabel(), v);
		}
	}

	@Override
	public boolean containsEdge(V source, V target) {
		if (source.getLabel() >= size || source.getLabel() < 0) {
			throw new IllegalArgumentException();
		}
		ArrayList<E> tmp = forward.get(source.getLabel()).list;
		for (E item : tmp) {
			// Targets are matched by label, so the target need not be registered as a vertex.
			if (item.getTarget().getLabel() == target.getLabel()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsVertex(V v) {
		if (v.getLabel() >= size || v.getLabel() < 0) {
			throw new IllegalArgumentException();
		}
		if (forward.get(v.getLabel()) != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Collection<E> edgesOf(V v) {
		if (v.getLabel() >= size || v.getLabel() < 0) {
			throw new IllegalArgumentException();
		}
		return forward.get(v.getLabel()).list;
	}

	@Override
	public E getEdge(V source, V target) {
		if (source.getLabel() >= size || source.getLabel() < 0) {
			throw new IllegalArgumentException();
		}
		ArrayList<E> tmp = forward.get(source.getLabel()).list;
		for (E item : tmp) {
			if (item.getTarget().getLabel() == target.getLabel()) {
				return item;
			}
		}
		return null;
	}

	@Override
	public Set<V> getNeighbours(V v) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<V> getVertexSet() {
		return vSet;
	}

	@Override
	public void removeEdge(V source, V target) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEdge(V source, V target, E edge) {
		if (source.getLabel() >= size || source.getLabel() < 0) {
			throw new IllegalArgumentException();
		}

		// The target is checked only for range, not for having been added as a vertex.
		if (target.getLabel() >= size || target.getLabel() < 0) {
			throw new IllegalArgumentException();
		}

		// The edge must carry the same endpoint labels as the arguments, so that label-based
		// lookups find it.
		if (source.getLabel() != edge.getSource().getLabel()
				|| target.getLabel() != edge.getTarget().getLabel()) {
			throw new IllegalArgumentException();
		}

		ArrayList<E> tmp = forward.get(source.getLabel()).list;
		boolean replaced = false;
		// The loop does not break and replaces every entry with the target's label; because this
		// method is the only way to add edges, there is at most one.
		for (int i = 0; i < tmp.size(); i++) {
			if (tmp.get(i).getTarget().getLabel() == target.getLabel()) {
				tmp.set(i, edge);
				replaced = true;
			}
		}
		if (!replaced) {
			tmp.add(edge);
		}

	}

}
