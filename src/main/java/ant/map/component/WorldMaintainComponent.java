/*
 * Once at start-up, this removes duplicate passable links between areas. For each building,
 * centre, refuge and road, it checks whether more than one passable edge leads to the same
 * neighbour. If so, it keeps the first such edge and replaces the later ones with edges built from
 * their start and end points only. update does nothing, so the correction is applied only in
 * initial.
 */
package ant.map.component;

import ant.AgentContext;
import ant.AntComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class WorldMaintainComponent implements AntComponent {

	private static final Log log = LogFactory.getLog(WorldMaintainComponent.class);
	private StandardWorldModel world;
	
	@Override
	public String getComponentName() {
		return WorldMaintainComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.world = world;
		maintainEdge();
	}
	
	private void maintainEdge() {
		for(StandardEntity entity : world.getEntitiesOfType(StandardEntityURN.BUILDING,
				StandardEntityURN.AMBULANCE_CENTRE,StandardEntityURN.FIRE_STATION,
				StandardEntityURN.POLICE_OFFICE,StandardEntityURN.REFUGE,StandardEntityURN.ROAD)) {
			// Collects the neighbour ids already reached by a passable edge of this area.
			Set<EntityID> to = new HashSet<>();
			
			Area area = (Area) entity;			
			Iterator<Edge> iter = area.getEdges().iterator();
			boolean maintain = false;
			while(iter.hasNext()) {
				Edge edge = iter.next();
				if(edge.isPassable()) {
					// A second passable edge to an already seen neighbour marks the area for
					// rebuilding; otherwise the edge list is left untouched.
					if(to.contains(edge.getNeighbour())) {
						maintain = true;
					} else {
						to.add(edge.getNeighbour());
					}
				}
			}
			if(maintain) {
				// Cleared so the rebuild pass counts neighbours from scratch in the same edge
				// order.
				to.clear();
				List<Edge> edges = new ArrayList<>();
				for(Edge edge : area.getEdges()) {
					if(edge.isPassable()) {
						if(to.contains(edge.getNeighbour())) {
							// For example, edges [e1 to N, wall e2, e3 to N, e4 to M] become [e1,
							// e2, a point-only copy of e3, e4], keeping both order and geometry.
							edges.add(new Edge(edge.getStart(),edge.getEnd()));
						} else {
							edges.add(edge);
							to.add(edge.getNeighbour());
						}
					} else {
						edges.add(edge);
					}					
				}
				// Replaces the whole edge list at once, after the loop has finished reading the
				// old one.
				area.setEdges(edges);
			}
		}	
	}
	
	@Override
	public void update() {
		
	}

}
