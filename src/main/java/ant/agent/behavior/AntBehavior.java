/*
 * Answers per-cycle questions for a human rescue agent from the world model and change set held by
 * its AgentContext. It covers the agent's own position and coordinates, whether it is stuck,
 * buried or in a refuge, which agents and civilians it sees, rough travel-time and death-time
 * estimates, random walks, route validation and a reachable point on a road outside a building.
 * Most methods re-read the agent's Human entity and the world on every call and keep no state
 * between calls. The exception is the Random seeded from the agent ID, which the two random-walk
 * methods share. Sight queries go through the change-set detail component and refuge distances go
 * through the route component.
 */
package ant.agent.behavior;

import ant.AgentContext;
import ant.component.universal.ChangeSetDetailComponent;
import ant.map.objects.RouteResult;
import ant.utils.Pair;
import ant.utils.blockade.Locator;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AntBehavior<E extends Human> {

	static private Log log = LogFactory.getLog(AntBehavior.class);
	
	private static final int RANDOM_WALK_LENGTH = 25;
	public static final int AVERAGE_MOVE_DISTANCE = 41000;
	private static final int POSITION_IN_ROAD_TO_MOVE_MIN_DISTANCE = 500;	
	private static final int POSITION_IN_ROAD_TO_MOVE_DEFAULT_DISTANCE = 5000;
	protected AgentContext context;
	private Random random;
	
	protected StandardWorldModel world;
	
	public AntBehavior(AgentContext context){
		this.context = context;
		this.world = context.getWorld();
		// The seed is the agent ID plus one, so each agent gets its own shuffle sequence and it
		// repeats across runs; only the random walks use it.
		random = new Random(context.getAgentID().getValue() + 1);
	}
	
	private int MoveTryTime = 0;
	
	/**
	 * True exactly when getStuckBlockade finds a blockade; isArea picks bounding-box intersection
	 * over point containment.
	 */
	public boolean isStuck(boolean isArea){
		Blockade blocakde = this.getStuckBlockade(isArea);
		if(blocakde ==null)
			return false;
		else
			return true;
	}
	
	public boolean isBuried(){
		Human me = context.getHuman();
		if(me.isBuriednessDefined() && me.getBuriedness() > 0)
			return true;
		else
			return false;
	}
	
	public boolean isInRefuge() {
		StandardEntity location = context.getHuman().getPosition(context.getWorld());
		boolean ret = location instanceof Refuge;
		return ret;
	}
	
	public boolean canSee(EntityID id) {
		Set<EntityID> ids = context.getChangeSet().getChangedEntities();
		boolean ret = ids.contains(id);
		return ret;
	}
	
	/**
	 * A null position is logged as fatal but still returned as null, so callers must cope with it;
	 * a position that is not an Area fails the cast.
	 */
	public Area getMyPosition(){
		if(context.getHuman().getPosition(context.getWorld())==null)
			log.fatal("getPosition() == null");
		return (Area)context.getHuman().getPosition(context.getWorld());	
	}
		
	public int x(){
		return context.getHuman().getX();
	}
	
	public int y(){
		return context.getHuman().getY();
	}
	
	
	/**
	 * Returns the first Road in the building's neighbour order, or null when every neighbour is a
	 * building or unknown.
	 */
	public Road getEntranceRoad(Building building){
		for(EntityID next : building.getNeighbours()){
			StandardEntity entity = context.getWorld().getEntity(next);
			if (entity instanceof Road){
				return (Road)entity;
			}
		}
		return null;
	}
	
	/**
	 * Only a Road position is checked; in a building, or with blockades undefined, the result is
	 * null. With isArea the blockade shape must intersect the agent's bounds from Locator;
	 * otherwise it must contain the agent's point. The first match in the road's blockade order
	 * wins.
	 */
	@Deprecated
	public Blockade getStuckBlockade(boolean isArea) {
		StandardEntity location = context.getHuman().getPosition(context.getWorld());
		if(location instanceof Road){
			Road road = (Road)location;
			if(road.isBlockadesDefined()){
				List<EntityID> blockades = road.getBlockades();
				for(EntityID blockadeID : blockades){
					Blockade blockade = (Blockade)context.getWorld().getEntity(blockadeID);
					if(isArea){
						if(blockade.getShape().intersects(Locator.getBounds(context.getHuman(), context.getWorld()))){
							return blockade;                    
						}
					}
					else{
						if(blockade.getShape().contains(Locator.getPosition(context.getHuman().getID(), context.getWorld()))){
							return blockade;
						}
					}
				}
				return null;
			}
			else{
				return null;
			}
		}
		else{
			return null;
		}
	}
	
	public List<Human> getNearbyTeammates(){
		
		return getNearbyAgents(this.context.getAgentType());
	}

	public List<Human> getNearbyAgents(StandardEntityURN urn){
		
		List<Human> nearbyagents = new ArrayList<Human>();
		
		// Only the three agent URNs are looked up; any other URN, civilians included, gives an
		// empty list rather than an error.
		if(urn != StandardEntityURN.AMBULANCE_TEAM && urn != StandardEntityURN.FIRE_BRIGADE && urn != StandardEntityURN.POLICE_FORCE){
			return nearbyagents;
		}
		Map<EntityID, StandardEntity> result = context.getAntComponentKit().getChangeSetDetailComponent().getEntitiesInSightMap(urn);
		for(StandardEntity next:result.values()){
			// The agent itself is in its own sight map, so it is dropped by ID.
			if(next.getID().equals(context.getAgentID())){
				continue;
			}else{
				nearbyagents.add((Human)next);
			}
		}
		
		return nearbyagents;
	}
	
	/**
	 * Collects ambulances, then fire brigades, then police, each time leaving out the agent
	 * itself.
	 */
	public List<Human> getNearbyAgents(){
		List<Human> nearbyagents = new ArrayList<Human>();
		
		Map<EntityID, StandardEntity> result = context.getAntComponentKit().getChangeSetDetailComponent().getEntitiesInSightMap(StandardEntityURN.AMBULANCE_TEAM);
		for(StandardEntity next:result.values()){
			if(next.getID().equals(context.getAgentID())){
				continue;
			}else{
				nearbyagents.add((Human)next);
			}
		}
		
		result = context.getAntComponentKit().getChangeSetDetailComponent().getEntitiesInSightMap(StandardEntityURN.FIRE_BRIGADE);
		for(StandardEntity next:result.values()){
			if(next.getID().equals(context.getAgentID())){
				continue;
			}else{
				nearbyagents.add((Human)next);
			}
		}
		result = context.getAntComponentKit().getChangeSetDetailComponent().getEntitiesInSightMap(StandardEntityURN.POLICE_FORCE);
		for(StandardEntity next:result.values()){
			if(next.getID().equals(context.getAgentID())){
				continue;
			}else{
				nearbyagents.add((Human)next);
			}
		}
		return nearbyagents;
	}

	public boolean seeCivilianIn(Area area){
		
		ChangeSetDetailComponent csd = this.context.getAntComponentKit().getChangeSetDetailComponent();
		for(StandardEntity entity:csd.getEntitiesInSight(StandardEntityURN.CIVILIAN)){
			Civilian c = (Civilian)entity;
			// Only civilians with defined, positive HP whose position ID equals the area count, so
			// a dead civilian there gives false.
			if(c.isHPDefined() && c.getHP()>0 && c.getPosition().equals(area.getID()))
				return true;
			
		}
		return false;
	}
	
	/**
	 * Ranks refuges by route distance, not straight-line distance; refuges without an acceptable
	 * route are skipped, so the result is null if none is reachable or the refuge set is empty.
	 */
	public Refuge getNearestRefuge(){
		Human agent = context.getHuman();
		EntityID here = agent.getPosition();
		double minDistance = Double.MAX_VALUE;
		Refuge nearestRefuge = null;
		
		for(Refuge refuge:context.getAntComponentKit().getAntMapBasisComponent().getRefugeSet()){
			RouteResult route = context.getAntComponentKit().getAbstractRouteComponent().search(here, agent.getX(), agent.getY(), refuge.getID());
			if(route.hasAcceptableRoute() && route.getDistance()<minDistance){
				minDistance = route.getDistance();
				nearestRefuge = refuge;
			}
		}
		return nearestRefuge;
	}
	

	
	public int getTimeCostMoveToAreaNaive(EntityID areaid){
		StandardEntity se = context.getWorld().getEntity(areaid);
		
		// An unknown or non-Area ID keeps Integer.MAX_VALUE, which gives 2147483647/41000 = 52377
		// cycles, a large sentinel.
		long dist=Integer.MAX_VALUE;
		if(se instanceof Area){
			int x=((Area)se).getX();
			int y=((Area)se).getY();
			dist = GeoUtils.manhattanDistance(context.getHuman().getX(), context.getHuman().getY(), x, y);
		}
		// Integer division floors the result: a Manhattan distance of 100000 gives 2, and anything
		// under 41000 gives 0.
		return (int)dist/AVERAGE_MOVE_DISTANCE;
	}
	
	public int getTimeCostArea2AreaNaive(EntityID areaid1,  EntityID areaid2){
		StandardEntity se1 = context.getWorld().getEntity(areaid1);
		StandardEntity se2 = context.getWorld().getEntity(areaid2);
		
		long dist=Integer.MAX_VALUE;
		if(se1 instanceof Area && se2 instanceof Area){
			Area a1 = (Area)se1;
			Area a2 = (Area)se2;
			dist = GeoUtils.manhattanDistance(a1, a2);
		}
		// Same rule for two areas' centres: 82000 gives 2, and a missing or non-Area ID gives
		// 52377.
		return (int)(dist/AVERAGE_MOVE_DISTANCE);
	}
	
	/**
	 * 
	 * @param hid
	 * @return if This Human needs Help This turn from Dig Leave and so on
	 * 
	 * Just use known info,not useing sense.
	 * 
	 * Important methed!
	 */
	public boolean isInBuildingHumanNeedHelp(EntityID hid){
		
		// Checks run in order and any undefined property means no help is needed. Refuge is itself
		// a Building, so it passes the building test and is excluded afterwards.
		StandardEntity se = context.getWorld().getEntity(hid);
		if(!(se instanceof Human))
			return false;
		
		Human human = (Human)se;
		//check cur exists
		if(!human.isPositionDefined())
			return false;
		se = context.getWorld().getEntity(human.getPosition());
		if(!(se instanceof Building))
			return false;
		
		if(se instanceof Refuge)
			return false;
		
		if(!human.isBuriednessDefined())
			return false;
		if(human.getBuriedness()<=0)
			return false;
		
		if(!human.isHPDefined())
			return false;
		
		if(human.getHP()<=0)
			return false;
		
		return true;
	}
	/**
	 * @return ArrayList<EntityID> of Area.
	 */
	public List<EntityID> getRandomWalk() {
        List<EntityID> path = new ArrayList<EntityID>();
        Set<EntityID> seen = new HashSet<EntityID>();
        Area current = getMyPosition();
        for (int i = 0; i < RANDOM_WALK_LENGTH; ++i) {
            path.add(current.getID());
            seen.add(current.getID());
            List<EntityID> neighbours = current.getNeighbours();
            //eliminate area, only walk through road.
            Collections.shuffle(neighbours, this.random);
            boolean found = false;
            for (EntityID next : neighbours) {
                if (seen.contains(next)) {
                    continue;
                }
                StandardEntity ar = context.getWorld().getEntity(next);
                if(ar instanceof Building)
                	continue;
                current = (Area)ar;
                found = true;
                break;
            }
            if (!found) {
                // We reached a dead-end.
                break;
            	}
        	}
        
        // A one-element path means not even the first step found a road, for example from a
        // building whose neighbours are all buildings; then a walk that may enter buildings is
        // tried instead.
        if(path.size()==1)
        	return getRandomExWalk();
        return path;
	}
	/**
	 * Same walk as getRandomWalk but any unseen neighbour is accepted, buildings included, so it
	 * can leave a building surrounded by buildings.
	 */
	private List<EntityID> getRandomExWalk() {
        List<EntityID> path = new ArrayList<EntityID>();
        Set<EntityID> seen = new HashSet<EntityID>();
        Area current = getMyPosition();
        for (int i = 0; i < RANDOM_WALK_LENGTH; ++i) {
            path.add(current.getID());
            seen.add(current.getID());
            List<EntityID> neighbours = current.getNeighbours();
            Collections.shuffle(neighbours, this.random);
            boolean found = false;
            for (EntityID next : neighbours) {
                if (seen.contains(next)) {
                    continue;
                }
                StandardEntity ar = context.getWorld().getEntity(next);
                current = (Area)ar;
                found = true;
                break;
            	}
            if (!found) {
                // We reached a dead-end.
                break;
            	}
        	}
        return path;
	}	
	
	/**
	 * @param world
	 * @param moveRoute
	 * @return
	 * log.fatal(Illegal moveroute)
	 * check the moveroute that can walk through
	 */
	static public boolean checkMoveRoute(StandardWorldModel world, List<EntityID> moveRoute){
		// Three checks, each logging fatal and returning false on failure: the route must be
		// non-empty, every ID must be an Area, and each consecutive pair must share an edge. A
		// one-area route passes.
		if(moveRoute == null || moveRoute.size() == 0){
			log.fatal("Illegal moveroute, Null Pointer");
			return false;
		}
		for(EntityID id:moveRoute){
			if(!(world.getEntity(id) instanceof Area)){
				log.fatal("Illegal moveroute, ID:"+id+","+world.getEntity(id));
				return false;
			}
		}
		for(int i=0;i<moveRoute.size()-1;i++){
			Area from = (Area)world.getEntity(moveRoute.get(i));
			Area to = (Area)world.getEntity(moveRoute.get(i+1));
			Edge edge = from.getEdgeTo(to.getID());
			if(edge==null){
				log.fatal("Illegal moveroute, from:"+from+", to:"+to);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Estimates the cycle of death as hp/(dmg*1.05) added to timestamp; the 5% margin makes the
	 * estimate earlier. Example: hp 1000, dmg 10, timestamp 100 gives 1000/10.5 = 95, so 195. Zero
	 * damage gives the fixed 500 and negative hp gives -1.
	 */
	public int getDeathTimeNaive(int hp,int dmg,int timestamp){
		int deathTime;
		if(hp>=0){
			if(dmg!=0){
				deathTime = (int)((double)hp/(dmg*1.05));
				deathTime += timestamp;
			}
			else
				deathTime = 500;//final time
		}	
		else
			deathTime = -1;//he has died

		return deathTime;
	}
	
	/**
	 * Scans passable edges of the building in order and returns the first point
	 * GeoUtils.getPerpendicular gives from that edge and the building centre that lies inside a
	 * nearby road, with that road. Returns null if no edge yields one.
	 */
	public Pair<Point, Road> getPositionInRoadToMove(Building b){
		Edge edge = null;
		List<Road> roads = new ArrayList<Road>();
		for(Edge e : b.getEdges()){
			if(!e.isPassable()) continue;
			edge = e;
			roads = getRelatedRoad(edge);
			// An edge whose far side is not a Road has nothing to aim at.
			if(roads.isEmpty()) continue;
			
			Point pos = null;
			boolean hasPos = false;
			Road targetRoad = null;
			int distance = POSITION_IN_ROAD_TO_MOVE_DEFAULT_DISTANCE;
			// Distances tried are 5000, 2500, 1250 and 625; after a miss at 625 the distance
			// halves to 312, which is not above 500, so pos is cleared and the edge is given up.
			do{
				pos = GeoUtils.getPerpendicular(new Line(new Point(edge.getStartX(), edge.getStartY()), new Point(edge.getEndX(), edge.getEndY())), distance, new Point(b.getX(),b.getY()), false);
				if(pos != null){
					for (Road r : roads) {
						if (GeoUtils.inPolygon(r.getApexList(), pos.getX(), pos.getY())) {
							hasPos = true;
							targetRoad = r;
							break;
						}
					}
					if (!hasPos) {
						distance /= 2;
						if(distance > POSITION_IN_ROAD_TO_MOVE_MIN_DISTANCE) continue;
						pos = null;
					}
				}
				else{
					// A null perpendicular abandons this edge at once, without trying shorter
					// distances.
					log.error("getPerpendicular failed!");
				}
				break;
			}while(true);
			if(hasPos) return new Pair<Point, Road>(pos,targetRoad);
		}
		return null;
	}
	
	/**
	 * Gathers the Road across the edge, its Road neighbours, and their Road neighbours outside
	 * that first set. A second-ring road reached from several first-ring roads is added once per
	 * path, so the list can repeat entries. The list is empty when the neighbour is missing or not
	 * a Road.
	 */
	private List<Road> getRelatedRoad(Edge e){
		List<Road> rv = new ArrayList<Road>();
		HashSet<Road> roads = new HashSet<Road>();
		EntityID neighbourID = e.getNeighbour();
		if(neighbourID == null) {// It should not happen
			log.error("no neighbour found!");
			return rv;
		}
		StandardEntity neighbour = world.getEntity(neighbourID);
		if(neighbour instanceof Road){
			Road neighbourRoad = (Road)neighbour;
			rv.add(neighbourRoad);
			roads.add(neighbourRoad);
			for(EntityID id : neighbourRoad.getNeighbours()){
				StandardEntity entity = world.getEntity(id);
				if(entity instanceof Road){
					Road r = (Road)entity;
					rv.add(r);
					roads.add(r);
				}
			}
			// The set is only read here, never changed, so iterating it while adding to rv is
			// allowed.
			for (Road r : roads) {
				for (EntityID id : r.getNeighbours()) {
					StandardEntity entity = world.getEntity(id);
					if (entity instanceof Road && !roads.contains(entity)) {
						rv.add((Road) entity);
					}
				}
			}
			return rv;
		}
		else
			return rv;
	}
}
