/*
 * Runs SPFA shortest-path searches on an AreaGraph, limited to the areas that
 * world.getObjectsInRange reports within range of the source. initial rebuilds the permitted set
 * and puts fresh VertexInfo entries for those areas only. search then relaxes only edges whose
 * target is permitted, using a plain FIFO queue. spSearch returns null at once for a target
 * outside the range; otherwise it rebuilds the route from pre links. ssspSearch wraps a copy of
 * mmap together with that search's permitted set. Targets outside that set report an infinite
 * distance and no predecessor.
 */
package ant.map.search;

import ant.map.objects.AreaGraph;
import ant.map.objects.Route;
import ant.map.objects.StandardGraphEdge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;

public class RangeSPFASearch extends AbstractShortestPathAlgorithm<Area, StandardGraphEdge<Area>> {

    private static class SimpleSSSPTree extends AbstractSSSPTree<Area> {
        private static final Log log = LogFactory.getLog(SimpleSSSPTree.class);

        /**
         * A copy of the search's map. initial puts new VertexInfo objects instead of resetting old
         * ones, so later searches do not change the values seen here.
         */
        private Map<Area, VertexInfo> mmap;
        private Set<Area> permit;

        public SimpleSSSPTree(Area source, Map<Area, VertexInfo> mmap, Set<Area> permit) {
            super(source);
            this.mmap = mmap;
            this.permit = permit;
        }

        @Override
        public double getDistance(Area target) {
            if (permit.contains(target)) {
                return mmap.get(target).sp;
            } else {
                return Double.POSITIVE_INFINITY;
            }
        }

        @Override
        public Area getSPFather(Area target) {
            if (permit.contains(target)) {
                return mmap.get(target).pre;
            } else {
                return null;
            }
        }
    }

    private static final Log log = LogFactory.getLog(RangeSPFASearch.class);

    /**
     * Vertices of the graph. Each one gets a VertexInfo in mmap, so search can look up any edge
     * target.
     */
    private Set<Area> vSet;
    private Map<Area, VertexInfo> mmap;
    private Set<Area> inQueue;

    private LinkedList<Area> queue;

    private StandardWorldModel world;

    private int range;

    private Set<Area> permit;

    public RangeSPFASearch(AreaGraph graph, StandardWorldModel world, int range) {
        super(graph);
        this.world = world;
        this.range = range;

        vSet = graph.getVertexSet();
        mmap = new HashMap<>(vSet.size());
        for (Area a : vSet) {
            mmap.put(a, new VertexInfo(a));
        }

        inQueue = new HashSet<>();
        queue = new LinkedList<>();

        permit = new HashSet<>();
    }

    private void initial(Area source) {
        inQueue.clear();
        queue.clear();
        // A new set rather than clear(), because a tree already returned keeps a reference to the
        // old one.
        permit = new HashSet<>();

        long start = System.currentTimeMillis();

        for (StandardEntity se : world.getObjectsInRange(source, range)) {
            if (se instanceof Area) {
                permit.add((Area) se);
            }
        }

        long end = System.currentTimeMillis();

        // Only permitted areas are reset to infinity. Entries for other areas keep old values, but
        // edges into them are skipped and the tree hides them.
        for (Area a : permit) {
            mmap.put(a, new VertexInfo(a));
        }
    }

    private void search(Area source) {
        mmap.get(source).sp = 0;
        queue.add(source);
        inQueue.add(source);
        while (!queue.isEmpty()) {
            Area v = queue.pollFirst();
            VertexInfo s = mmap.get(v);
            inQueue.remove(v);

            for (StandardGraphEdge<Area> edge : graph.edgesOf(v)) {
                VertexInfo tmp = mmap.get(edge.getTarget());
                // The permit check keeps the search inside the range: an area outside it is never
                // given a distance or queued.
                if (permit.contains(tmp.vertex) && (s.sp + edge.getWeight()) < tmp.sp) {
                    tmp.sp = s.sp + edge.getWeight();
                    tmp.pre = v;
                    // inQueue stops an area from being queued twice; a lower distance found while
                    // it waits is used when it is dequeued.
                    if (!inQueue.contains(tmp.vertex)) {
                        inQueue.add(tmp.vertex);
                        queue.addLast(tmp.vertex);
                    }
                }
            }
        }
    }

    private Route<Area> makePath(Area source, Area target) {
        Route<Area> sp = new Route<>();
        sp.setFrom(source);
        sp.setTo(target);
        sp.setDistance(mmap.get(target).sp);

        if (Double.isInfinite(sp.getDistance())) {
            return null;
        }
        LinkedList<Area> route = new LinkedList<>();

        Area current = target;
        do {
            route.addFirst(current);
            // Ends at the source. A finite distance means the pre chain set during this search
            // leads back to it.
            if (current.equals(source)) {
                break;
            }
            current = mmap.get(current).pre;
        } while (true);

        sp.setRoute(route);

        return sp;
    }

    @Override
    public Route<Area> spSearch(Area source, Area target) {
        initial(source);
        // Returns null for an out-of-range target without running the search.
        if (!permit.contains(target)) {
            return null;
        }
        search(source);
        return makePath(source, target);
    }

    @Override
    public AbstractSSSPTree<Area> ssspSearch(Area source) {
        initial(source);
        search(source);
        // Passes a copy of mmap so the tree keeps this search's entries after the next initial
        // replaces them.
        return new SimpleSSSPTree(source, new HashMap<>(mmap), permit);
    }

    private class VertexInfo {
        Area vertex;
        Area pre = null;
        double sp = Double.POSITIVE_INFINITY;

        public VertexInfo(Area v) {
            vertex = v;
        }
    }

}
