/*
 * Finds a place from which the agent can put out one burning building, and the coordinate inside
 * that place to aim for. Construction runs initial(), which collects nearby roads and other
 * buildings that have a test point within the configured fire range. A test point is the area's
 * center, or a point pulled 80% of the way from the center toward an apex or an edge midpoint.
 * setPosition() orders each list with the comparator, checks routes from the agent and keeps the
 * reachable area with the shortest route, trying roads before buildings; getPositionCoordinate()
 * then picks the test point in that area closest to the target. Callers check isPositionValid()
 * before using the position getters, and haveArrivedPosition() tells when the agent may start
 * spraying.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.component.fb.FireBuilding;
import ant.component.universal.BuildingConditionComponent;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class ExtinguishPositionSearcher
{
    /**
     * Areas within one step of the agent are ordered by distance to the target,
     * all others by distance to the agent.
     */
    private class DistanceComparatorForEPS implements Comparator<Area>
    {
        /**
         * Agent-to-area distance below which two areas are compared by nearness to the target
         * rather than nearness to the agent.
         */
        private static final int ONE_STEP_MOVE_DISTANCE = 40000;
        private Human me;
        private StandardWorldModel world;
        private Building targetBuilding;

        public DistanceComparatorForEPS(Human me, StandardWorldModel world, Building targetBuilding)
        {
            this.targetBuilding = targetBuilding;
            this.me = me;
            this.world = world;
        }

        @Override
        public int compare(Area a, Area b)
        {
            // Example: areas 10000 and 30000 from the agent are both under the limit, so the one
            // nearer the target sorts first; with 10000 and 50000 the result is 10000 - 50000 =
            // -40000, and the area nearer the agent comes first.
            int dMe2a = world.getDistance(me, a);
            int dMe2b = world.getDistance(me, b);
            if(dMe2a < ONE_STEP_MOVE_DISTANCE && dMe2b < ONE_STEP_MOVE_DISTANCE)
            {
                int dTarget2a = world.getDistance(targetBuilding, a);
                int dTarget2b = world.getDistance(targetBuilding, b);
                return dTarget2a - dTarget2b;
            }
            return dMe2a - dMe2b;
        }
    }

    private static Log log = LogFactory.getLog(ExtinguishPositionSearcher.class);

    private AgentContext context;

    /* constant */
    private static final double POSITION_XY_TO_CENTER = 0.8;
    /**
     * Added to the search radius so that areas whose center lies just outside fire range are still
     * scanned, since searchPosition can also accept them by apex or edge points.
     */
    private static final int POSITION_SCANNER_EXTENDER = 5000; 

    /**
     * If the agent was farther than this from the target when initial() ran, setPosition accepts
     * the first reachable candidate instead of seeking the shortest route.
     */
    private static final double LONG_DISTANCE_TO_TARGET = 150000d;
    /**
     * The search counter is tested before it is raised, so at most 21 route searches run, shared
     * between the road list and the building list.
     */
    private static final int MAX_ROUTE_SEARCH_COUNT = 20;

    private int maxDistance;
    private ArrayList<Area> roadPositions;
    private ArrayList<Area> buildingPositions;

    private Area position;
    /**
     * Aim coordinate inside position, written only by getPositionCoordinate.
     */
    private int position_x;
    private int position_y;
    private int maxExtinguishDistance;

    /* target data */
    private EntityID targetID;
    private Building targetBuilding;
    private FireBuilding targetFireBuilding;

    /* location data */
    private Human agent;

    /* component */
    private AbstractRouteComponent arc;
    private BuildingConditionComponent bcc;
    private DistanceComparatorForEPS dc;

    private boolean isPositionValid = false;
    /**
     * Straight-line distance from the agent to the target, taken in initial() and not refreshed
     * afterwards.
     */
    private double distanceToTarget;


    public ExtinguishPositionSearcher(AgentContext context, FireBuilding targetFireBuilding)
    {
        this.context = context;
        Config config = context.getConfig();
        maxExtinguishDistance = ConfigKey.getFireMaxDistance(config); 

        this.arc = context.getAntComponentKit().getAbstractRouteComponent();
        this.bcc = (BuildingConditionComponent)context.getAntComponentKit().getAntComponent(BuildingConditionComponent.class);


        this.agent = context.getHuman();
        this.roadPositions = new ArrayList<Area>();
        this.buildingPositions = new ArrayList<Area>();

        this.targetFireBuilding = targetFireBuilding;
        this.targetBuilding = targetFireBuilding.getBuilding();
        targetID = targetBuilding.getID();

        // NOTE: the distance in the comparator is from position, not exactly distance between two object
        this.dc = new DistanceComparatorForEPS(context.getHuman(), context.getWorld(), targetBuilding);


        initial();
    }

    /**
     * Can be called again to re-plan. The candidate lists are not cleared, but searchPosition
     * skips areas already listed, so a repeat call only adds newly found areas before choosing
     * again.
     */
    public void initial()
    {

        long sTime = System.currentTimeMillis();

        this.maxDistance = maxExtinguishDistance;

        distanceToTarget = distance(agent.getX(), agent.getY(), targetBuilding.getX(), targetBuilding.getY());

        for(StandardEntity e : context.getWorld().getObjectsInRange(targetID, 
                    maxExtinguishDistance + POSITION_SCANNER_EXTENDER))
        {
            if(e instanceof Road)
            {
                searchPosition((Area)e, roadPositions);
            }
            else if(e instanceof Building)
            {
                // The burning building itself is never a candidate position.
                if(!e.getID().equals(targetID))
                    searchPosition((Area)e, buildingPositions);
            }
        }

        if(setPosition())
        {
            isPositionValid = true;
        }
        else
            isPositionValid = false;


        long dTime = System.currentTimeMillis() - sTime;
        // Logs only when the search took more than 50 ms, together with the list sizes that drive
        // its cost.
        if(dTime > 50)
            log.info("timeout:"+dTime+" roadPositions:"+roadPositions.size()+" buildingPositions:"+buildingPositions.size());


    }

    /**
     * Returns true and sets position and its coordinate when some candidate has an acceptable
     * route; otherwise position stays null. minDistance and the search counter carry over from the
     * road loop into the building loop.
     */
    private boolean setPosition()
    {
        this.position = null;
        double minDistance = Double.MAX_VALUE;
        EntityID here = agent.getPosition();
        int here_x = agent.getX();
        int here_y = agent.getY();

        int routeSearchCount = 0;

        if(roadPositions.size() != 0)
        {
                // Nearest-first order matters because both the search cap and the long-distance
                // early break favor the start of the list.
                Collections.sort(roadPositions, dc);        
                for(Area area : roadPositions)
                {
                    if(routeSearchCount > MAX_ROUTE_SEARCH_COUNT)
                        break;
                    routeSearchCount++;

                    RouteResult route = arc.search(here, here_x, here_y, area.getID());
                    if(route.hasAcceptableRoute() && route.getDistance() < minDistance)
                    {
                        minDistance = route.getDistance();
                        position = area;
                        if(distanceToTarget > LONG_DISTANCE_TO_TARGET)
                            break; // use first one
                    }

                }
        }

        // buildings are only tried when no road position is reachable
        if(position == null && buildingPositions.size() != 0)
        {
                Collections.sort(buildingPositions, dc);        
                for(Area area : buildingPositions)
                {
                    if(routeSearchCount > MAX_ROUTE_SEARCH_COUNT)
                        break;
                    routeSearchCount++;


                    RouteResult route = arc.search(here, here_x, here_y, area.getID());
                    if(route.hasAcceptableRoute() && route.getDistance() < minDistance)
                    {
                        minDistance = route.getDistance();
                        position = area;
                        if(distanceToTarget > LONG_DISTANCE_TO_TARGET)
                            break; // use first one
                    }

                }
        }

        if(position == null)
            return false;
        else
            getPositionCoordinate();

        return true;
    }

    /**
     * Adds the area once if any of its test points lies within maxDistance of the target center.
     * The first passing point ends the check. Apex and edge points are pulled toward the center: x
     * = 0.8*apex + 0.2*center, so center (0,0) and apex (10000,0) give (8000,0).
     */
    private void searchPosition(Area area, ArrayList<Area> positions)
    {
        if(positions.contains(area))
            return;

        // get area center to test first
        if(distance(area.getX(), area.getY(), targetBuilding.getX(), targetBuilding.getY()) <= maxDistance)
        {
            positions.add(area);
            return;
        }


        //then scan per apex
        for(int i=0; i<area.getApexList().length-1; i+=2)
        {
            // getApexList holds x,y pairs, so i steps by 2 and stops before a lone trailing value.
            if(distance(
                        (int)(area.getApexList()[i  ]*POSITION_XY_TO_CENTER + area.getX()*(1-POSITION_XY_TO_CENTER)), 
                        (int)(area.getApexList()[i+1]*POSITION_XY_TO_CENTER + area.getY()*(1-POSITION_XY_TO_CENTER)), 
                        targetBuilding.getX(), targetBuilding.getY()) <= maxDistance)
            {
                positions.add(area);
                return;
            }

        }

        // finally scan per edge center
        for(Edge edge : area.getEdges())
        {
            // The midpoint sum is divided as an int before scaling, so an odd sum loses its half.
            if(distance(
                        (int)( (edge.getStartX()+edge.getEndX()) / 2 * POSITION_XY_TO_CENTER + area.getX()*(1-POSITION_XY_TO_CENTER)), 
                        (int)( (edge.getStartY()+edge.getEndY()) / 2 * POSITION_XY_TO_CENTER + area.getY()*(1-POSITION_XY_TO_CENTER)), 
                        targetBuilding.getX(), targetBuilding.getY()) <= maxDistance)
            {
                positions.add(area);
                break;
            }
        }

    }

    /**
     * Picks the coordinate in the position area that is closest to the target.
     */
    private void getPositionCoordinate()
    {
        // The first point within maxDistance is taken, and after that any point at least as close
        // replaces it, so a later point wins a tie. Points are tried in the same order as in
        // searchPosition.
        double minDistance = Double.MAX_VALUE;
        boolean hasCoordinate = false;


        int x = position.getX();
        int y = position.getY();
        double tmpDistance = distance(x, y, targetBuilding.getX(), targetBuilding.getY());

        if(!hasCoordinate && tmpDistance <= maxDistance 

               || hasCoordinate && tmpDistance <= minDistance)
        {
            this.position_x = x;
            this.position_y = y;
            minDistance = tmpDistance;
            hasCoordinate = true;
        }

        for(int i=0; i<position.getApexList().length-1; i+=2)
        {
           x = (int)(position.getApexList()[i  ]*POSITION_XY_TO_CENTER + position.getX()*(1-POSITION_XY_TO_CENTER)); 
           y = (int)(position.getApexList()[i+1]*POSITION_XY_TO_CENTER + position.getY()*(1-POSITION_XY_TO_CENTER)); 

           tmpDistance = distance(x, y, targetBuilding.getX(), targetBuilding.getY());
           if(!hasCoordinate && tmpDistance <= maxDistance 

               || hasCoordinate && tmpDistance <= minDistance)
            {
                this.position_x = x;
                this.position_y = y;
                minDistance = tmpDistance;
                hasCoordinate = true;
            }

        }

        for(Edge edge : position.getEdges())
        {
            x = (int)( (edge.getStartX()+edge.getEndX()) / 2 * POSITION_XY_TO_CENTER + position.getX()*(1-POSITION_XY_TO_CENTER)); 
            y = (int)( (edge.getStartY()+edge.getEndY()) / 2 * POSITION_XY_TO_CENTER + position.getY()*(1-POSITION_XY_TO_CENTER)); 

            tmpDistance = distance(x, y, targetBuilding.getX(), targetBuilding.getY());
            if(!hasCoordinate && tmpDistance <= maxDistance 

                || hasCoordinate && tmpDistance <= minDistance)
            {
                this.position_x = x;
                this.position_y = y;
                minDistance = tmpDistance;
                hasCoordinate = true;
            }
        }
        // When this happens, position_x and position_y keep whatever values they held before.
        if(!hasCoordinate)
            log.fatal("No coordinate found!");
    }

    /**
     * Judged by the agent's own coordinates against the target center, not by the chosen position,
     * so any spot within maxDistance counts. The one exception is standing in a burning building
     * that is not the chosen position, which returns false.
     */
    public boolean haveArrivedPosition()
    {
        // normally we use distance with coordinate
        if(distance(agent.getX(), agent.getY(), targetBuilding.getX(), targetBuilding.getY()) <= maxDistance)
        {

            StandardEntity location = agent.getPosition((WorldModel)context.getWorld());
            if(location instanceof Building)
            {
                // we prefer to extinguish fire in the fire building instead the position
                if(((Building)location).isOnFire())
                {
                    if(position == null)
                        return true;
                    return location.getID().equals(position.getID());
                }
                else
                    return true;
            }
            return true;
        }
        return false;
    }

    private static double distance(int x1, int y1, int x2, int y2)
    {
        return Math.hypot(x1-x2, y1-y2);
    }

    public Area getPosition()
    {
        return this.position;
    }

    public EntityID getPositionID()
    {
        // position is null whenever isPositionValid() is false, so call this only after that
        // check.
        return this.position.getID();
    }

    public Point getExtinguishCoordinate()
    {
        // Returns (0,0) until getPositionCoordinate has set a coordinate.
        return new Point(this.position_x, this.position_y);
    }

    public boolean isPositionValid()
    {
        return this.isPositionValid;
    }

    public FireBuilding getTargetFireBuilding()
    {
        return this.targetFireBuilding;
    }


    
}
