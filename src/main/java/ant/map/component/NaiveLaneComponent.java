/*
 * Marks as lanes, once, during initial, the roads whose passable edges reach at least one Building
 * and exactly one Road. isLane then answers from that fixed set, since update does nothing.
 */
package ant.map.component;

import ant.AgentContext;
import ant.AntComponent;

import java.util.HashSet;
import java.util.Set;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class NaiveLaneComponent implements AntComponent {

	private Set<EntityID> laneSet;
	private StandardWorldModel world;
	private AntMapBasisComponent amb;

	//AntComponent override methods ============================================
	@Override
	public String getComponentName() {
		return NaiveLaneComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.world = world;
		this.laneSet = new HashSet<EntityID>();
		// initLane reads this component's road set, so it must already be initialised when this
		// runs.
		amb = context.getAntComponentKit().getAntMapBasisComponent();
		
		initLane();
	}

	@Override
	public void update() {

	}

	//Others Section ===========================================================
	public boolean isLane(EntityID roadID){
		return laneSet.contains(roadID);
	}
	
	// a lane is a road touching at least one building and exactly one other road
	private void initLane(){
		for(Road road:amb.getRoadSet()){
			if(laneSet.contains(road.getID())){
				continue;
			}
			int b = 0;
			int r = 0;
			// Counts passable edges rather than distinct neighbours. For example, passable edges
			// to a building, a road and another building give b=2 and r=1, which makes a lane,
			// while edges to two roads give r=2, which does not.
			for(Edge edge:road.getEdges()){
				if(edge.isPassable()){
					EntityID nei = edge.getNeighbour();
					// A neighbour missing from the world gives null, which fails both instanceof
					// checks and adds to neither count.
					StandardEntity entity = world.getEntity(nei);
					if(entity instanceof Building){
						b++;
					}
					if(entity instanceof Road){
						r++;
					}

				}
			}

			if(b>=1 && r==1){
				laneSet.add(road.getID());
			}


		}
	}
}
