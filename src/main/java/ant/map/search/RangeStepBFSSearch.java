/*
 * Finds paths on an AreaGraph by breadth-first search limited to rangestep hops from the source.
 * ancestors records, for each area reached, its parent and hop count, keyed by EntityID. spSearch
 * stops when the goal is dequeued and rebuilds the path from parent links. ssspSearch expands
 * every area within the hop limit and wraps a copy of ancestors in a tree. The tree's getDistance
 * gives 0 for every target. When a JigsawMarkerComponent is supplied, spSearch queues neighbours
 * marked Entrance after the other neighbours of the same area. Areas queued earlier are expanded
 * first and become parents of shared neighbours. Routes count hops only; no distance is set on
 * them.
 */
package ant.map.search;

import ant.map.jigsaw.JigsawMarkerComponent;
import ant.map.objects.AreaGraph;
import ant.map.objects.Route;
import ant.map.objects.StandardGraphEdge;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class RangeStepBFSSearch extends AbstractShortestPathAlgorithm<Area, StandardGraphEdge<Area>> {

    private static class RangeStepBFSSSSPTree extends AbstractSSSPTree<Area> {
        /**
         * Parent and hop data copied from the search, keyed by area id.
         */
        private HashMap<EntityID, VertexInfo> ancestors;
        private StandardWorldModel world;

        public RangeStepBFSSSSPTree(Area source, HashMap<EntityID, VertexInfo> ancestors, StandardWorldModel world) {
            super(source);
            this.ancestors = ancestors;
            this.world = world;
        }

        @Override
        public double getDistance(Area target) {
            // Always 0: this search tracks hop counts, not weighted distances.
            return 0;
        }

        @Override
        public Area getSPFather(Area target) {
            // Areas the search did not reach within rangestep hops give null.
            if (ancestors.containsKey(target.getID())) {
                return (Area) world.getEntity(ancestors.get(target.getID()).pre);
            } else {
                return null;
            }
        }
    }

    /**
     * Maximum number of hops from the source an area may be expanded to.
     */
    private int rangestep;
    private StandardWorldModel world;

    private LinkedList<EntityID> open;
    /**
     * Each area enters this map once, when first queued, so it keeps the parent from the first
     * time it was reached.
     */
    private HashMap<EntityID, VertexInfo> ancestors;

    private JigsawMarkerComponent jmc;

    public RangeStepBFSSearch(JigsawMarkerComponent jmc, AreaGraph graph, StandardWorldModel world, int rangestep) {
        super(graph);
        this.world = world;
        this.rangestep = rangestep;
        open = new LinkedList<>();
        ancestors = new HashMap<>();
        this.jmc = jmc;
    }

    @Override
    public Route<Area> spSearch(Area source, Area target) {
        // Both structures are shared between calls and must be empty before a new search.
        open.clear();
        ancestors.clear();
        List<Area> tmp = breadthFirstSearch(source.getID(), target.getID());
        if (tmp == null) {
            return null;
        }
        Route<Area> sp = new Route<>();
        sp.setFrom(source);
        sp.setTo(target);
        sp.setRoute(tmp);

        return sp;
    }

    @Override
    public AbstractSSSPTree<Area> ssspSearch(Area source) {
        open.clear();
        ancestors.clear();
        sssp(source.getID());
        return new RangeStepBFSSSSPTree(source, new HashMap<>(ancestors), world);
    }

    private List<Area> breadthFirstSearch(EntityID start, EntityID goal) {
        open.add(start);

        EntityID next = null;
        boolean found = false;
        // The start has step 0 and a null parent.
        ancestors.put(start, new VertexInfo(start));

        do {
            next = open.remove(0);
            Area nextArea = (Area) world.getEntity(next);
            VertexInfo item = ancestors.get(next);

            // The goal is tested when dequeued, not when queued. If start equals goal, the search
            // stops on its first step.
            if (goal.equals(next)) {
                found = true;
                break;
            } else {
                // Areas at step rangestep are still tested against the goal but not expanded. With
                // rangestep 2, nothing beyond two hops is ever queued.
                if (item.step < rangestep) {
                    Collection<Area> neighbours = graph.getNeighbours(nextArea);
                    if (!neighbours.isEmpty()) {

                        if (jmc == null) { // in case of jigsaw marker component disabled
                            for (Area neighbour : neighbours) {
                                if (!ancestors.containsKey(neighbour.getID())) {
                                    open.add(neighbour.getID());
                                    ancestors.put(neighbour.getID(), new VertexInfo(neighbour.getID(), next, item.step + 1));
                                }
                            }

                        } else {

                        /* "Entrance" type logic :
                         * - Add neighbour without "Entrance" road mark first.
                         * - Add neighbour with "Entrance" road mark last.
                         */
                            for (Area neighbour : neighbours) {
                                if (jmc.getMark(neighbour.getID()) != JigsawMarkerComponent.RoadMark.Entrance
                                        && !ancestors.containsKey(neighbour.getID())) {
                                    open.add(neighbour.getID());
                                    ancestors.put(neighbour.getID(), new VertexInfo(neighbour.getID(), next, item.step + 1));
                                }
                            }

                            for (Area neighbour : neighbours) {
                                if (jmc.getMark(neighbour.getID()) == JigsawMarkerComponent.RoadMark.Entrance
                                        && !ancestors.containsKey(neighbour.getID())) {
                                    open.add(neighbour.getID());
                                    ancestors.put(neighbour.getID(), new VertexInfo(neighbour.getID(), next, item.step + 1));
                                }
                            }
                        }
                    }
                }
            }

        } while (!found && !open.isEmpty());

        // Null when the goal is not connected to the start, or lies more than rangestep hops away.
        if (!found) {
            return null;
        }

        // Children of start hold the same start reference as their pre, so the loop stops before
        // adding start. For a goal other than start, the list begins with the first area after
        // start; when goal equals start it holds only start.
        EntityID current = next;
        List<Area> path = new LinkedList<>();
        do {
            Area tmp = (Area) world.getEntity(current);
            path.add(0, tmp);
            current = ancestors.get(current).pre;
        } while (current != null && current != start);

        return path;
    }

    /**
     * Same hop-limited expansion with no goal test and no Entrance ordering. found is never set,
     * so the loop runs until open is empty.
     */
    private void sssp(EntityID start) {
        open.add(start);

        EntityID next = null;
        boolean found = false;
        ancestors.put(start, new VertexInfo(start));
        do {
            next = open.remove(0);
            Area nextArea = (Area) world.getEntity(next);
            VertexInfo item = ancestors.get(next);
            if (item.step < rangestep) {
                Collection<Area> neighbours = graph.getNeighbours(nextArea);
                if (!neighbours.isEmpty()) {
                    for (Area neighbour : neighbours) {
                        if (!ancestors.containsKey(neighbour.getID())) {
                            open.add(neighbour.getID());
                            ancestors.put(neighbour.getID(), new VertexInfo(neighbour.getID(), next, item.step + 1));
                        }
                    }
                }
            }

        } while (!found && !open.isEmpty());
    }

    private class VertexInfo {
        EntityID v;
        EntityID pre;
        /**
         * Number of hops from the start along the recorded parents.
         */
        int step;

        public VertexInfo(EntityID v) {
            this.v = v;
            pre = null;
            step = 0;
        }

        public VertexInfo(EntityID v, EntityID pre, int step) {
            this.v = v;
            this.pre = pre;
            this.step = step;
        }
    }
}
