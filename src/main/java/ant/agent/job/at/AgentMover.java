/*
 * Plans ambulance movement: it searches routes through the route component and detects when the
 * agent has stopped making progress. canMove searches a route from the agent's current area and
 * coordinates to a target area, and stores the result for getPath. Progress is judged against the
 * coordinates saved by record(), so callers are expected to call record() after moving for the
 * stuck count to mean anything. frontBlocked tests the blockades in the current and next area
 * against the straight line toward the next area, and randomWalk builds a self-avoiding chain of
 * neighbouring areas.
 */
package ant.agent.job.at;

import ant.AgentContext;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;
import ant.utils.blockade.RoadUtils;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class AgentMover {
	
	private static Log log = LogFactory.getLog(AgentMover.class);
	
	/**
	 * Upper bound on the number of areas a random walk returns, the starting area included.
	 */
	private static final int RANDOM_WALK_LENGTH = 50;
	
	/**
	 * A displacement below this since the last record() counts as one stuck try.
	 */
	public static final double BLOCK_MIN_MOVE_DIST = 2000;
	
	private AgentContext context;
	private Human me;
	private EntityID target;
	private StandardWorldModel world;
	private AbstractRouteComponent rc;
	
	/**
	 * With a limit of 1, the first stuck check raises tryTime to 1 (1 > 1 is false); the second
	 * consecutive one raises it to 2, and canMove then refuses.
	 */
	private int tryLimit = 1;	//increase to retry a path that hasn't been moved
	private int tryTime = 0;
	private int noPathLimit = 1;
	private int noPathTime = 0;
	
	/**
	 * These stay at 0 until record() is first called, so the first stuck check measures distance
	 * from the origin.
	 */
	private int lastx, lasty;
	private List<EntityID> lastPath, retPath;
	
	
	public AgentMover(AgentContext context) {
		this.context = context;
		this.me = context.getHuman();
		this.rc = context.getAntComponentKit().getAbstractRouteComponent();
		world = this.context.getWorld();
	}
	
	public void initial() {
		tryTime = 0;
		noPathTime = 0;
	}
	
	/**
	 * A new target resets the counters. retPath is cleared first, so getPath returns null after
	 * any failed call.
	 */
	public boolean canMove(EntityID target) {
		if (target.equals(this.target) == false) {
			initial();
			this.target = target;
		}
		retPath = null;
		
		if (me.getPosition().equals(target)) {
			return false;
		}
		
		Area here = (Area)me.getPosition((WorldModel)world);
		int x = me.getX();
		int y = me.getY();
		// movedCheck is evaluated before the limit test, so every call updates tryTime even when
		// the route search runs afterwards.
		if (!movedCheck(x, y) && tryTime > tryLimit) {
			return false;
		}
		
		Area targetArea = (Area)world.getEntity(target);
		// Assumes the current position and the target both resolve to Area entities; the casts
		// fail otherwise.
		RouteResult rr = rc.search(here.getID(), x, y, targetArea.getID());
		
		if(rr.hasAcceptableRoute() == false) {
			return false;
		}
		
		noPathTime = 0;
		List<EntityID> path = rr.getMoveRoute();
		retPath = path;

		return true;
	}
	
	public List<EntityID> getPath() {
		return retPath;
	}
	
	/**
	 * For example, with the last record at (0,0) and the agent now at (1500,0), the distance of
	 * 1500 is below 2000, so tryTime is incremented and false is returned.
	 */
	private boolean movedCheck(int x, int y) {
		double movedist = GeoUtils.dist(x, y, lastx, lasty);
		if (movedist < BLOCK_MIN_MOVE_DIST) {
			tryTime++;
			return false;
		} else {
			tryTime = 0;
			return true;
		}
	}
	
	/**
	 * Saves the last returned path and the current coordinates as the baseline for the next
	 * movedCheck.
	 */
	public void record() {
		lastPath = retPath;
		lastx = me.getX();
		lasty = me.getY();
	}
	
	/**
	 * The segment runs from the agent's coordinates to the reference point of the next area.
	 * Blockades of both the current and the next area are tested, and any hit returns true.
	 */
	public boolean frontBlocked(EntityID nextArea) {
		Area here = (Area)world.getEntity(me.getPosition());
		Area next = (Area)world.getEntity(nextArea);
		if (here.isBlockadesDefined()) {
			List<EntityID> bids = here.getBlockades();
			for (EntityID id : bids) {
				if (RoadUtils.isOnSegment((Blockade)world.getEntity(id), me.getX(), me.getY(), next.getX(), next.getY())) {
					return true;
				}
			}
		}
		
		if (next.isBlockadesDefined()) {
			List<EntityID> bids = next.getBlockades();
			for (EntityID id : bids) {
				if (RoadUtils.isOnSegment((Blockade)world.getEntity(id), me.getX(),
						me.getY(), next.getX(), next.getY())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Each step moves to a random unseen neighbour, and the walk stops early once every neighbour
	 * has already been visited. The result always starts with the current position.
	 */
	public List<EntityID> randomWalk() {
        List<EntityID> result = new ArrayList<EntityID>(RANDOM_WALK_LENGTH);
        Set<EntityID> seen = new HashSet<EntityID>();
        EntityID current = me.getPosition();
        for (int i = 0; i < RANDOM_WALK_LENGTH; ++i) {
            result.add(current);
            seen.add(current);
            Area area = (Area)world.getEntity(current);
            List<EntityID> possible = area.getNeighbours();
            // Shuffling acts on the list returned by getNeighbours in place.
            Collections.shuffle(possible, new Random());
            boolean found = false;
            for (EntityID next : possible) {
                if (!seen.contains(next)) {
                    current = next;
                    found = true;
                    break;
                }
            }
            if (!found) break;
        }
        return result;

	}
}
