/*
 * Builds each road's crossing data once, in initial. It first makes one RoadSide for each passable
 * edge of each road and stores them per road. Next, for every pair of roads that border each
 * other, it creates a RoadSidePair that is reachable from either road. Last, it sets that pair on
 * the matching side of each road. The pair step reads sideMap, so the two initial steps must run
 * in that order.
 */
package ant.map.component;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.objects.RoadSide;
import ant.map.objects.RoadSidePair;
import ant.utils.LazyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class RoadPassObjectsComponent implements AntComponent {
	private static Log log = LogFactory.getLog(RoadPassObjectsComponent.class);
	private AgentContext context;
	private StandardWorldModel world;


	/**
	 * Each road's ID maps to a read-only list with one RoadSide per passable edge.
	 */
	private Map<EntityID, List<RoadSide>> sideMap;
	private Map<EntityID, List<RoadSidePair>> pairMap;
	/**
	 * The outer key is a road and the inner key a neighbouring road; each pair is stored under
	 * both orders.
	 */
	private Map<EntityID, Map<EntityID, RoadSidePair>> rrPairMap;

	//AntComponent override methods ============================================
	@Override
	public String getComponentName() {
		return RoadPassObjectsComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		initialRoadPassableEdge();
		initialRoadPassableEdgePair();

	}

	@Override
	public void update() {

	}



	//Others Section ===========================================================
	public List<RoadSide> getSides(EntityID roadId) {
		return sideMap.get(roadId);
	}


	public List<RoadSidePair> getSidePairs(EntityID roadId) {
		return pairMap.get(roadId);
	}

	public RoadSidePair getSidePair(EntityID road0, EntityID road1) {
		// Returns null when road1 has no side facing road0.
		return rrPairMap.get(road0).get(road1);
	}


	private void initialRoadPassableEdgePair() {
		pairMap = new LazyMap<EntityID, List<RoadSidePair>>() {
			@Override
			public List<RoadSidePair> createValue() {
				return new ArrayList<RoadSidePair>();
			}
		};
		rrPairMap = new LazyMap<EntityID, Map<EntityID, RoadSidePair>>() {
			@Override
			public Map<EntityID, RoadSidePair> createValue() {
				return new HashMap<EntityID, RoadSidePair>();
			}
		};

		// Each bordering pair is met twice, once from each road, and the second meeting replaces
		// both map entries with a new pair whose sides are in swapped order.
		for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			EntityID from = r.getID();
			for (RoadSide side : sideMap.get(from)) {
				if (side.isRoadNeighbour()) {
					// computing RoadSidePair
					EntityID to = side.getNeighbourID();
					for (RoadSide other : sideMap.get(to)) {
						if (other.getNeighbourID().equals(from)) {
							RoadSidePair rsp = new RoadSidePair(side, other);
							rrPairMap.get(from).put(to, rsp);
							rrPairMap.get(to).put(from, rsp);

						}
					}
				}
			}
		}

		// set the pair of each RoadSide object
		for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			for (RoadSide side : sideMap.get(r.getID())) {
				if (side.isRoadNeighbour()) {
					EntityID id = side.getNeighbourID();
					for (RoadSide other : sideMap.get(id)) {
						if (other.getNeighbourID().equals(r.getID())) {
							// forward & backward share a pair object.
							RoadSidePair pair = rrPairMap.get(r.getID()).get(id);
							// A pair is recorded above under the same conditions that lead here,
							// so a missing one means the side data disagree between the two
							// passes.
							if (pair == null) {
								throw new IllegalStateException();
							}
							side.setPair(pair);
						}
					}
				}
			}
		}
	}



	/**
	 * Fills sideMap. The adding code calls get without first calling put, so it relies on LazyMap
	 * to supply each list through createValue.
	 */
	private void initialRoadPassableEdge() {
		 sideMap = new LazyMap<EntityID, List<RoadSide>>() {
			@Override
			public List<RoadSide> createValue() {
				return new ArrayList<RoadSide>();
			}
		};

		for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			for (Edge e : r.getEdges()) {
				if (e.isPassable()) {
					RoadSide rpe = new RoadSide(world, r, e);
					sideMap.get(r.getID()).add(rpe);
				}
			}
		}
		// Each list is replaced with a read-only view. RoadSide objects can still be changed,
		// which setPair does later.
		for (EntityID id : sideMap.keySet()) {
			sideMap.put(id, Collections.unmodifiableList(sideMap.get(id)));
		}
	}


}
