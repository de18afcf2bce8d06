/*
 * Keeps the ambulance team's exploration record. At initial it gathers every building in the world
 * except refuges into an Exploration, ordered by BuildingDistanceComparator on this agent. Each
 * update marks as explored any unexplored building that the LocationMapComponent shows visited at
 * least once, or that BuildingWithNoCivilianComponent reports. Beside this it holds locations
 * reported unreachable, each with the latest time given for it; callers fill this through
 * addUnreachableLocation and read it whole or filtered by age. initial must run before any other
 * call, because both component references and both collections are created there.
 */
package ant.component.at;

import ant.AgentContext;
import ant.AntComponent;
import ant.agent.job.at.BuildingDistanceComparator;
import ant.component.universal.BuildingWithNoCivilianComponent;
import ant.component.universal.LocationMapComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * Record of the ambulance team's exploration: the buildings still to explore (nearest first) and the
 * locations found unreachable, with the time they were last found so.
 * A building is explored once an agent has been in it or it is known to hold no civilian.
 */
public class ExplorationRecordComponent implements AntComponent {
	private static final Log log = LogFactory.getLog(ExplorationRecordComponent.class);

	private LocationMapComponent lmc;
	private BuildingWithNoCivilianComponent bwnc;

	private Exploration<Building> explorationBuilding;
	/**
	 * Maps each location to the time passed in its latest addUnreachableLocation call; a repeated
	 * call for the same location overwrites the earlier time.
	 */
	private Map<StandardEntity, Integer> unreachableLocations;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		lmc = context.getAntComponentKit().getLocationMapComponent();
		bwnc = context.getAntComponentKit().getBuildingWithNoCivilianComponent();

		List<Building> buildings = new ArrayList<Building>();
		for (StandardEntity next : world) {
			if (next instanceof Building && !(next instanceof Refuge)) {
				buildings.add((Building) next);
			}
		}
		explorationBuilding = new Exploration<Building>(buildings, new BuildingDistanceComparator(context.getHuman()));
		unreachableLocations = new HashMap<StandardEntity, Integer>();
	}

	@Override
	public void update() {
		// getUnexploredEntities returns a sorted copy, so setExplored can remove from the
		// underlying set inside this loop without disturbing the iteration.
		for (Building b : explorationBuilding.getUnexploredEntities()) {
			LocationMapComponent.AreaNode node = lmc.getAreaNode(b.getID());
			if ((node != null && node.getVisitCount() > 0) || bwnc.isBuildingWithNoCivilian(b.getID())) {
				explorationBuilding.setExplored(b);
				log.debug("explored " + b.getID());
			}
		}
	}

	public Exploration<Building> getExplorationBuilding() {
		return explorationBuilding;
	}

	public Collection<StandardEntity> getUnreachableLocation() {
		// The key set is a live view of the map, so later additions show up in it.
		return unreachableLocations.keySet();
	}

	/** the unreachable locations last marked before time */
	public Collection<StandardEntity> getUnreachableLocationOlderThan(int time) {
		List<StandardEntity> ret = new ArrayList<StandardEntity>();
		for (Map.Entry<StandardEntity, Integer> entry : unreachableLocations.entrySet()) {
			// The test is strictly older, so a location marked exactly at time is left out: marked
			// at 40 and asked with 40, it is not returned.
			if (entry.getValue() < time) {
				ret.add(entry.getKey());
			}
		}
		return ret;
	}

	public void addUnreachableLocation(StandardEntity location, int time) {
		unreachableLocations.put(location, time);
	}
}
