/*
 * Graph contract over vertices V and edges E, implemented by AreaGraph and LabeledGraph.
 */
package ant.map.objects;

import java.util.Collection;
import java.util.Set;

public interface IGraph<V, E extends IGraphEdge<V>> {
	E getEdge(V source, V target);

	void setEdge(V source, V target, E edge);

	void addVertex(V v);

	boolean containsEdge(V source, V target);

	boolean containsVertex(V v);

	Set<V> getVertexSet();

	void removeEdge(V source, V target);

	Set<V> getNeighbours(V v);

	Collection<E> edgesOf(V v);
}
