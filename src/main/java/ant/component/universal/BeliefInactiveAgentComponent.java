/*
 * Guesses which agents have not moved from their start area. At initial every agent in the map
 * basis becomes a candidate, with its start area as its allowed place. Where several agents share
 * a start area, that area's neighbours are allowed too. Each update drops a candidate the first
 * time its last known location falls outside its allowed places, and dropped agents never return.
 * Before step 7 the getters return null and isInactive returns UNKNOWN.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.component.AntMapBasisComponent;
import ant.utils.CounterSet;
import ant.utils.DimBool;
import ant.utils.LazyMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

@Deprecated
public class BeliefInactiveAgentComponent implements AntComponent {

	@Override
	public String getComponentName() {
		return BeliefInactiveAgentComponent.class.getName();
	}

	private static final Log log = LogFactory.getLog(BeliefInactiveAgentComponent.class);

	private final static int TRIGGER_TIME = 7;

	private AgentContext context;

	private AgentLocationComponent alc;
	private AntMapBasisComponent amb;

	/**
	 * Agents still believed inactive, mapped to their start area; it only shrinks, and callers of
	 * getInactiveMap see it live.
	 */
	private Map<EntityID, EntityID> initPosition;
	/**
	 * Allowed places per agent, fixed after initial.
	 */
	private Map<EntityID, Set<EntityID>> initInactivePositions;
	private Set<EntityID> candiate;

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.alc = context.getAntComponentKit().getAgentLocationComponent();
		this.amb = context.getAntComponentKit().getAntMapBasisComponent();
		this.candiate = new HashSet<EntityID>();
		this.initPosition = new HashMap<EntityID, EntityID>();
		this.initInactivePositions = new LazyMap<EntityID, Set<EntityID>>() {
			@Override
			public Set<EntityID> createValue() {
				return new HashSet<EntityID>();
			}
		};

		// Counts agents per start area; for example, two agents starting in the same area give 2
		// there, so both also accept its neighbours.
		CounterSet<EntityID> loccount = new CounterSet<EntityID>();
		for (Human atid : amb.getAgentSet()) {
			loccount.inc(atid.getPosition());
		}

		for (Human h : context.getAntComponentKit().getAntMapBasisComponent()
				.getAgentSet()) {
			candiate.add(h.getID());
			initPosition.put(h.getID(), h.getPosition());
			initInactivePositions.get(h.getID()).add(h.getPosition());
			// shared start positions also accept the neighbouring areas
			if (loccount.count(h.getPosition()) > 1)
				initInactivePositions.get(h.getID()).addAll(
						((Area) h.getPosition((WorldModel) world)).getNeighbours());
		}
	}

	@Override
	public void update() {
		Iterator<EntityID> iter = candiate.iterator();
		while (iter.hasNext()) {
			EntityID h = iter.next();
			if (initPosition.containsKey(h)) {
				EntityID where = alc.getAgentLastLocation(h);
				// One observation outside the allowed places is enough to drop the agent for good.
				if (!initInactivePositions.get(h).contains(where)) {
					initPosition.remove(h);
					iter.remove();
				}
			}
		}
	}

	/**
	 * @return Map<Agent,Position>
	 */
	public Map<EntityID, EntityID> getInactiveMap() {
		if (context.getTimestamp() >= TRIGGER_TIME)
			return initPosition;
		else
			return null;
	}

	/**
	 * @return Map<Agent,Set<Position>>
	 */
	public Map<EntityID, Set<EntityID>> getInactivePlacesMap() {
		if (context.getTimestamp() >= TRIGGER_TIME)
			return initInactivePositions;
		else
			return null;
	}

	/**
	 * @param id
	 * @return limited by the DimBool
	 */
	public DimBool isInactive(EntityID id) {
		// This agent, when it is a police force with buriedness 0, is reported as not inactive
		// regardless of the map.
		if (id.equals(context.getAgentID())
				&& context.getAgentType() == StandardEntityURN.POLICE_FORCE
				&& context.getHuman().isBuriednessDefined()
				&& context.getHuman().getBuriedness() == 0)
			return DimBool.FALSE;
		// Before TRIGGER_TIME the map is null, giving UNKNOWN; afterwards, membership decides TRUE
		// or FALSE.
		Map<EntityID, EntityID> tmp = getInactiveMap();
		if (tmp == null)
			return DimBool.UNKNOWN;
		else if (tmp.containsKey(id))
			return DimBool.TRUE;
		else
			return DimBool.FALSE;
	}
}
