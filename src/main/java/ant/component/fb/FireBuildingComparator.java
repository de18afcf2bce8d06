/*
 * Ranks fire buildings for a fire brigade agent by one integer cost, where lower means a better
 * target; compare subtracts two costs, so an ascending sort puts the cheapest building first. The
 * constructor reads the fire reach from config, the in-sight building map from the change-set
 * component and the extinguish record component from the agent's kit. cost then adds penalties for
 * distance beyond reach, fieryness, stale data, burning neighbours, time since ignition, burnt
 * fuel, heat and being out of sight. The total is clamped at zero and truncated to an int.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.job.fb.BuidlingQualification;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.utils.geo.GeoUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class FireBuildingComparator implements Comparator<FireBuilding> {

	private static Log log = LogFactory.getLog(FireBuildingComparator.class);

	private static final int EXTINGUISH_TIME_COEFFICENT = 5;
	
	private static final int MIN_EXTINGUISH_TIME_FOR_BONUS = 2;
	private static final int EXTINGUISH_TIME_BONUS = 12;

	private static final double MAX_DISTANCE_RANK_RATE_FOR_BONUS = 0.3;
	private static final int BONUS_FOR_DISTANCE_RANK = 100;

	private static final double MIN_DISTANCE_RANK_RATE_FOR_PUNISHMENT = 0.7;
	private static final int PUNISHMENT_FOR_DISTANCE_RANK = 500;

	private static final int MIN_ACTIVE_FIREBRIGADE_NUM_FOR_BONUS_AND_PUNISHMENT = 5;

	private static final double AGENT_SPEED = 40000.0;

	private static final double SHOULD_MOVE_COST = 30;
	
	private static final double PER_MOVE_COST = 15;
	
	private static final double NOT_IN_CHANGESET_COST = 45;
	
	private static final double NOT_IN_SMALL_HULL_COST = 37.5;
	
	private AgentContext context;
	
	private ExtinguishRecordComponent erc;

	private Map<EntityID,StandardEntity> buildingsInSight;
	
	private int fireMaxDistance;

	public FireBuildingComparator(AgentContext context) {
		this.context = context;
		ChangeSetDetailComponent csd = context.getAntComponentKit()
				.getChangeSetDetailComponent();

		// Buildings within this distance of the agent add no movement penalty in cost.
		this.fireMaxDistance = ConfigKey.getFireMaxDistance(context.getConfig());
		buildingsInSight = csd.getEntitiesInSightMap(StandardEntityURN.BUILDING);
		
		this.erc = (ExtinguishRecordComponent) context
				.getAntComponentKit().getAntComponent(
						ExtinguishRecordComponent.class);

	}
	
	@Override
	public int compare(FireBuilding o1, FireBuilding o2) {
		// Both costs are non-negative ints, so the subtraction cannot overflow; a negative result
		// orders o1 first.
		return cost(o1)-cost(o2);
	}
	
	public int cost(FireBuilding fireBuilding){
		FireBrigade me = (FireBrigade) context.getHuman();
		Building building = fireBuilding.getBuilding();
		BuildingConditionComponent.BuildingCondition condition = fireBuilding.getCondition();
		BuidlingQualification qualification = fireBuilding.getQualification();
		
		double cost = 0;

		erc.getExtinguishRecord(building.getID());


		// Buildings outside the small hull get a flat penalty of 37.5.
		if(!qualification.isInSmallHull()){
			cost += NOT_IN_SMALL_HULL_COST;
			qualification.getDistanceToNearestEdge();
			qualification.getHullRadius();
		}
		
		
		double distance = GeoUtils.dist(me.getX(), me.getY(),
				building.getX(), building.getY());
		// Only the distance past the fire reach is charged; e.g. 60000 beyond reach gives
		// timeToMove 1.5, the second tier, so 1.5*15*1.2 = 27, plus 30 for having to move, 57 in
		// all.
		if (distance > (fireMaxDistance)) {
			
			double timeToMove = (distance-fireMaxDistance)/AGENT_SPEED;
			
			double distanceCost = 0;
			if(timeToMove<=0.5){
				distanceCost = timeToMove*PER_MOVE_COST*0.8;
			}else if (timeToMove <=2){
				distanceCost = timeToMove*PER_MOVE_COST*1.2;
			}else if(timeToMove <=4){
				distanceCost = timeToMove*PER_MOVE_COST*1.6;
			}else{
				distanceCost = timeToMove*PER_MOVE_COST*2.2;
			}
			cost += distanceCost+SHOULD_MOVE_COST;
		}
		// Each fieryness step above 1 adds 40, each estimated fieryness step above 1 adds 30, and
		// each timestep since the condition was recorded adds 1, so stale information ranks lower.
		cost += 40*(condition.getFieryness()-1);
		cost += context.getTimestamp() - condition.getTimestamp();
		cost += 30*(fireBuilding.getCurrentEstiFieryness()-1);
		cost += 10*fireBuilding.getHitRate();
		Iterator<Map.Entry<FireBuilding, Float>>iter
						= fireBuilding.getNearFireBuildings().entrySet().iterator();
		// Each nearby fire building adds 10 per estimated fieryness step above 1, weighted by its
		// float in the map, but only while this building's own condition is on fire.
		while(iter.hasNext()){
			Map.Entry<FireBuilding,Float> entry = iter.next();
			FireBuilding fb = entry.getKey();
			if(condition.isOnFire()){
			cost += 10*(fb.getCurrentEstiFieryness()-1)*
					entry.getValue();
			}
		}
		
		
		// -1 marks an unknown ignition time; otherwise each timestep since ignition adds 10.
		if(fireBuilding.getIgnitionTime()!=-1){
			cost += 10*(context.getTimestamp() - fireBuilding.getIgnitionTime());
		}
		
		
		// The burnt fraction (1 minus fuel rate) is scaled by initial fuel/8000 + 20 and capped at
		// 70; e.g. fuel rate 0.5 with initial fuel 160000 gives 0.5*40 = 20.
		cost += Math.min(70, ((1.0f-fireBuilding.getFuelRate())
					*(fireBuilding.getInitFuel()/8000+20)));

		
		// Heat above the ignition point adds 7.5, 15 or 22.5 in bands above 80, 200 and 500.
		double dTemperature = fireBuilding.getCurrentEstiTemperature()
				-fireBuilding.getIgnitionPoint();
		
		if (dTemperature>500){
			cost += 22.5;				// it is too hot
		}else if (dTemperature>200){
			cost += 15;					// it is very hot
		}else if (dTemperature>80){
			cost += 7.5;				// it is already heated
		}
		
		if(buildingsInSight.get(building.getID())==null){
			
		cost += NOT_IN_CHANGESET_COST;		//building is out of our range of view
			
		}
		
		// Clamping before truncation keeps every cost non-negative, which keeps the subtraction in
		// compare within int range.
		cost = cost<0?0:cost;

		return (int) cost;
	}
	
}
