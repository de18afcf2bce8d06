/*
 * Sorts the entities in each cycle's change set into per-type maps and detects which of them
 * really differ from what was last recorded for them. On every update the change set is first
 * grouped by type into the in-sight maps. Each entity is then compared with its stored property
 * snapshot to fill the changed maps, and only after that are the snapshots created or refreshed.
 * The snapshot classes record, per entity kind, the handful of properties whose comparison decides
 * "changed". Callers read the in-sight, agent and changed views between updates.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.Property;

public class ChangeSetDetailComponent implements AntComponent{
	private static Log log = LogFactory.getLog(ChangeSetDetailComponent.class);
	private AgentContext context;
	private StandardWorldModel world;
	/**
	 * Persistent per-type history of every entity ever seen; entries are added or refreshed but
	 * never removed, so an entity that leaves sight is compared against its last snapshot when it
	 * reappears.
	 */
	private Map<StandardEntityURN, Map<EntityID, EntityHistoryInfo>> previousEntitiesInSight = buildPreviousEntitiesInSightMap();
	/**
	 * Rebuilt each cycle from the current change set only; the inner map instances are kept and
	 * just cleared.
	 */
	private Map<StandardEntityURN, Map<EntityID, StandardEntity>> entitiesInSight = buildEntityMap();
    /**
     * Subset of the in-sight entities whose tracked properties differ from their snapshot (or that
     * have none), plus the roads their changed blockades sit on; rebuilt each cycle.
     */
    private Map<StandardEntityURN, Map<EntityID, StandardEntity>> entitiesChanged = buildEntityMap();

    /**
     * Must hold exactly the same eleven keys as buildEntityMap, because the update code looks up
     * the history map for every in-sight key and dereferences the result without a null check.
     */
    private Map<StandardEntityURN, Map<EntityID, EntityHistoryInfo>> buildPreviousEntitiesInSightMap() {
    	Map<StandardEntityURN, Map<EntityID, EntityHistoryInfo>> map = new HashMap<>();
        map.put(StandardEntityURN.ROAD, 		    new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.BLOCKADE, 		new HashMap<EntityID, EntityHistoryInfo>());

        map.put(StandardEntityURN.BUILDING, 		new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.REFUGE, 		    new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.FIRE_STATION,     new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.AMBULANCE_CENTRE, new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.POLICE_OFFICE,    new HashMap<EntityID, EntityHistoryInfo>());

        map.put(StandardEntityURN.CIVILIAN, 		new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.FIRE_BRIGADE,     new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.AMBULANCE_TEAM,   new HashMap<EntityID, EntityHistoryInfo>());
        map.put(StandardEntityURN.POLICE_FORCE,     new HashMap<EntityID, EntityHistoryInfo>());
        return map;
    }

    private Map<StandardEntityURN, Map<EntityID, StandardEntity>> buildEntityMap() {
    	Map<StandardEntityURN, Map<EntityID, StandardEntity>> map = new HashMap<>();
        map.put(StandardEntityURN.ROAD, 		    new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.BLOCKADE, 		new HashMap<EntityID, StandardEntity>());

        map.put(StandardEntityURN.BUILDING, 		new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.REFUGE, 		    new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.FIRE_STATION,     new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.AMBULANCE_CENTRE, new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.POLICE_OFFICE,    new HashMap<EntityID, StandardEntity>());

        map.put(StandardEntityURN.CIVILIAN, 		new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.FIRE_BRIGADE,     new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.AMBULANCE_TEAM,   new HashMap<EntityID, StandardEntity>());
        map.put(StandardEntityURN.POLICE_FORCE,     new HashMap<EntityID, StandardEntity>());
        return map;
    }

    /**
     * Empties each inner map but keeps it, so the key set stays fixed and maps handed out by the
     * getters are the same objects that later refills reuse.
     */
    private void clearEntityMap(Map<StandardEntityURN, Map<EntityID, StandardEntity>> entityMap) {
    	for(Map<EntityID, StandardEntity> m:entityMap.values())
    		m.clear();
    }

    /**
     * Builds one line per type followed by one tab-indented "id:entity" line per entry; order
     * follows HashMap iteration and is not stable.
     */
    public String printEnitityMap(Map<StandardEntityURN, Map<EntityID, StandardEntity>> entityMap) {
        String info = "";

        for(Iterator<Entry<StandardEntityURN, Map<EntityID, StandardEntity>>> it = entityMap.entrySet().iterator();
                it.hasNext();) {
            Entry<StandardEntityURN, Map<EntityID, StandardEntity>> entry = it.next();
            info += "\n" + entry.getKey();
            for(Iterator<Entry<EntityID, StandardEntity>> innerIt = entry.getValue().entrySet().iterator();
                    innerIt.hasNext();) {
                Entry<EntityID, StandardEntity> innerEntry = innerIt.next();
                info += "\n\t" + innerEntry.getKey() + ":" + innerEntry.getValue();
            }
        }
        return info;
    }

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
    	this.context = context;
		this.world = world;
	}

	@Override
	public void update() {
		// The order of the three steps matters: changes must be computed against the old snapshots
		// before updatePreviousEntitesInSight overwrites them, otherwise every entity would
		// compare equal to itself.
		ChangeSet changeSet = context.getChangeSet();
		updateEntitesInSight(changeSet);
		updateEntitiesChanged();
		updatePreviousEntitesInSight();

		Set<EntityID> deletedEntities = changeSet.getDeletedEntities();
		deletedEntities.size();
	}

	public void debug() {
		String info = "";
    	info += "\n******************************entitiesChanged******************************" + printEnitityMap(entitiesChanged);
    	log.info(info);
	}

	/**
	 * Copies the current state of every in-sight entity into the history, creating a snapshot for
	 * first-seen ids and refreshing the existing one (with the current timestamp) otherwise.
	 */
	private void updatePreviousEntitesInSight() {
		for(Iterator<Entry<StandardEntityURN, Map<EntityID, StandardEntity>>> it = entitiesInSight.entrySet().iterator();
				it.hasNext();) {
			Entry<StandardEntityURN, Map<EntityID, StandardEntity>> entry = it.next();
			Map<EntityID, StandardEntity> map = entry.getValue();
			Map<EntityID, EntityHistoryInfo> preMap = previousEntitiesInSight.get(entry.getKey());

			for(Iterator<Entry<EntityID, StandardEntity>> innerIt = map.entrySet().iterator();
					innerIt.hasNext();) {
				Entry<EntityID, StandardEntity> innerEntry = innerIt.next();
				EntityID id = innerEntry.getKey();
				StandardEntity entity = innerEntry.getValue();
				EntityHistoryInfo preValue = preMap.get(id);

				if(preValue == null)
					preMap.put(id, getEntityHistoryInfo(entity));
				else
					preValue.update(context.getTimestamp(), entity);
			}
		}
	}

	/**
	 * Picks the snapshot class by URN: all five building-like types share BuildingHistoryInfo and
	 * all four human types share HumanHistoryInfo, so each class compares only the properties
	 * common to its group.
	 */
	private EntityHistoryInfo getEntityHistoryInfo(StandardEntity entity) {
		int updateTime = context.getTimestamp();
		switch(entity.getStandardURN()) {
			case ROAD:
				return new RoadHistoryInfo(updateTime, (Road)entity);
			case BLOCKADE:
				return new BlockadeHistoryInfo(updateTime, (Blockade)entity);
			case BUILDING:
			case REFUGE:
			case FIRE_STATION:
			case AMBULANCE_CENTRE:
			case POLICE_OFFICE:
				return new BuildingHistoryInfo(updateTime, (Building)entity);
			case CIVILIAN:
			case FIRE_BRIGADE:
			case AMBULANCE_TEAM:
			case POLICE_FORCE:
				return new HumanHistoryInfo(updateTime, (Human)entity);
			// Not reached from update, since only the eleven URNs handled above are ever stored in
			// the in-sight maps.
			default:
				return null;
		}
	}

	/**
	 * The entity stored is the world model's object for the id, not the change set's property
	 * list, so later comparisons read the world model's current values.
	 */
	public void updateEntitesInSight(ChangeSet changeSet) {
		clearEntityMap(entitiesInSight);
		Set<EntityID> changedEntities = changeSet.getChangedEntities();
		for(EntityID id:changedEntities) {
			StandardEntityURN urn = StandardEntityURN.fromString(changeSet.getEntityURN(id));
			Map<EntityID, StandardEntity> map = entitiesInSight.get(urn);

			// A URN outside the eleven tracked types has no bucket; it is logged and the entity is
			// left out of every view.
			if(map != null)
				map.put(id, world.getEntity(id));
			else
				log.error("UnKnown URN:" + urn);
		}
	}

	/**
	 * An entity counts as changed when it has no snapshot yet (first sighting) or its snapshot
	 * reports a difference.
	 */
	private void updateEntitiesChanged() {
		clearEntityMap(entitiesChanged);

		for(Iterator<Entry<StandardEntityURN, Map<EntityID, StandardEntity>>> it = entitiesInSight.entrySet().iterator();
				it.hasNext();) {
			Entry<StandardEntityURN, Map<EntityID, StandardEntity>> entry = it.next();
			StandardEntityURN urn = entry.getKey();

			Map<EntityID, EntityHistoryInfo> preMap= previousEntitiesInSight.get(urn);
			Map<EntityID, StandardEntity> changedMap = entitiesChanged.get(urn);

			for(Iterator<Entry<EntityID, StandardEntity>> innerIt = entry.getValue().entrySet().iterator();
					innerIt.hasNext();) {
				Entry<EntityID, StandardEntity> innerEntry = innerIt.next();
				EntityID id = innerEntry.getKey();
				StandardEntity value = innerEntry.getValue();
				EntityHistoryInfo preValue = preMap.get(id);

				if(preValue == null || preValue.hasBeenUpdated(value))
					changedMap.put(id, value);
			}
		}

		// a road holding a changed blockade counts as changed too
		Map<EntityID, StandardEntity> roadsChangedMap = entitiesChanged.get(StandardEntityURN.ROAD);
		// The blockade's position is taken as the road id; containsKey keeps a road already
		// recorded, and roads added here need not be in sight themselves.
		for(StandardEntity entity:entitiesChanged.get(StandardEntityURN.BLOCKADE).values()) {
			EntityID r = ((Blockade)entity).getPosition();
			if(!roadsChangedMap.containsKey(r))
				roadsChangedMap.put(r, world.getEntity(r));
		}
	}

    /**
     * Returns the internal map itself, so its contents are cleared and refilled on the next
     * update.
     */
    public Map<EntityID, StandardEntity> getEntitiesInSightMap(StandardEntityURN urn) {
        return entitiesInSight.get(urn);
    }

    /**
     * Copies the values into a new list, so later clears do not empty what the caller holds; a
     * single-argument call resolves to this overload rather than the varargs one.
     */
    public List<StandardEntity> getEntitiesInSight(StandardEntityURN urn) {
    	return new ArrayList<>(entitiesInSight.get(urn).values());
    }

    /**
     * Concatenates the buckets in argument order; unknown URNs are logged and skipped rather than
     * failing the call.
     */
    public List<StandardEntity> getEntitiesInSight(StandardEntityURN ...urns) {
        List<StandardEntity> rv = new ArrayList<>();

        for (StandardEntityURN urn : urns) {
        	Map<EntityID, StandardEntity> map = entitiesInSight.get(urn);
        	if(map != null)
        		rv.addAll(map.values());
        	else
        		log.error("UnKnown URN:" + urn);
        }
        return rv;
    }

    /**
     * Civilians are not included; only the three agent types are requested.
     */
    public List<Human> getAgentsInSight() {
        return getAgentsInSight(StandardEntityURN.FIRE_BRIGADE, StandardEntityURN.POLICE_FORCE, StandardEntityURN.AMBULANCE_TEAM);
    }

    /**
     * Each argument must be one of the three agent types; any other URN, including CIVILIAN,
     * throws and discards whatever was already gathered.
     */
    public List<Human> getAgentsInSight(StandardEntityURN ...urns) {
        List<Human> rv = new ArrayList<>();
        for (StandardEntityURN urn : urns) {
            if (urn == StandardEntityURN.FIRE_BRIGADE || urn == StandardEntityURN.POLICE_FORCE || urn == StandardEntityURN.AMBULANCE_TEAM) {
            	Map<EntityID, StandardEntity> map = entitiesInSight.get(urn);
            	for (StandardEntity entity : map.values()) {
            		Human h = (Human) entity;
	                rv.add(h);
	            }
            }
            else {
            	throw new IllegalArgumentException("urn:" + urn + " illegal!");
            }
        }
        return rv;
    }

    /**
     * Returns the live internal map, valid only until the next update.
     */
    public Map<EntityID, StandardEntity> getChangedEntities(StandardEntityURN urn) {
        return entitiesChanged.get(urn);
    }


    /**
     * Logs the raw change set with the agent's own timestamp, position and coordinates, listing
     * the deleted ids and each changed entity's changed properties.
     */
    public void printChangeSet() {
        ChangeSet changeSet = context.getChangeSet();
    	String info = "changeSet @ " + context.getTimestamp() + " in position " + context.getHuman().getPosition() + "[" + context.getHuman().getX() + "," + context.getHuman().getY() +"]";

    	Set<EntityID> deletedEntities = changeSet.getDeletedEntities();
    	info += "\ndeletedEntities:" + deletedEntities;

        for(EntityID id:changeSet.getChangedEntities()) {
        	Set<Property> changedProperties = changeSet.getChangedProperties(id);
        	String urn = changeSet.getEntityURN(id);
        	info += "\nid:" + id + " " + urn +"\n\tchangedProperties:";
        	for(Property p: changedProperties) {
    			info += "\n\t\t" + p;
    		}
        }
        log.info(info);
    }

    /**
     * Snapshot of the properties used to decide whether an entity changed between sightings;
     * subclasses store one entity kind each.
     */
    private abstract static class EntityHistoryInfo {
    	/**
    	 * Marks a property that was undefined when the snapshot was taken; because the marker is
    	 * an ordinary int, a defined value of -1 followed by an undefined one compares as
    	 * unchanged.
    	 */
    	protected static final int INVALID_INT_VALUE = -1;
        private int updateTime;

        public EntityHistoryInfo(int updateTime) {
            this.updateTime = updateTime;
        }

        public int getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(int updateTime) {
            this.updateTime = updateTime;
        }

        public abstract boolean hasBeenUpdated(StandardEntity entity);
        public abstract void update(int time, StandardEntity entity);
    }

    /**
     * Tracks position, movement and health fields; a change in any one of the nine makes the whole
     * human count as changed.
     */
    private static class HumanHistoryInfo extends EntityHistoryInfo {
        private int x;
        private int y;
        private EntityID position;
        private int travelDistance;
        private int direction;
        private int stamina;
        private int hp;
        private int damage;
        private int buriedness;

        public HumanHistoryInfo(int updateTime, Human h) {
            super(updateTime);
            setHuman(h);
        }

        private void setHuman(Human h) {
            x = h.isXDefined() ? h.getX() : INVALID_INT_VALUE;
            y = h.isYDefined() ? h.getY() : INVALID_INT_VALUE;
            // An undefined position is stored as an id wrapping the marker value so it can be
            // compared via getValue below.
            position = h.isPositionDefined() ? h.getPosition() : new EntityID(INVALID_INT_VALUE);
            travelDistance = h.isTravelDistanceDefined() ? h.getTravelDistance() : INVALID_INT_VALUE;
            direction = h.isDirectionDefined() ? h.getDirection() : INVALID_INT_VALUE;
            stamina = h.isStaminaDefined() ? h.getStamina() : INVALID_INT_VALUE;
            hp = h.isHPDefined() ? h.getHP() : INVALID_INT_VALUE;
            damage = h.isDamageDefined() ? h.getDamage() : INVALID_INT_VALUE;
            buriedness = h.isBuriednessDefined() ? h.getBuriedness() : INVALID_INT_VALUE;
        }

        /**
         * For each field, a difference is either a defined value unlike the stored one, or an
         * undefined value where a defined one was stored; e.g. stored hp 10000 and current HP 9800
         * returns true at the hp check.
         */
        @Override
        public boolean hasBeenUpdated(StandardEntity entity) {
            Human h = (Human)entity;
            if((h.isXDefined()               && h.getX() != x)
            || (!h.isXDefined()              && x != INVALID_INT_VALUE)
            || (h.isYDefined()               && h.getY() != y)
            || (!h.isYDefined()              && y != INVALID_INT_VALUE)
            || (h.isPositionDefined()        && !h.getPosition().equals(position))
            || (!h.isPositionDefined()       && position.getValue() != INVALID_INT_VALUE)
            || (h.isTravelDistanceDefined()  && h.getTravelDistance() != travelDistance)
            || (!h.isTravelDistanceDefined() && travelDistance != INVALID_INT_VALUE)
            || (h.isDirectionDefined()       && h.getDirection() != direction)
            || (!h.isDirectionDefined()      && direction != INVALID_INT_VALUE)
            || (h.isStaminaDefined()         && h.getStamina() != stamina)
            || (!h.isStaminaDefined()        && stamina != INVALID_INT_VALUE)
            || (h.isHPDefined()              && h.getHP() != hp)
            || (!h.isHPDefined()             && hp != INVALID_INT_VALUE)
            || (h.isDamageDefined()          && h.getDamage() != damage)
            || (!h.isDamageDefined()         && damage != INVALID_INT_VALUE)
            || (h.isBuriednessDefined()      && h.getBuriedness() != buriedness)
            || (!h.isBuriednessDefined()     && buriedness != INVALID_INT_VALUE)) {
                return true;
            }
            return false;
        }

        @Override
        public void update(int time, StandardEntity entity) {
            setUpdateTime(time);
            setHuman((Human)entity);
        }
    }

    /**
     * Snapshot holds the road's blockade id list, or null when that property is undefined.
     */
    private static class RoadHistoryInfo extends EntityHistoryInfo {
        private List<EntityID> blockades;

        public RoadHistoryInfo(int updateTime, Road r) {
            super(updateTime);
            setRoad(r);
        }

        public void setRoad(Road r) {
            if(r.isBlockadesDefined()) {
                // The list is copied into a new ArrayList so the snapshot keeps its own list
                // object.
                blockades = new ArrayList<>(r.getBlockades());
            }
            else {
                blockades = null;
            }
        }

        /**
         * List.equals compares in order, so the same blockades in a different order, e.g. [A,B]
         * then [B,A], count as a change.
         */
        @Override
        public boolean hasBeenUpdated(StandardEntity entity) {
            Road r = (Road)entity;
            if(                                                (
                (r.isBlockadesDefined()    && !r.getBlockades().equals(blockades))
            || (!r.isBlockadesDefined()   && blockades != null)
                )) {
                return true;
            }
            return false;
        }

        @Override
        public void update(int time, StandardEntity entity) {
            super.setUpdateTime(time);
            setRoad((Road)entity);
        }
    }

    /**
     * Tracks only the fire-related fields of any building-like entity.
     */
    private static class BuildingHistoryInfo extends EntityHistoryInfo {
        private int ignition;
        private int fieryness;
        private int temperature;

        public BuildingHistoryInfo(int updateTime, Building b) {
            super(updateTime);
            setBuilding(b);
        }

        private void setBuilding(Building b) {
            // The boolean ignition is encoded as 1 or 0 so the marker -1 can stand for undefined
            // in the same int field.
            ignition = b.isIgnitionDefined() ? (b.getIgnition() ? 1 : 0) : INVALID_INT_VALUE;
            fieryness = b.isFierynessDefined() ? b.getFieryness() : INVALID_INT_VALUE;
            temperature = b.isTemperatureDefined() ? b.getTemperature() : INVALID_INT_VALUE;
        }

        @Override
        public boolean hasBeenUpdated(StandardEntity entity) {
            Building b = (Building)entity;
            if((b.isIgnitionDefined()           && (b.getIgnition() ? 1 : 0) != ignition)
            || (!b.isIgnitionDefined()          && ignition != INVALID_INT_VALUE)
            || (b.isFierynessDefined()          && b.getFieryness() != fieryness)
            || (!b.isFierynessDefined()         && fieryness != INVALID_INT_VALUE)
            || (b.isTemperatureDefined()        && b.getTemperature() != temperature)
            || (!b.isTemperatureDefined()       && temperature != INVALID_INT_VALUE)) {
                return true;
            }
            return false;
        }

        @Override
        public void update(int time, StandardEntity entity) {
        	setUpdateTime(time);
        	setBuilding((Building)entity);
        }
    }

    /**
     * Tracks the blockade's outline coordinates and its repair cost.
     */
    private static class BlockadeHistoryInfo extends EntityHistoryInfo {
        private int[] apexes;
        private int repairCost;

        public BlockadeHistoryInfo(int updateTime, Blockade b) {
            super(updateTime);
            setBlockade(b);
        }

        private void setBlockade(Blockade b) {
            apexes = b.isApexesDefined() ? b.getApexes() : null;
            repairCost = b.isRepairCostDefined() ? b.getRepairCost() : INVALID_INT_VALUE;
        }

        @Override
        public boolean hasBeenUpdated(StandardEntity entity) {
            Blockade b = (Blockade)entity;
            // Apexes are compared by length first and then element by element, returning at the
            // first mismatch; e.g. a stored outline of 8 ints against a current one of 10 is a
            // change without scanning.
            if(b.isApexesDefined()) {
                int[] _apexes = b.getApexes();
                if(apexes == null || apexes.length != _apexes.length)
                    return true;
                else {
                    for(int i = 0; i < apexes.length; ++i)
                        if(apexes[i] != _apexes[i])
                            return true;
                }
            }
            else if(apexes != null)
                return true;

            // Reached only when the apexes match, so repair cost decides the remaining case.
            if((b.isRepairCostDefined() && b.getRepairCost() != repairCost)
            || (!b.isRepairCostDefined() && repairCost != INVALID_INT_VALUE)) {
                return true;
            }
            return false;
        }

        @Override
        public void update(int time, StandardEntity entity) {
            setUpdateTime(time);
            setBlockade((Blockade)entity);
        }
    }
}
