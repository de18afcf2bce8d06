/*
 * Finds shortest paths with SPFA, a queue-based Bellman-Ford, using the Small Label First rule, on
 * a LabeledGraph. Each vertex's label is its index into arr, so labels must lie in 0..size-1, with
 * size read once at construction. Every search first rebuilds arr through initial and then relaxes
 * edges from the source in searchInternal. spSearch then walks pre links back from the target in
 * makePath, and ssspSearch wraps arr in a SimpleSSSPTree. Because initial makes a new list each
 * time, a tree already returned keeps its own results after later searches.
 */
package ant.map.search;

import ant.map.objects.IGraphEdge;
import ant.map.objects.LabeledArea;
import ant.map.objects.LabeledGraph;
import ant.map.objects.Route;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LabeledSPFASearch<V extends LabeledArea, E extends IGraphEdge<V>> extends
        AbstractShortestPathAlgorithm<V, E> {

    private class SimpleSSSPTree extends AbstractSSSPTree<V> {

        private ArrayList<VertexInfo> arr;

        public SimpleSSSPTree(V source, ArrayList<VertexInfo> arr) {
            super(source);
            this.arr = arr;
        }

        @Override
        public double getDistance(V target) {
            // Gives positive infinity for a target the search never reached, since that is
            // VertexInfo's starting distance.
            return arr.get(target.getLabel()).sp;
        }

        @Override
        public V getSPFather(V target) {
            int tmp = arr.get(target.getLabel()).pre;
            // A pre of -1 marks the source, or a vertex that was never reached; both give null.
            if (tmp == -1) {
                return null;
            } else {
                return arr.get(tmp).v;
            }
        }

    }

    private static final Log log = LogFactory.getLog(LabeledSPFASearch.class);

    @SuppressWarnings("unused")
    private static final double INFINITY = Double.POSITIVE_INFINITY;

    private int size;

    private LabeledGraph<V, E> g;

    private ArrayList<VertexInfo> arr;

    private LinkedList<Integer> queue;

    public LabeledSPFASearch(LabeledGraph<V, E> graph) {
        super(graph);
        g = graph;
        size = g.getVertexSize();
        queue = new LinkedList<Integer>();
    }

    private void initial() {
        arr = new ArrayList<VertexInfo>();
        for (int i = 0; i < size; i++) {
            arr.add(new VertexInfo(g.getVertex(i)));
        }
        queue.clear();
    }

    private void searchInternal(int source) {
        arr.get(source).inQueue = true;
        arr.get(source).sp = 0;
        queue.add(source);

        while (!queue.isEmpty()) {
            VertexInfo s = arr.get(queue.pollFirst());
            // Clearing the flag before relaxing lets this vertex be queued again if a later
            // relaxation lowers its distance.
            s.inQueue = false;
            for (E e : g.edgesOf(s.v)) {
                VertexInfo t = arr.get(e.getTarget().getLabel());
                // Relaxation: with s.sp = 5, edge weight 3 and t.sp = 10, t gets 8 and records s
                // as its predecessor.
                if ((s.sp + e.getWeight()) < t.sp) {
                    t.sp = s.sp + e.getWeight();
                    t.pre = s.label;

                    // SLF: a vertex closer than the queue head goes to the front
                    if (!t.inQueue) {
                        t.inQueue = true;
                        if (!queue.isEmpty()
                                && t.sp < arr.get(queue.getFirst().intValue()).sp) {
                            queue.addFirst(t.label);
                        } else {
                            queue.addLast(t.label);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Route<V> spSearch(V source, V target) {
        initial();
        searchInternal(source.getLabel());
        return makePath(source, target);

    }

    @Override
    public AbstractSSSPTree<V> ssspSearch(V source) {
        initial();
        searchInternal(source.getLabel());
        return new SimpleSSSPTree(source, arr);
    }

    @SuppressWarnings("unchecked")
    private Route<V> makePath(V source, V target) {
        Route<V> sp = new Route<V>();
        sp.setFrom(source);
        sp.setTo(target);

        sp.setDistance(arr.get(target.getLabel()).sp);

        // An unreachable target keeps an infinite distance, and null is returned instead of a
        // route.
        if (Double.isInfinite(sp.getDistance())) {
            return null;
        }
        LinkedList<V> route = new LinkedList<V>();

        V current = target;
        do {
            route.addFirst(current);
            if (current.equals(source) || current == null) {
                break;
            }
            // Steps to the predecessor by label. When source equals target, the loop adds that one
            // vertex and stops, giving distance 0.
            current = arr.get(arr.get(current.getLabel()).pre).v;
        } while (true);

        sp.setRoute(route);

        return sp;
    }

    private class VertexInfo {

        V v;
        /**
         * Copied from the vertex so queue entries and pre links can use it as an index into arr.
         */
        int label = -1;

        boolean inQueue = false;

        double sp = Double.POSITIVE_INFINITY;
        int pre = -1;

        public VertexInfo(V v) {
            this.v = v;
            label = v.getLabel();
        }
    }

}
