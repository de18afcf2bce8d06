/*
 * Collects the areas reachable from the start area by a breadth-first walk over neighbours,
 * keeping only areas whose centre lies within a Manhattan distance of range from the start's
 * centre. An out-of-range area is never expanded, so each returned area is joined to the start
 * through in-range areas.
 */
package ant.utils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AreaInConnectedRange {
	public static Set<Area> getAreaInConnectedRange(StandardWorldModel world, Area from,int range)
	{
		Set<Area> ret=new HashSet<Area>(200);
		LinkedList<Area> current=new LinkedList<Area>();
		current.add(from);
		ret.add(from);
		int cx=from.getX(),cy=from.getY();
		while(!current.isEmpty())
		{
			Area area=current.poll();
			for(EntityID id:area.getNeighbours()) {
				Area a2=(Area) world.getEntity(id);
				// The result set also serves as the visited set, so each area is queued at most
				// once.
				if(ret.contains( a2 )) continue;
				// Example: start centre (0,0), range 1000, neighbour centre (600,500) gives 1100
				// and is skipped.
				if(Math.abs(a2.getX()-cx)+Math.abs(a2.getY()-cy)>range)
					continue;
				ret.add(a2);
				current.add(a2);
			}
		}
		return ret;
	}
}
