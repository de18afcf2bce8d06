/*
 * Holds the result of a single-source shortest-path search from source, answering each target's
 * distance and predecessor.
 */
package ant.map.search;

public abstract class AbstractSSSPTree<V> {

    protected V source;

    public AbstractSSSPTree(V source) {
        this.source = source;
    }

    public V getSource() {
        return source;
    }

    public abstract double getDistance(V target);

    public abstract V getSPFather(V target);
}
