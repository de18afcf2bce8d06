/*
 * A graph edge whose endpoints can be read and whose weight can be read and changed.
 */
package ant.map.objects;

public interface IGraphEdge<V> {
	V getSource();
	V getTarget();
	double getWeight();
	void setWeight(double weight);
}
