/*
 * Scores fire buildings for a fire brigade agent from the fire simulator's estimates, starting at
 * a base of 200 so that awards can be subtracted, then clamping at zero; compare subtracts two
 * scores, so an ascending sort puts the cheapest target first. The constructor reads the fire
 * reach, the in-sight building map, and the fire simulator and fire confirm components, and it
 * scales the movement and out-of-sight costs by the world fire situation. cost adds distance and
 * fieryness penalties and subtracts awards for recently ignited, heating and partly burnt
 * buildings. It then adds hit-rate, temperature, out-of-sight and confirmation costs.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.UpdateSource;
import ant.utils.geo.GeoUtils;

import java.util.Comparator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityConstants;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class FireBuildingComparatorWithFSC implements Comparator<FireBuilding> {

	private static Log log = LogFactory.getLog(FireBuildingComparatorWithFSC.class);

	/**
	 * Base score from which awards are subtracted; totals below zero are clamped to zero at the
	 * end of cost.
	 */
	private static final double INITIAL_COST = 200;
	private static final double AGENT_SPEED = 40000.0;

	private static final double BASE_PER_MOVE_COST = 10;
	private static final double SHOULD_MOVE_COST = 22;
	private static final double MAX_DISTANCE_COST = 100;

	private static final double NOT_IN_CHANGESET_COST = 12;
	
	/**
	 * Events at most this many timesteps old count as recent for the ignition and freshness
	 * checks.
	 */
	private static final int RECENT_UPDATE_TIME_MAX = 4;

	private static final double MAX_FUEL_VALUE_FOR_IGNITION_BUILDING = 4*1e6;
	private static final double IGNITION_BUILDING_MAX_COST = 25;
	/**
	 * Fuel per award point: 4e6/25 = 160000, so a building holding 4e6 fuel reaches the cap of 25.
	 */
	private static final double IGNITION_BUILDING_FUEL_COEFFICIENT =
			MAX_FUEL_VALUE_FOR_IGNITION_BUILDING/IGNITION_BUILDING_MAX_COST;
	private static final double IGNITION_BUILDING_MIN_COST = 6;
	
	private static final double MAX_FUEL_VALUE_FOR_ESTI_IGNITION_BUILDING = 4*1e6;
	private static final double ESTI_IGNITION_BUILDING_MAX_COST = 25;
	private static final double ESTI_IGNITION_BUILDING_FUEL_COEFFICIENT =
			MAX_FUEL_VALUE_FOR_ESTI_IGNITION_BUILDING/ESTI_IGNITION_BUILDING_MAX_COST;
	private static final double ESTI_IGNITION_BUILDING_MIN_AWARD = 6;

	
	private static final double MAX_FUEL_VALUE_FOR_HEATING_BUILDING = 4*1e6;
	private static final double RECENT_UPDATED_HEATING_BUILDING_MAX_COST = 78;
	private static final double RECENT_UPDATED_HEATING_BUILDING_FUEL_COEFFICIENT = 51282.05128205128;
	private static final double DEFAULT_HEATING_BUILDING_MAX_COST = 65;
	private static final double DEFAULT_HEATING_BUILDING_FUEL_COEFFICIENT = 61538.46153846154;
	private static final double HEATING_BUILDING_MIN_COST = 20;
	
	private static final double MAX_FUEL_VALUE_FOR_BURNING_BUILDING = 4*1e6;
	private static final double BURNING_BUILDING_MAX_COST = 80;
	private static final double BURNING_BUILDING_MIN_COST = 36;
	private static final double BURNING_BUILDING_FUEL_COEFFICIENT = 68965.5172413793;
	
	private static final double MAX_FUEL_VALUE_FOR_INFERNO_BUILDING = 4*1e6;
	private static final double INFERNO_BUILDING_MAX_COST = 60;
	private static final double INFERNO_BUILDING_MIN_COST = 25;
	private static final double INFERNO_BUILDING_FUEL_COEFFICIENT = 94117.64705882352;
  
	private static final double MAX_FUEL_LEFT_VALUE_FOR_AWARD = 4*1e6;
	private static final double FUEL_LEFT_MAX_AWARD	= 40;
	/**
	 * Each unit of burnt fuel subtracts 1e-5, so 4e6 burnt fuel reaches the cap of 40.
	 */
	private static final double FUEL_LEFT_COEFFICIENT = 1e-05;
	
	private static final float MAX_TEMPERATURE = 400;
	private static final float TEMPERATURE_COEFFICIENT = 12.5f;
	
	private static final int lOW_TEMPERATURE = 180;
	private static final double LOW_TEMPERATURE_AWARD = 15;
	
	private static final double IN_SIGHT_HEATING_BUILDING_AWARD = 25;
	private static final double JUST_NOTICED_HEATING_BUILDING_AWARD = 18;
	
	private static final double CONFIRM_COST = 22;
	private static final int HIT_RATE_COEFFICIENT = 18;
	
	private AgentContext context;
	
	private FireSimulatorComponent fsc;
	private FireConfirmComponent fcc;
	
	private Map<EntityID,StandardEntity> buildingsInSight;
	
	private int fireMaxDistance;
	
	private double perMoveCost;
	private double notInChangeSetCost;
	private double shouldMoveCost;
	private double maxDistanceCost;
	
	
	public FireBuildingComparatorWithFSC(AgentContext context) {
		this.context = context;
		ChangeSetDetailComponent csd = context.getAntComponentKit()
				.getChangeSetDetailComponent();

		this.fireMaxDistance = ConfigKey.getFireMaxDistance(context.getConfig());
		buildingsInSight = csd.getEntitiesInSightMap(StandardEntityURN.BUILDING);
		
		this.fsc = (FireSimulatorComponent) context.getAntComponentKit().getAntComponent(FireSimulatorComponent.class);
		this.fcc = (FireConfirmComponent) context.getAntComponentKit().getAntComponent(FireConfirmComponent.class);
		
		double worldFireBuildingSituation = fsc.getWorldFireBuildingSituation();
		// Above 1 the world situation is damped: 3 gives 0.5*3+0.5 = 2, so perMoveCost becomes 20
		// and shouldMoveCost 44; at or below 1 it is used as is, e.g. 0.6 gives perMoveCost 6.
		double coefficient = ( worldFireBuildingSituation>1?0.5*worldFireBuildingSituation+0.5:worldFireBuildingSituation );
		perMoveCost = BASE_PER_MOVE_COST*coefficient;
		shouldMoveCost = SHOULD_MOVE_COST*coefficient;
		maxDistanceCost = MAX_DISTANCE_COST*coefficient;
		notInChangeSetCost = NOT_IN_CHANGESET_COST*coefficient;

	}
	
	@Override
	public int compare(FireBuilding o1, FireBuilding o2) {
		// Scores are non-negative ints, so the difference cannot overflow; a negative result
		// orders o1 first.
		return cost(o1)-cost(o2);
	}
	
	public int cost(FireBuilding fireBuilding){
		double cost = INITIAL_COST;

		FireBrigade me = (FireBrigade) context.getHuman();
		Building building = fireBuilding.getBuilding();
		BuildingConditionComponent.BuildingCondition condition = fireBuilding.getCondition();
		
		//check if it is near
		double distance = GeoUtils.dist(me.getX(), me.getY(),
				building.getX(), building.getY());
		if (distance > (fireMaxDistance)) {

			// Travel time past the fire reach is multiplied by tiers from 0.4 to 1.0; e.g. 100000
			// past reach with coefficient 1 gives 2.5, the third tier, so 2.5*10*0.8 = 20, plus 22
			// for having to move.
			double timeToMove = (distance-fireMaxDistance)/AGENT_SPEED;
			
			double distanceCost = 0;
			if(timeToMove<=0.5){
				distanceCost = timeToMove*perMoveCost*0.4;
			}else if (timeToMove <=2){
				distanceCost = timeToMove*perMoveCost*0.6;
			}else if(timeToMove <=4){
				distanceCost = timeToMove*perMoveCost*0.8;
			}else{
				distanceCost = timeToMove*perMoveCost*1.0;
			}
			
			// The cap is the constant 100, applied before the move cost is added, so the distance
			// part totals at most 100 plus shouldMoveCost.
			if(distanceCost>MAX_DISTANCE_COST){
				distanceCost = MAX_DISTANCE_COST;
			}
			
			cost += distanceCost+shouldMoveCost;

		}
		
		StandardEntityConstants.Fieryness currentEstiFieryness 
										= fireBuilding.getCurrentEstiFierynessEnum();
		float currentEstiFuel = fireBuilding.getCurrentEstiFuel();
		float initFuel = fireBuilding.getInitFuel();
		
		//lower cost for buildings that ignited recently
		if((currentEstiFieryness==StandardEntityConstants.Fieryness.HEATING)
					&&(context.getTimestamp()-fireBuilding.getIgnitionTime())<=
					RECENT_UPDATE_TIME_MAX){
			
			// A heating building ignited within 4 timesteps gets fuel/160000, capped at 25 and
			// raised to at least 6; e.g. 2e6 estimated fuel subtracts 12.5.
			double award = Math.min(IN_SIGHT_HEATING_BUILDING_AWARD, 
					currentEstiFuel/IGNITION_BUILDING_FUEL_COEFFICIENT);
			cost -= Math.max(award, IGNITION_BUILDING_MIN_COST);
		}else if ((fireBuilding.getEstiIgnitionTime()!=-1)&& 
				(context.getTimestamp()-fireBuilding.getEstiIgnitionTime())<=
				RECENT_UPDATE_TIME_MAX){
			
			// Otherwise a building with a known estimated ignition time (not -1) that falls within
			// 4 timesteps gets the same kind of award, based on the estimate.
			double award = Math.min(ESTI_IGNITION_BUILDING_MAX_COST, 
					currentEstiFuel/ESTI_IGNITION_BUILDING_FUEL_COEFFICIENT);
			cost -= Math.max(award, ESTI_IGNITION_BUILDING_MIN_AWARD);
		}
				
		// Condition data recorded within 4 timesteps counts as fresh, and fresh heating buildings
		// use the larger cap of 78.
		boolean isRecentlyUpdated = (context.getTimestamp()-condition.getTimestamp())
											<=RECENT_UPDATE_TIME_MAX;
		//heating buildings get an award, burning and inferno buildings a cost
		if (currentEstiFieryness==StandardEntityConstants.Fieryness.HEATING){
			
			double award = 0;
			if(isRecentlyUpdated){	
				award = Math.min(RECENT_UPDATED_HEATING_BUILDING_MAX_COST
						, currentEstiFuel/RECENT_UPDATED_HEATING_BUILDING_FUEL_COEFFICIENT);
				
			} else {
				award = Math.min(DEFAULT_HEATING_BUILDING_MAX_COST,
						currentEstiFuel/DEFAULT_HEATING_BUILDING_FUEL_COEFFICIENT);
			}
			// The floor of 20 applies to both caps; e.g. 1e6 fuel on a fresh record gives about
			// 19.5, which the floor raises to 20.
			cost -= Math.max(award, HEATING_BUILDING_MIN_COST);

		}else if (currentEstiFieryness==StandardEntityConstants.Fieryness.BURNING){
			
			// Burning buildings add initial fuel over the coefficient, clamped to the range 36 to
			// 80; e.g. 3e6 initial fuel adds about 43.5. Fieryness values other than heating,
			// burning and inferno add nothing here.
			double dCost = initFuel/BURNING_BUILDING_FUEL_COEFFICIENT;
			
			if(dCost>BURNING_BUILDING_MAX_COST){
				dCost =BURNING_BUILDING_MAX_COST;
			}else if(dCost < BURNING_BUILDING_MIN_COST){
				dCost = BURNING_BUILDING_MIN_COST;
			}
			cost += dCost;
					
		}else if (currentEstiFieryness==StandardEntityConstants.Fieryness.INFERNO){
			
			// Inferno uses the same scheme with the range 25 to 60, so it can add less than
			// burning; e.g. 3e6 initial fuel adds about 31.9.
			double dCost = initFuel/INFERNO_BUILDING_FUEL_COEFFICIENT;
			
			if(dCost>INFERNO_BUILDING_MAX_COST){
				dCost = INFERNO_BUILDING_MAX_COST;
			}else if(dCost < INFERNO_BUILDING_MIN_COST){
				dCost = INFERNO_BUILDING_MIN_COST;
			}
			cost += dCost;
			
		}
		
		//higher hit rate raises the cost
		cost += HIT_RATE_COEFFICIENT * fireBuilding.getHitRate();

		//put some punishment for buildings with higher temperature
		if(currentEstiFieryness==StandardEntityConstants.Fieryness.HEATING){
			
			double dTemperature = fireBuilding.getCurrentEstiTemperature()
					-fireBuilding.getIgnitionPoint();
			
			// Heat above the ignition point adds at most 400/12.5 = 32, and a building below its
			// ignition point gets a negative term; e.g. 100 over adds 8 and, being under 180, also
			// subtracts 15.
			cost += Math.min(MAX_TEMPERATURE, dTemperature)/TEMPERATURE_COEFFICIENT;
			
			if(dTemperature<lOW_TEMPERATURE){
				cost -= LOW_TEMPERATURE_AWARD;
			}

		}
		
		//lower cost for buildings that have already burnt more fuel
		float fuelLeft = initFuel-currentEstiFuel;
		// fuelLeft is the fuel already burnt, initial minus current estimate; e.g. 1.5e6 burnt
		// subtracts 15.
		cost -= Math.min(FUEL_LEFT_MAX_AWARD, 
				fuelLeft*FUEL_LEFT_COEFFICIENT);
		
		//building is not in sight
		if(buildingsInSight.get(building.getID())==null){
			// This cost was scaled by the world fire coefficient in the constructor.
			cost += notInChangeSetCost;
		}
		
		//just noticed this heating building? 
		//good chance to get some points!
		if((condition.getTimestamp() == context.getTimestamp())&& 
				(condition.getUpdateSource()==UpdateSource.ChangeSet) &&
				condition.getFierynessEnum()==StandardEntityConstants.Fieryness.HEATING){
			
			// A building seen this very timestep through the change set while heating subtracts
			// 25; otherwise a heating condition up to 2 timesteps old subtracts 18. Both checks
			// use the recorded condition, not the simulator estimate used above.
			cost -= IN_SIGHT_HEATING_BUILDING_AWARD;
			
		}else if((context.getTimestamp()-condition.getTimestamp())<=2&&
				condition.getFierynessEnum()==StandardEntityConstants.Fieryness.HEATING){
			
			cost -= JUST_NOTICED_HEATING_BUILDING_AWARD;
			
		}
					
		// Buildings whose condition the confirm component wants checked again cost 22 more.
		if(fcc.shouldConfirmBuildingCondition(fireBuilding)){
			cost += CONFIRM_COST;
		}	
		// Clamped to zero and truncated, so scores are non-negative ints and the subtraction in
		// compare stays within int range.
		cost = (int) (cost<0?0:cost);
		return (int) (cost);
	}
}
