/*
 * Component that exposes an IGraph over vertex type V and edge type E, where each E is an
 * IGraphEdge over V.
 */
package ant.map.component;

import ant.AntComponent;
import ant.map.objects.IGraph;
import ant.map.objects.IGraphEdge;
import ant.utils.IPositioning;

public interface IGraphComponent<V extends IPositioning,E extends IGraphEdge<V>> extends AntComponent{
	public IGraph<V,E> getGraph();

}
