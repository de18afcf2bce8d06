/*
 * Takes a one-time snapshot of the world's agents, areas, roads, refuges and buildings in initial,
 * storing each group as a read-only set ordered by EntityComparatorById. It then gives every area
 * and every agent a dense integer label, which is its index in an ID list sorted with
 * EntityIDComparator, and keeps a map from ID back to label. update does nothing, so all sets,
 * lists and labels stay fixed after initial. The getters hand out these shared read-only views to
 * other components.
 */
package ant.map.component;

import static rescuecore2.standard.entities.StandardEntityURN.AMBULANCE_CENTRE;
import static rescuecore2.standard.entities.StandardEntityURN.AMBULANCE_TEAM;
import static rescuecore2.standard.entities.StandardEntityURN.BUILDING;
import static rescuecore2.standard.entities.StandardEntityURN.FIRE_BRIGADE;
import static rescuecore2.standard.entities.StandardEntityURN.FIRE_STATION;
import static rescuecore2.standard.entities.StandardEntityURN.POLICE_FORCE;
import static rescuecore2.standard.entities.StandardEntityURN.POLICE_OFFICE;
import static rescuecore2.standard.entities.StandardEntityURN.REFUGE;
import static rescuecore2.standard.entities.StandardEntityURN.ROAD;

import ant.AgentContext;
import ant.AntComponent;
import ant.utils.comparator.EntityComparatorById;
import ant.utils.comparator.EntityIDComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AntMapBasisComponent implements AntComponent {
	private static final Log log = LogFactory.getLog(AntMapBasisComponent.class);
	private AgentContext context;
	private StandardWorldModel world;

	/**
	 * Police forces, fire brigades and ambulance teams together; pfSet, atSet and fbSet hold each
	 * kind on its own.
	 */
	private Set<Human> agentSet;
	private Set<Human> pfSet,atSet;
	private Set<FireBrigade> fbSet;
	/**
	 * Buildings, the three kinds of centre or office, refuges and roads; only these entity types
	 * are counted as areas.
	 */
	private Set<Area> areaSet;
	private Set<Road> roadSet;
	private Set<Refuge> refugeSet;
	private Set<Building> buildingSet;

	/**
	 * Index i of each list holds the entity ID whose label is i.
	 */
	private List<EntityID> areaLabelList,agentLabelList;
	/**
	 * Inverse of the label lists, mapping an entity ID to its index.
	 */
	private Map<EntityID, Integer> areaLabelMap,agentLabelMap;



	//AntComponent override methods ============================================
	@Override
	public String getComponentName() {
		return AntMapBasisComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		// Must run first, because both labelling methods read areaSet and agentSet.
		initialEntitySet();
		initialLabelAreaID();
		initialLabelAgentID();
		log.info("World contains: " + areaSet.size() + " areas, " + roadSet.size() + " roads, " + buildingSet.size()
				+ " buildings");
	}

	@Override
	public void update() {
	}


	/**
	 * Labels agents by sorted position; if sorting yields IDs [3, 7, 12], then ID 3 gets label 0,
	 * ID 7 gets 1 and ID 12 gets 2.
	 */
	private void initialLabelAgentID(){
		agentLabelList = new ArrayList<EntityID>();
		agentLabelMap = new HashMap<EntityID, Integer>();
		
		for(Human human:agentSet){
			agentLabelList.add(human.getID());
		}
		Collections.sort(agentLabelList, new EntityIDComparator());
		// Callers of getAgentLabelList receive this read-only view, so labels cannot be shifted by
		// outside edits.
		agentLabelList = Collections.unmodifiableList(agentLabelList);

		for(int i=0;i<agentLabelList.size();i++){
			agentLabelMap.put(agentLabelList.get(i), i);
		}
	}


	/**
	 * Same scheme as the agent labels, covering every area, so labels run from 0 to getAreaSize()
	 * - 1.
	 */
	private void initialLabelAreaID() {
		areaLabelList = new ArrayList<EntityID>();
		areaLabelMap = new HashMap<EntityID, Integer>();
		for(Area area:areaSet){
			areaLabelList.add(area.getID());
		}
		Collections.sort(areaLabelList, new EntityIDComparator());
		areaLabelList = Collections.unmodifiableList(areaLabelList);

		for(int i=0;i<areaLabelList.size();i++){
			areaLabelMap.put(areaLabelList.get(i), i);
		}
	}



	private void initialEntitySet() {
		// A TreeSet with this comparator keeps the agents in comparator order, so iteration order
		// does not depend on the world model's order.
		agentSet = new TreeSet<Human>(new EntityComparatorById());
		for (StandardEntity e : world.getEntitiesOfType(POLICE_FORCE, FIRE_BRIGADE,
				AMBULANCE_TEAM)) {
			agentSet.add((Human) e);
		}
		// The field is swapped for a read-only view, so the getter's callers cannot add or remove
		// members.
		agentSet = Collections.unmodifiableSet(agentSet);

		pfSet = new TreeSet<Human>(new EntityComparatorById());
		for (StandardEntity e : world.getEntitiesOfType(POLICE_FORCE)) {
			pfSet.add((Human) e);
		}
		pfSet = Collections.unmodifiableSet(pfSet);

		atSet = new TreeSet<Human>(new EntityComparatorById());
		for (StandardEntity e : world.getEntitiesOfType(AMBULANCE_TEAM)) {
			atSet.add((Human) e);
		}
		atSet = Collections.unmodifiableSet(atSet);

		fbSet = new TreeSet<FireBrigade>(new EntityComparatorById());
		for (StandardEntity e : world.getEntitiesOfType(FIRE_BRIGADE)) {
			fbSet.add((FireBrigade) e);
		}
		fbSet = Collections.unmodifiableSet(fbSet);


		areaSet = new TreeSet<Area>(new EntityComparatorById());
		for (StandardEntity e : world.getEntitiesOfType(BUILDING,
				AMBULANCE_CENTRE, FIRE_STATION, POLICE_OFFICE, REFUGE, ROAD)) {
			areaSet.add((Area) e);
		}
		areaSet = Collections.unmodifiableSet(areaSet);

		roadSet = new TreeSet<Road>(new EntityComparatorById());
		for (StandardEntity e : world.getEntitiesOfType(ROAD)) {
			roadSet.add((Road) e);
		}
		roadSet = Collections.unmodifiableSet(roadSet);
		
		refugeSet = new TreeSet<Refuge>(new EntityComparatorById());
		for(StandardEntity e:world.getEntitiesOfType(REFUGE)){
			refugeSet.add((Refuge) e);
		}
		refugeSet = Collections.unmodifiableSet(refugeSet);


		buildingSet = new TreeSet<Building>(new EntityComparatorById());
		// Covers the same types as areaSet except roads, so buildingSet plus roadSet together make
		// up areaSet.
		for (StandardEntity e : world.getEntitiesOfType(BUILDING,
				AMBULANCE_CENTRE, FIRE_STATION, POLICE_OFFICE, REFUGE)) {
			buildingSet.add((Building) e);
		}
		buildingSet = Collections.unmodifiableSet(buildingSet);
	}



	//Getters & Setter =========================================================


	public Set<Human> getAgentSet() {
		return agentSet;
	}

	public Set<Human> getPfSet() {
		return pfSet;
	}

	public Set<Human> getAtSet() {
		return atSet;
	}

	public Set<FireBrigade> getFbSet() {
		return fbSet;
	}

	public Set<Area> getAreaSet() {
		return areaSet;
	}
	public int getAreaCount(){
		return areaSet.size();
	}

	public Set<Road> getRoadSet() {
		return roadSet;
	}
	public int getRoadCount(){
		return roadSet.size();
	}

	public Set<Building> getBuildingSet() {
		return buildingSet;
	}
	public int getBuildingCount(){
		return buildingSet.size();
	}
	
	public Set<Refuge> getRefugeSet(){
		return refugeSet;
	}


	public int getAreaLabel(EntityID areaId){
		// The map yields null for an ID outside areaSet, and unboxing that null to int throws
		// NullPointerException.
		return areaLabelMap.get(areaId);
	}

	public int getAgentLabel(EntityID agentId){
		// Likewise throws NullPointerException for an ID that is not an agent in agentSet.
		return agentLabelMap.get(agentId);
	}

	public List<EntityID> getAreaLabelList(){
		return areaLabelList;
	}
	public List<EntityID> getAgentLabelList(){
		return agentLabelList;
	}
	
	public int getAreaSize(){
		return areaSet.size();
	}
	
	public int getAgentSize(){
		return agentSet.size();
	}

}
