package ant.map.search.astar;

import ant.utils.geo.Point;

import rescuecore2.standard.entities.Area;

/**
 * Contains methods used in AStar algorithm
 * 
 */
public abstract class AbstractAStarFunction
{

    /**
     * Heuristic function on GRAPH, should not be overestimate.
     * 
     * @param source
     * @param target
     * @return
     */
    public abstract double heuristic(AStarGraphNode source, AStarGraphNode target);

    /**
     * Heuristic function to target point. Cost from a node to an area should be
     * estimated by this function instead of {@link #heuristic(AStarGraphNode, AStarGraphNode)}.
     * Should not be overestimate.
     * 
     * @param source
     * @param end
     * @return
     */
    public final double heristric(AStarGraphNode source, Area end)
    {
        // This overload uses the area's own centre as the target point.
        Point p = new Point(end.getX(), end.getY());
        return heristric(source, end, p);
    }

    public abstract double heristric(AStarGraphNode source, Area end, Point point);

    /**
     * Is this node a useable node (will insert this node to search algorithm)
     * 
     * @param node
     * @param end
     * @return
     */
    public abstract boolean accept(AStarGraphNode node, Area end, Point point);

    /**
     * Is this node a target node
     * 
     * @param node
     * @param end
     * @return
     */
    public abstract boolean finish(AStarGraphNode node, Area end, Point point);

    /**
     * Cost to reach the destination from the node.
     * 
     * @param node
     * @param end
     * @return
     */
    public abstract double costEnd(AStarGraphNode node, Area end, Point point);

    /**
     * Cost to reach the node from the start point.
     * 
     * @param source
     * @param end
     * @return
     */
    public final double costStart(AStarGraphNode source, Area end)
    {
        // This overload uses the area's own centre as the start point.
        Point p = new Point(end.getX(), end.getY());
        return this.costStart(source, end, p);
    }

    public abstract double costStart(AStarGraphNode source, Area end, Point point);

    public abstract double initialCost(AStarGraphNode source, AStarGraphNode target);

    /**
     * The default visibility is 1 for every pair. Subclasses may override it.
     */
    public double initialVisibility(AStarGraphNode source, AStarGraphNode target)
    {
        return 1;
    }
}
