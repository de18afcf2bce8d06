/*
 * Adapts A* graph search to the route component interface. initialInternal builds the graph and
 * the search engine from the subclass's cost function, and preupdate clears the engine's
 * failed-search cache. search resolves entity IDs to areas, runs the engine from a start point to
 * the target's centre, and returns a failure result when no route is found. Otherwise
 * transToMoveRoute turns the node path into a sequence of area IDs: buildings and single sides map
 * to their own entity, and side pairs map to the road they share with the neighbouring node.
 */
package ant.map.search.astar;

import ant.map.component.AbstractRouteComponent;
import ant.map.component.IGraphComponent;
import ant.map.objects.IGraph;
import ant.map.objects.RoadSide;
import ant.map.objects.Route;
import ant.map.objects.RouteResult;
import ant.map.objects.RouteResult.RouteResultFactory;
import ant.map.search.astar.AStarGraphNode.InnerType;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

/**
 * The basic class of a-star search
 *
 */
public abstract class AbstractAStarRouteComponent extends AbstractRouteComponent implements
        IGraphComponent<AStarGraphNode, AStarGraphEdge>
{

    private static final Log log = LogFactory.getLog(AbstractAStarRouteComponent.class);

    private static final boolean SHOW_ASTAR_TIME = false;

    protected AStarGraph graph;

    private AStarAdvancedSearch advalg;

    @Override
    public IGraph<AStarGraphNode, AStarGraphEdge> getGraph()
    {
        return this.graph;
    }

    @Override
    public void initialInternal()
    {
        // The graph and the advanced search both come from this builder and from getAStarFunction,
        // so initialInternal must run before any search.
        AStarGraphBuilder builder = new AStarGraphBuilder(this.context, this.getAStarFunction());
        graph = builder.getGraph();
        advalg = new AStarAdvancedSearch(this.context, builder.getGraph(), this.getAStarFunction());
    }

    @Override
    public final RouteResult search(EntityID from, EntityID to)
    {
        Area source = (Area) world.getEntity(from);
        Area target = (Area) world.getEntity(to);
        // When no start coordinates are given, the source area's centre is used as the start
        // point.
        return this.search(source, source.getX(), source.getY(), target);
    }

    @Override
    public final RouteResult search(EntityID from, int fromx, int fromy, EntityID to)
    {
        Area source = (Area) world.getEntity(from);
        Area target = (Area) world.getEntity(to);
        return this.search(source, fromx, fromy, target);
    }

    @Override
    protected void preupdate()
    {
        super.preupdate();
        // Clears the engine's failed-search cache at each update, so that routes which failed
        // earlier get searched again.
        advalg.resetFailedCache();
    }

    private final RouteResult search(Area source, int fromx, int fromy, Area target)
    {
        advalg.setOrigin(source, new Point(fromx, fromy));
        // The destination point is always the target area's centre.
        advalg.setDestination(target, new Point(target.getX(), target.getY()));
        long _time_st = System.currentTimeMillis();
        Route<AStarGraphNode> route = advalg.search();
        long _time_ed = System.currentTimeMillis();
        long _dTime = _time_ed - _time_st;
        if (route == null)
        {
            // A null route becomes a result created with false, which marks it as failed.
            return new RouteResultFactory(false).newInstance();
        }
        else
        {
            RouteResult ret = this.transToMoveRoute(route, source, target);
            return ret;
        }
    }

    /**
     * Returns the ID of a road that both nodes touch, or null. Null is returned whenever either
     * node is a building or the two nodes share no road.
     */
    public static EntityID getSameRoad(AStarGraphNode first, AStarGraphNode second)
    {
        if (first.getType() != InnerType.Building && second.getType() != InnerType.Building)
        {
            if (first.getType() == InnerType.SidePair)
            {
                if (second.getType() == InnerType.Side)
                {
                    Road r = second.getSingleSide().getRoad();
                    RoadSide rs = first.getInnerSide(r);
                    if (rs == null)
                        return null;
                    return rs.getRoad().getID();
                }
                else
                {
                    // When both nodes are pairs, the first match wins, tried in the order
                    // cur-left/pre-left, cur-left/pre-right, cur-right/pre-left,
                    // cur-right/pre-right.
                    EntityID preleft = first.getSidePair().getLeft().getRoad().getID();
                    EntityID preright = first.getSidePair().getRight().getRoad().getID();
                    EntityID curleft = second.getSidePair().getLeft().getRoad().getID();
                    EntityID curright = second.getSidePair().getRight().getRoad().getID();
                    if (curleft.equals(preleft))
                        return curleft;
                    if (curleft.equals(preright))
                        return curleft;
                    if (curright.equals(preleft))
                        return curright;
                    if (curright.equals(preright))
                        return curright;
                    return null;
                }
            }
            else
            {
                // Here first is a single Side. Its road is looked up in second, which may be
                // either a Side or a SidePair.
                Road r = first.getSingleSide().getRoad();
                RoadSide rs = second.getInnerSide(r);
                if (rs == null)
                    return null;
                return rs.getRoad().getID();
            }
        }
        return null;
    }

    private RouteResult transToMoveRoute(Route<AStarGraphNode> raw, Area source, Area target)
    {
        // The ID list always begins with the source area, so a leading pair can be checked against
        // it.
        LinkedList<EntityID> tmp = new LinkedList<EntityID>();
        tmp.add(source.getID());
        AStarGraphNode pre = null;
        for (AStarGraphNode node : raw.getRoute())
        {
            if (node.getType() == InnerType.Building)
            {
                tmp.add(node.getBuilding().getID());
            }
            else if (node.getType() == InnerType.Side)
            {
                tmp.add(node.getSingleSide().getRoad().getID());

            }
            else if (node.getType() == InnerType.SidePair)
            {
                if (pre != null)
                {
                    // A side pair directly after a building node is treated as an invalid path.
                    if (pre.getType() == InnerType.Building)
                        throw new IllegalStateException();
                    if (pre.getType() == InnerType.Side)
                    {
                        boolean a = node.getSidePair().getLeft().getRoad().getID()
                                .equals(pre.getSingleSide().getRoad().getID());
                        boolean b = node.getSidePair().getRight().getRoad().getID()
                                .equals(pre.getSingleSide().getRoad().getID());
                        if (!a && !b)
                            throw new IllegalStateException();
                        // A pair entered from a single side adds that side's road, after checking
                        // that one of the pair's sides lies on the same road.
                        tmp.add(pre.getSingleSide().getRoad().getID());
                    }
                    else if (pre.getType() == InnerType.SidePair)
                    {
                        EntityID preleft = pre.getSidePair().getLeft().getRoad().getID();
                        EntityID preright = pre.getSidePair().getRight().getRoad().getID();
                        EntityID curleft = node.getSidePair().getLeft().getRoad().getID();
                        EntityID curright = node.getSidePair().getRight().getRoad().getID();
                        if (curleft.equals(preleft))
                            tmp.add(curleft);
                        else if (curleft.equals(preright))
                            tmp.add(curleft);
                        else if (curright.equals(preleft))
                            tmp.add(curright);
                        else if (curright.equals(preright))
                            tmp.add(curright);
                        else
                            throw new IllegalStateException();
                    }
                }
                else
                {
                    // When the path begins with a pair, one of its sides must lie on the source
                    // area, which is then repeated and collapsed later.
                    boolean a = node.getSidePair().getLeft().getRoad().getID().equals(tmp.getLast());
                    boolean b = node.getSidePair().getRight().getRoad().getID().equals(tmp.getLast());
                    if (!a && !b)
                        throw new IllegalStateException();
                    tmp.add(tmp.getLast());
                }
            }
            pre = node;
        }
        // If the path ends on a pair, the target must be one of the pair's roads, and it is
        // appended as the final step.
        if (pre.getType() == InnerType.SidePair)
        {
            boolean a = pre.getSidePair().getLeft().getRoad().getID().equals(target.getID());
            boolean b = pre.getSidePair().getRight().getRoad().getID().equals(target.getID());
            if (!a && !b)
            {
                throw new IllegalStateException();
            }
            tmp.add(target.getID());
        }
        ArrayList<EntityID> inner = new ArrayList<EntityID>();
        // Collapses consecutive duplicates. For example, with source R1 and a path of pair(R1,R2),
        // pair(R2,R3), side on R3, the list is [R1,R1,R2,R3], which becomes [R1,R2,R3].
        while (!tmp.isEmpty())
        {
            EntityID id = tmp.pollFirst();
            if (inner.isEmpty())
                inner.add(id);
            else if (!inner.get(inner.size() - 1).equals(id))
                inner.add(id);
        }
        RouteResultFactory factory = new RouteResultFactory(true);
        factory.setDistance(raw.getDistance());
        factory.setRawRoute(inner);
        factory.setFrom(source.getID());
        factory.setTo(target.getID());
        // Only the target's centre is offered as a destination point, which matches the point the
        // search aimed for.
        factory.addSuitableDestPoint(target.getX(), target.getY());
        return factory.newInstance();
    }

    public abstract AbstractAStarFunction getAStarFunction();
}
