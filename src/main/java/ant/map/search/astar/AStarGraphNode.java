/*
 * Represents one vertex of the route-search graph, which wraps exactly one of a building, a single
 * road side or a pair of road sides, as recorded by its InnerType. The constructors copy the
 * wrapped object's coordinates once, so getX and getY are fixed for the node's lifetime. Each node
 * owns one SearchInfo holding its A* bookkeeping (costs, open/closed flags, predecessor). The
 * search resets and rewrites that SearchInfo on every run, so search state lives on the nodes
 * themselves. Identity (equals, hashCode, compareTo) depends on the wrapped object and the type,
 * not on the coordinates or the label.
 */
package ant.map.search.astar;

import ant.map.objects.RoadSide;
import ant.map.objects.RoadSidePair;
import ant.utils.FastHeapNode;
import ant.utils.IPositioning;
import ant.utils.LabeledObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * A node for route search, may be a building, a whole road or a side of a road
 */
public class AStarGraphNode implements LabeledObject, Comparable<AStarGraphNode>, IPositioning
{

    /**
     * The declaration order is significant: compareTo orders nodes by ordinal, so buildings sort
     * before side pairs, and side pairs before single sides.
     */
    static public enum InnerType
    {
        Building, SidePair, Side
    }

    private static final Log log = LogFactory.getLog(AStarGraphNode.class);

    private final InnerType type;

    // For buildings
    private final Building building;

    // For road side
    private final RoadSide side;

    // For (road side)pair
    private final RoadSidePair pair;

    /**
     * Copied from the wrapped object at construction and never recomputed afterwards.
     */
    private final int x;

    private final int y;

    private int label;

    /**
     * This field initializer runs before the constructor body, so the SearchInfo copies a label of
     * 0 here; it only gets the real label once setLable is called.
     */
    SearchInfo searchInfo = new SearchInfo(this);

    /**
     * Create a building node
     * 
     * @param world
     * @param building
     */
    public AStarGraphNode(StandardWorldModel world, Building building)
    {
        this.type = InnerType.Building;
        this.building = building;
        this.side = null;
        this.pair = null;
        this.x = building.getX();
        this.y = building.getY();
    }

    /**
     * Create a side node (the side must be the entrance of a building)
     * 
     * @param world
     * @param side
     */
    public AStarGraphNode(StandardWorldModel world, RoadSide side)
    {
        this.type = InnerType.Side;
        this.side = side;
        this.building = null;
        this.pair = null;
        this.x = side.getX();
        this.y = side.getY();
        // A side node is only allowed when the entity across the side's edge is a Building; a road
        // or any other neighbour is rejected after the fields are already assigned.
        if (!(world.getEntity(side.getEdge().getNeighbour()) instanceof Building))
        {
            throw new IllegalArgumentException("Bad edge");
        }
    }

    /**
     * Create a road node (pair two sides)
     * 
     * @param world
     * @param pair
     */
    public AStarGraphNode(StandardWorldModel world, RoadSidePair pair)
    {
        this.type = InnerType.SidePair;
        this.pair = pair;
        this.building = null;
        this.side = null;
        this.x = pair.getX();
        this.y = pair.getY();
    }

    /**
     * Get the side according the object road
     * 
     * @param r
     * @return
     */
    public RoadSide getInnerSide(Road r)
    {
        // Returns the wrapped side that lies on road r, or null if none does. Building nodes
        // always give null. For a pair, the left side is checked first, so if both sides lie on r
        // the left one is returned.
        if (type == InnerType.SidePair)
        {
            if (pair.getLeft().getRoad().getID().equals(r.getID()))
                return pair.getLeft();
            if (pair.getRight().getRoad().getID().equals(r.getID()))
                return pair.getRight();
            return null;
        }
        else if (type == InnerType.Building)
        {
            return null;
        }
        else if (type == InnerType.Side)
        {
            if (side.getRoad().getID().equals(r.getID()))
                return side;
            return null;
        }
        return null;
    }

    /**
     * Writes the label both here and in searchInfo, so that the label the heap reads through
     * SearchInfo.getLabel matches this node's own label.
     */
    public void setLable(int label)
    {
        this.label = label;
        this.searchInfo.label = label;
    }

    @Override
    public int getLabel()
    {
        return label;
    }

    public InnerType getType()
    {
        return type;
    }

    public Building getBuilding()
    {
        return building;
    }

    public RoadSide getSingleSide()
    {
        return side;
    }

    public RoadSidePair getSidePair()
    {
        return pair;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public int compareTo(AStarGraphNode o)
    {
        // Different types are ordered by their ordinal difference; for example, a Building node
        // compared with a Side node gives 0 - 2 = -2.
        if (type != o.type)
        {
            return type.ordinal() - o.type.ordinal();
        }
        if (type == InnerType.Building)
        {
            // Two building nodes are ordered by the difference of their entity ID values, which
            // gives ascending ID order.
            return building.getID().getValue() - o.building.getID().getValue();
        }
        else if (type == InnerType.SidePair)
        {
            return pair.compareTo(o.pair);
        }
        else
            return side.compareTo(o.side);
    }

    /**
     * Used in A* search
     * 
     */
    static class SearchInfo implements FastHeapNode
    {

        /**
         * g is the cost accumulated from the start; h is the heuristic estimate to the
         * destination.
         */
        double h, g;

        boolean inOpen, inClose;

        AStarGraphNode pre;

        final AStarGraphNode node;

        private int label;

        public SearchInfo(AStarGraphNode node)
        {
            this.node = node;
            // Because this runs from the outer node's field initializer, node.label is still 0 at
            // this point.
            this.label = node.label;
            initial();
        }

        public void initial()
        {
            // h starts at infinity until the search assigns it; g, the flags and the predecessor
            // are cleared so that no state carries over from an earlier run.
            h = Double.POSITIVE_INFINITY;
            g = 0;
            inClose = false;
            inOpen = false;
            pre = null;
        }

        @Override
        public String toString()
        {
            return "SearchInfo [h=" + h + ", g=" + g + ", inOpen=" + inOpen + ", inClose=" + inClose
                    + ", pre=" + pre + "]";
        }

        @Override
        public int getLabel()
        {
            return label;
        }

        @Override
        public double getValue()
        {
            // This is the heap key f = g + h. The heap pops the node with the smallest value
            // first.
            return h + g;
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, so coordinates, label and searchInfo
        // have no effect on equality or hashing.
        result = prime * result + ((building == null) ? 0 : building.hashCode());
        result = prime * result + ((pair == null) ? 0 : pair.hashCode());
        result = prime * result + ((side == null) ? 0 : side.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AStarGraphNode other = (AStarGraphNode) obj;
        if (building == null)
        {
            if (other.building != null)
                return false;
        }
        else if (!building.equals(other.building))
            return false;
        if (pair == null)
        {
            if (other.pair != null)
                return false;
        }
        else if (!pair.equals(other.pair))
            return false;
        if (side == null)
        {
            if (other.side != null)
                return false;
        }
        else if (!side.equals(other.side))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        if (type == InnerType.Building)
        {
            return "AStarGraphNode" + label + " [building=" + building.getID() + "]";
        }
        else if (type == InnerType.Side)
        {
            return "AStarGraphNode" + label + " [side=" + side + "]";
        }
        else if (type == InnerType.SidePair)
        {
            return "AStarGraphNode" + label + " [pair=" + pair + "]";
        }
        return null;
    }

}
