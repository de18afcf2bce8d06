/*
 * Runs A* over an AStarGraph between an origin area/point and a destination area/point. Call
 * setOrigin and setDestination first, because search reads both. initialSearch resets the
 * SearchInfo on every graph vertex, seeds the heap with the origin area's nodes at their start
 * cost, and searchInternal then expands nodes in order of g + h until the function's finish test
 * accepts one. The result is rebuilt by following predecessor links back from that node. The
 * per-node state is overwritten on every call.
 */
package ant.map.search.astar;

import ant.AgentContext;
import ant.map.objects.Route;
import ant.utils.FastHeap;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;

public class AStarSearch
{
    private static final Log log = LogFactory.getLog(AStarSearch.class);

    private static final boolean BAN_TWIST = false; // Ban the path to

    // pre node when it's
    // not the same road

    private AStarGraph graph;

    private AbstractAStarFunction function;

    private Area originArea;

    private Point originPoint;

    private Area destArea;

    private Point destPoint;

    private AgentContext context;

    private FastHeap heap;

    private String debugMsg = null;

    public AStarSearch(AgentContext context, AStarGraph graph,
            AbstractAStarFunction function)
    {
        this.context = context;
        this.graph = graph;
        this.function = function;
        // Sized to the vertex count plus one, which makes room for every vertex at once.
        this.heap = new FastHeap(graph.getVertexSet().size() + 1);
    }

    public void setOrigin(Area originArea, Point originPoint)
    {
        this.originArea = originArea;
        this.originPoint = originPoint;
    }

    public void setDestination(Area destArea, Point destPoint)
    {
        this.destArea = destArea;
        this.destPoint = destPoint;
    }

    public Route<AStarGraphNode> search()
    {
        this.initialSearch();
        AStarGraphNode x = this.searchInternal();
        if (x == null)
            this.debugMsg = "NULL";
        else
            this.debugMsg = x.toString() + " " + x.searchInfo.toString();
        if (x != null)
        {
            Route<AStarGraphNode> route = new Route<AStarGraphNode>();
            // The total distance is the path cost up to the finishing node plus the function's
            // cost from that node to the destination point.
            route.setDistance(x.searchInfo.g + function.costEnd(x, destArea, destPoint));
            ArrayList<AStarGraphNode> list = new ArrayList<AStarGraphNode>();
            // Walks the predecessor links back from the goal until it reaches a start node, whose
            // pre is null.
            while (true)
            {
                list.add(x);
                if (x.searchInfo.pre == null)
                    break;
                x = x.searchInfo.pre;
            }
            List<AStarGraphNode> ret = new ArrayList<AStarGraphNode>();
            // The links give the path backwards; for example, C→B→A becomes [A, B, C], so that
            // from is A and to is C.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                ret.add(list.get(i));
            }
            route.setFrom(ret.get(0));
            route.setTo(ret.get(list.size() - 1));
            route.setRoute(ret);
            return route;
        }
        else
        {
            return null;
        }
    }

    private AStarGraphNode searchInternal()
    {
        while (!this.heap.isEmpty())
        {
            // Takes the open node with the smallest g + h and moves it to the closed set.
            AStarGraphNode x = ((AStarGraphNode.SearchInfo) this.heap.pop()).node;
            x.searchInfo.inOpen = false;
            x.searchInfo.inClose = true;
            // The goal test runs when a node is popped, not when it is pushed, so a node already
            // queued can still be improved before it is accepted.
            if (function.finish(x, destArea, destPoint))
            {
                return x;
            }
            for (AStarGraphEdge e : this.graph.edgesOf(x))
            {
                AStarGraphNode y = e.getTarget();
                double ng = x.searchInfo.g + e.getWeight();
                // Infinite-weight edges are never followed; this also covers any sum where one of
                // the terms is infinite.
                if (Double.isInfinite(ng))
                    continue;
                AStarGraphNode.SearchInfo yinfo = y.searchInfo;
                // A node that is neither open nor closed gets its first cost and predecessor and
                // is pushed onto the heap.
                if (!yinfo.inClose && !yinfo.inOpen)
                {
                    yinfo.g = ng;
                    yinfo.inOpen = true;
                    yinfo.pre = x;
                    this.heap.add(yinfo);
                    continue;
                }
                // An open node reached more cheaply has its g and predecessor lowered, and decadj
                // repositions it within the heap.
                if (yinfo.inOpen)
                {
                    if (yinfo.g > ng)
                    {
                        yinfo.g = ng;
                        yinfo.pre = x;
                        this.heap.decadj(yinfo);
                    }
                }
                // A closed node reached by a cheaper path is reopened
                else if (yinfo.inClose)
                {
                    // Closed nodes can be reopened, which keeps the result correct even when the
                    // heuristic is not consistent.
                    if (yinfo.g > ng)
                    {
                        yinfo.inClose = false;
                        yinfo.inOpen = true;
                        yinfo.g = ng;
                        yinfo.pre = x;
                        this.heap.add(yinfo);
                    }
                }
            }
        }
        return null;
    }

    private void initialSearch()
    {
        this.heap.clear();
        // update start node
        Map<AStarGraphNode, Double> origins = new HashMap<AStarGraphNode, Double>();
        // The start candidates are the graph nodes mapped to the origin area's ID.
        for (AStarGraphNode originNode : (List<AStarGraphNode>) (List) this.graph.getAreaNodeMap().get(originArea.getID()))
        {
            double c = this.function.costStart(originNode, originArea, originPoint);
            // Nodes with an infinite start cost are left out and are not seeded into the heap.
            if (!Double.isInfinite(c))
                origins.put(originNode, c);
        }
        for (AStarGraphNode vertex : this.graph.getVertexSet())
        {
            vertex.searchInfo.initial();
            // The heuristic is computed once per run for every vertex, toward the destination area
            // and point.
            vertex.searchInfo.h = this.function.heristric(vertex, destArea, destPoint);
            if (origins.containsKey(vertex))
            {
                vertex.searchInfo.g = origins.get(vertex);
                vertex.searchInfo.inOpen = true;
                this.heap.add(vertex.searchInfo);
            }
            else
            {
                // Vertices that are not origins start at infinite g; when such a node is first
                // discovered, the unseen branch overwrites this with the real cost.
                vertex.searchInfo.g = Double.POSITIVE_INFINITY;
            }
        }
    }

    public void printDebug()
    {
        System.out.println("Standard:" + this.debugMsg);
    }
}
