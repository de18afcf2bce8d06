/*
 * Base for shortest-path searches over an IGraph. spSearch gives one route between two vertices;
 * ssspSearch gives a tree of results from one source.
 */
package ant.map.search;

import ant.map.objects.IGraph;
import ant.map.objects.IGraphEdge;
import ant.map.objects.Route;

public abstract class AbstractShortestPathAlgorithm<V, E extends IGraphEdge<V>> {

    protected IGraph<V, E> graph = null;

    public AbstractShortestPathAlgorithm(IGraph<V, E> graph) {
        this.graph = graph;
    }

    public abstract Route<V> spSearch(V source, V target);

    public abstract AbstractSSSPTree<V> ssspSearch(V source);
}
