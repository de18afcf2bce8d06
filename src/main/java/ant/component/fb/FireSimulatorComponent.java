/*
 * Keeps a fire estimate for every map building and advances it with a simple energy model. initial
 * builds one FireBuilding per building, runs their setup phases in order and derives one map-wide
 * difficulty figure, then drops wall data. Each update resets the lookahead counter, reads state,
 * applies recorded extinguishing water and pulls in observed conditions. It then corrects
 * estimates and their neighbours toward those observations, simulates one step and saves state. A
 * step burns fuel into energy, radiates energy to connected neighbours, then stamps estimated
 * ignition and burnout times, and getIgnitionTime and getBurntOutTime run more steps on demand.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.universal.BuildingConditionComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class FireSimulatorComponent implements AntComponent{

	private static Log log = LogFactory.getLog(FireSimulatorComponent.class);

	public static final float INITIAL_TEMP = 0;
	public static final float RADIATION_COEFFICENT = 0.011f;
	public static final float AIR_TO_AIR_COEFFICIENT = (float) 1.0;
	public static final float AIR_TO_BUILDING_COEFFICIENT = 0.0015f;
	public static final float TIME_STEP_LENGTH = 60; //60 second, 1 min
	/**
	 * Upper bound on steps simulated since the last update, shared by every lookahead query in
	 * that cycle.
	 */
	public static final int MAX_SIMULATE_TIME = 60;
	public static final float ENERGY_LOSS = (float) 0.86; 
	//Share of radiated energy that actually reaches the neighbouring buildings
	public static final int ABSOLUTE_TEMPERATURE = 273;
	/**
	 * Temperature at which each building's water need is sampled for the map-wide figure.
	 */
	private static final int AVERAGE_ON_FIRE_TEMPERATURE = 150; 
	/**
	 * Average neighbour distances strictly between this and the next bound count as a normal map
	 * and give a distance coefficient of exactly 1.
	 */
	private static final int MIN_NEIGHBOUR_DISTANCE_FOR_NORMAL_MAP = 15000;
	private static final int MAX_NEIGHBOUR_DISTANCE_FOR_NORMAL_MAP = 24000;
	/**
	 * Divisor for the distance coefficient outside the normal band, so an average of 30000 gives
	 * 1.5.
	 */
	private static final double BASE_NEIGHBOUR_DISTANCE = 20000;
	/**
	 * Divisor for the extinguish-time term: an average water need divided by max power of 0.7
	 * contributes 1 before weighting.
	 */
	private static final double BASE_EXTINGUISH_TIME = 0.7;
	private static final double NEIGHBOUR_DISTANCE_COEFFICIENT_WEIGHT = 0.8;// = 1-0.2
	/**
	 * Clamp bounds for the map-wide figure.
	 */
	private static final double MIN_WORLD_FIRE_BUILDING_SITUATION = 0.5;
	private static final double MAX_WORLD_FIRE_BUILDING_SITUATION = 3.5;

	/**
	 * One entry per building from the map basis, keyed by building id.
	 */
	private Map<EntityID, FireBuilding> fireBuildings;

	/**
	 * Steps simulated since the start of the current update; reset only in update and advanced in
	 * finishStep.
	 */
	private int simulateTime;
	private AgentContext context;
	private StandardWorldModel world;
	private BuildingConditionComponent bcc;
	private ExtinguishRecordComponent erc;
	/**
	 * Computed once in initial and always clamped to [0.5, 3.5].
	 */
	private double worldFireBuildingSituation;

	/**
	 * Each setup phase runs over every building before the next phase starts, so a phase can rely
	 * on the previous one being done for all buildings.
	 */
	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context=context;		
		this.world=world;	
		bcc=(BuildingConditionComponent) context.getAntComponentKit().getAntComponent(BuildingConditionComponent.class);
		this.erc=(ExtinguishRecordComponent)context.getAntComponentKit().getAntComponent(ExtinguishRecordComponent.class);
		fireBuildings=new HashMap<EntityID, FireBuilding>();
		for (Building b:context.getAntComponentKit().getAntMapBasisComponent().getBuildingSet()){
			fireBuildings.put(b.getID(), new FireBuilding(this,world,b));
		}

		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.initial();
		}

		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.initWallValues();
		}

		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.initialEnergyCorrectionCoefficent();
		}		
		// Must run while wall data still exists, since it averages wall lengths.
		this.worldFireBuildingSituation = calWorldFireBuildingSituation();
		
		// After setup the wall lists are gone and getWalls returns null.
		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.getWalls().clear();
			fireBuilding.setWalls(null);
		}
	}

	/**
	 * Blends two map averages: rv = (averageWater / maxPower / 0.7) * 0.2 + distanceCoefficient *
	 * 0.8, clamped to [0.5, 3.5]. Example: water over power of 1.4 and an average neighbour
	 * distance of 20000 give 0.4 + 0.8 = 1.2. Wall length and building size averages feed only the
	 * log line.
	 */
	private double calWorldFireBuildingSituation(){
		double averageWaterToExtinguish=0;
		double averageWallLength = 0;
		double averageBuildingSize = 0;
		double averageNeighbourDistance=0;
		int neighbourCount=0;		
		for (FireBuilding fireBuilding:fireBuildings.values()){
			averageWaterToExtinguish+=fireBuilding.getWaterQuantityToExtinguishWhenTemperatureIs(AVERAGE_ON_FIRE_TEMPERATURE);
			double wallLength = 0;
			for (Wall w:fireBuilding.getWalls()){
				wallLength += w.length;
			}
			wallLength /= (double)fireBuilding.getWalls().size();
			averageWallLength += wallLength;
			Building b = fireBuilding.getBuilding();
			
			int x = b.getX();
			int y = b.getY();
			int[] apex = b.getApexList();
			double buildingSize = 0;
			// The apex list holds x,y pairs; this sums the distance from the building's point to
			// each vertex.
			for (int i=0;i<apex.length-1;i+=2){
				buildingSize+=Math.hypot(x-apex[i], y-apex[i+1]);
			}
			// Dividing by apex.length and doubling divides by the vertex count, giving the mean
			// centre-to-vertex distance: four vertices at 100 each give 400 / 8 * 2 = 100.
			buildingSize = buildingSize / apex.length * 2;
			averageBuildingSize+=buildingSize;
			
			// Distances are averaged over all neighbour pairs rather than per building, so
			// buildings with many neighbours weigh more.
			for (FireBuilding neighbour: fireBuilding.getNearFireBuildings().keySet()){
				averageNeighbourDistance += Math.hypot(x-neighbour.getBuilding().getX(), y-neighbour.getBuilding().getY());
				neighbourCount++;
			}						
		}		
		averageWaterToExtinguish /= fireBuildings.size();
		averageBuildingSize /= fireBuildings.size();
		averageWallLength /= fireBuildings.size();
		averageNeighbourDistance /= neighbourCount;
		int maxWater = ConfigKey.getFireMaxWater(context.getConfig());
		int maxPower = ConfigKey.getFireMaxPower(context.getConfig());
		log.info("averageWaterToExtinguish:"+String.format("%.2f",averageWaterToExtinguish)
								+" maxWater:"+maxWater
								+" maxPower:"+maxPower
								+" agentToExtingusih:"+String.format("%.3f", (averageWaterToExtinguish/maxWater))
								+" timeToExtinguish:"+String.format("%.3f", (averageWaterToExtinguish/maxPower))
								+" averageWallLength:"+String.format("%.3f", averageWallLength)
								+" averageBuildingSize:"+String.format("%.3f", averageBuildingSize)
								+" averageNeighbourDistance:"+String.format("%.3f", averageNeighbourDistance));
		double neighbourDistanceCoefficient;
		// Inside the open band the coefficient is 1; outside it scales linearly, so 14000 gives
		// 0.7 and 24000 gives 1.2, a jump at the band edges.
		if (averageNeighbourDistance>MIN_NEIGHBOUR_DISTANCE_FOR_NORMAL_MAP && averageNeighbourDistance < MAX_NEIGHBOUR_DISTANCE_FOR_NORMAL_MAP){
			neighbourDistanceCoefficient = 1;
		}
		else{
			neighbourDistanceCoefficient = averageNeighbourDistance / BASE_NEIGHBOUR_DISTANCE;
		}
		
		double rv=averageWaterToExtinguish/maxPower / BASE_EXTINGUISH_TIME * (1.0-NEIGHBOUR_DISTANCE_COEFFICIENT_WEIGHT) 
					+ neighbourDistanceCoefficient * NEIGHBOUR_DISTANCE_COEFFICIENT_WEIGHT;
		if (rv<MIN_WORLD_FIRE_BUILDING_SITUATION){
			log.warn("calWorldFireBuildingSituation low:"+rv);
			rv = MIN_WORLD_FIRE_BUILDING_SITUATION;
		}
		else if (rv > MAX_WORLD_FIRE_BUILDING_SITUATION){
			log.warn("calWorldFireBuildingSituation high:"+rv);
			rv = MAX_WORLD_FIRE_BUILDING_SITUATION;
		}
		log.info("WorldFireBuildingSituation:"+rv);
		return rv;
	}
	
	
	/**
	 * Cooling and observed conditions are applied before the corrections, and the single simulated
	 * step runs on corrected values before state is saved.
	 */
	@Override
	public void update() {
		// Gives each cycle a fresh budget of MAX_SIMULATE_TIME steps, one of which update itself
		// spends.
		simulateTime=0;
		readState();
		cool();
		updateChangedBuildings();
		makeCorrection();				
		simulateOneStep();		
		saveState();

	}

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	/**
	 * Each call moves every building forward together and raises simulateTime by one.
	 */
	public void simulateOneStep(){				
		burn();
		exchangeBuilding();
		finishStep();
	}

	private void debugOut(){
		for (FireBuilding fireBuilding:fireBuildings.values())
		{log.info("debug @ "+context.getTimestamp()+" "+fireBuilding);}
	}

	/**
	 * Simulates further steps until the estimated burnout time is set or the per-cycle cap is
	 * reached, then returns it; it stays -1 if the cap comes first, and an unknown id gives 0.
	 * These steps also advance every other building's estimate.
	 */
	public int getBurntOutTime(EntityID buildngID){
		FireBuilding fireBuilding=fireBuildings.get(buildngID);
		if (fireBuilding == null){
			log.error("Invalid buildingID");
			return 0;
		}		

		while (fireBuilding.getEstiBurntoutTime()==-1 && simulateTime<MAX_SIMULATE_TIME){
			simulateOneStep();
		}
		return fireBuilding.getEstiBurntoutTime();		
	}

	/**
	 * Same lookahead as getBurntOutTime, stopping on the estimated ignition time.
	 */
	public int getIgnitionTime(EntityID buildngID){
		FireBuilding fireBuilding=fireBuildings.get(buildngID);
		if (fireBuilding == null){
			log.error("Invalid buildingID");
			return 0;
		}

		while (fireBuilding.getEstiIgnitionTime()==-1 && simulateTime<MAX_SIMULATE_TIME){
			simulateOneStep();
		}
		return fireBuilding.getEstiIgnitionTime();	
	}

	private void readState(){
		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.readState();
		}
	}

	/**
	 * Only buildings whose condition changed this cycle are refreshed, and each such building must
	 * be present in fireBuildings.
	 */
	private void updateChangedBuildings(){
		for (BuildingConditionComponent.BuildingCondition bc:bcc.getCurrentUpdatedConditions()){
			fireBuildings.get(bc.getBuilding().getID()).updateFromCondition();
		}	
	}
	
	/**
	 * For each observed building whose reported fieryness differs from its estimate, the energy
	 * gap is divided by 1 plus its correction coefficient and spread to unobserved neighbours by
	 * connection value. A gap of 1000 with coefficient 0.25 gives 800, so a neighbour with
	 * connection 0.1 gains 80 pending energy.
	 */
	public void makeCorrection(){
		for (FireBuilding fireBuilding:fireBuildings.values()){
		if (fireBuilding.isUpdated()){
			if (fireBuilding.getCondition().getFieryness() != fireBuilding.getEstiFieryness()){//if energy not changed(correct) or correct value dont need correct
				double dE = fireBuilding.getEnergy()-fireBuilding.getEstiEnergy();
				double pureEnergyD = dE / (1 + fireBuilding.getEnergyCorrectionCoefficent());
				Iterator<Map.Entry<FireBuilding, Float>> iter = fireBuilding.getNearFireBuildings().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<FireBuilding, Float> entry = iter.next();
					FireBuilding b=entry.getKey();
					Float connectedValue=entry.getValue();
					if (!b.isUpdated()){
						b.setEstiEnergyD(b.getEstiEnergyD()+pureEnergyD*connectedValue);
						// Observed neighbours are left alone; only unobserved ones take the share
						// and are flagged for the correctValues pass below.
						b.setCorrected(true);
					}	
				}
				fireBuilding.updateEstiValues();
			}
		}
		}
		
		// Pending shares are applied only to flagged, unobserved buildings.
		for (FireBuilding fireBuilding:fireBuildings.values()){
			if (fireBuilding.isCorrected()&&!fireBuilding.isUpdated()){
				fireBuilding.correctValues();
			}
		}
		SecondCorrection();
	}

	/**
	 * Spreads energy gaps one ring further: for observed and corrected buildings, each corrected,
	 * unobserved neighbour whose fieryness estimate changed passes its gap to its own uncorrected
	 * neighbours. Then any building holding pending energy is corrected.
	 */
	private void SecondCorrection(){		
		for (FireBuilding fireBuilding:fireBuildings.values()){
			if (fireBuilding.isUpdated() && fireBuilding.isCorrected()){
				for (FireBuilding nearBuilding:fireBuilding.getNearFireBuildings().keySet()){
					if (nearBuilding.isCorrected()&&!nearBuilding.isUpdated()){
						if (nearBuilding.getEstiFieryness()!=nearBuilding.getCurrentEstiFieryness()){
							double dE = nearBuilding.getEnergy()-nearBuilding.getEstiEnergy();
							double pureEnergyD = dE / (1 + nearBuilding.getEnergyCorrectionCoefficent());
							Iterator<Map.Entry<FireBuilding, Float>> iter = nearBuilding.getNearFireBuildings().entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<FireBuilding, Float> entry = iter.next();
								FireBuilding b=entry.getKey();
								Float connectedValue=entry.getValue();
								if (!b.isCorrected()){
									b.setEstiEnergyD(b.getEstiEnergyD()+pureEnergyD*connectedValue);
								}		
							}					
						}
					}		
				}	
			}
		}
		for (FireBuilding fireBuilding:fireBuildings.values()){
			if (fireBuilding.getEstiEnergyD()!=0){
				fireBuilding.correctValues();
			}
		}
		
		// Clearing here means the next cycle starts with no flags set.
		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.setUpdated(false);
			fireBuilding.setCorrected(false);
		}
	}

	private void saveState(){
		for (FireBuilding fireBuilding:fireBuildings.values()){
			fireBuilding.saveState();
		}
	}

	/**
	 * Applies recorded extinguishing water to each building; water not used up is written back so
	 * it carries into the next cycle, and a record is removed once none is left.
	 */
	private void cool(){
		Iterator<Map.Entry<EntityID , ExtinguishRecordComponent.WaterQuantity >> it = erc.getBuildingWaterQuanatityMap().entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<EntityID , ExtinguishRecordComponent.WaterQuantity> entry =it.next();
			ExtinguishRecordComponent.WaterQuantity wq=entry.getValue();
			int waterleft=fireBuildings.get(entry.getKey()).waterCool(wq.getQuantity());
			if  (waterleft<=0) it.remove();//there is no way eliminate all energy but cool to some extent,however this case might be true due to no cool in reality
			else wq.setQuantity(waterleft);
		}
	}

	/**
	 * A building at or above its ignition point with fuel left turns its per-step consumption into
	 * energy, capped by the fuel left: fuel 50 with consumption 80 burns 50, leaves 0 fuel and
	 * adds 50 energy.
	 */
	private void burn(){//should be the first phase
		for (FireBuilding b:fireBuildings.values()){
			if ((b.getEstiTemperature()>=b.getIgnitionPoint())
					&& (b.getEstiFuel()>0)) {
				float consumed=b.getEstiConsum();	
				if (consumed>b.getEstiFuel()) {//At this time wood is not enough but all consumed
					consumed=b.getEstiFuel();
					b.setEstiFuel(0);
					b.setEstiEnergy(b.getEstiEnergy()+consumed);

				}
				else {
					b.setEstiFuel(b.getEstiFuel()-consumed);
					b.setEstiEnergy(b.getEstiEnergy()+consumed);
				}
			}
		}
	}

	/**
	 * With AIR_TO_AIR_COEFFICIENT 1 the first loop sets air temperature to the average
	 * temperature; the second scales the rise above INITIAL_TEMP by ENERGY_LOSS, so an average of
	 * 100 ends at 86.
	 */
	private void airTempTransfer(){
		for (FireBuilding fireBuilding:fireBuildings.values()){
			double oldTemp=fireBuilding.getAirTemp();
			double newTemp=oldTemp + (fireBuilding.getAverageTemp()-oldTemp)*AIR_TO_AIR_COEFFICIENT;//remained average
			fireBuilding.setAirTemp(newTemp);			
			log.info("1NewTemp for "+fireBuilding.getBuilding().getID()+" is "+newTemp);
		}	


		for (FireBuilding fireBuilding:fireBuildings.values()){
			double deltaT=fireBuilding.getAirTemp()-INITIAL_TEMP;
			double newTemp=INITIAL_TEMP + relTemp(deltaT);
			fireBuilding.setAirTemp(newTemp);			
			log.info("2NewTemp for "+fireBuilding.getBuilding().getID()+" is "+newTemp);
		}

	}

	/**
	 * Moves each estimated temperature toward the average temperature by the fraction 0.09 /
	 * capacity and stores it back as energy = temperature * capacity; capacity 10 closes 0.9% of
	 * the gap.
	 */
	private void airEnergyTransfer(){
		log.info("In airEnergyTransfer");
		for (FireBuilding fireBuilding:fireBuildings.values()){
			double T = fireBuilding.getEstiTemperature();
			double dT = fireBuilding.getAverageTemp() - T;
			float coefficient = 0.09f / fireBuilding.getCapacity();
			T += dT * coefficient;
			fireBuilding.setEstiEnergy(T*fireBuilding.getCapacity());
			log.info("New temp for " + fireBuilding.getBuilding().getID() +" is "+ T);
		}

	}

	private double relTemp(double deltaT){
		return deltaT * ENERGY_LOSS;
	}

	/**
	 * Every building first radiates, parking what each neighbour receives in that neighbour's
	 * pending delta while losing the full amount itself. Only then are the deltas added to
	 * energies and zeroed, so no incoming energy reaches estimated energy until all buildings have
	 * radiated. Example: 1000 radiated over a connection of 0.05 gives 1000 * 0.05 * 0.86 = 43.
	 */
	private void exchangeBuilding(){		
		for (FireBuilding fireBuilding:fireBuildings.values()){
			double radEn = fireBuilding.getEstiRadiationEnergy();
			Iterator<Map.Entry<FireBuilding,Float>> it=fireBuilding.getNearFireBuildings().entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<FireBuilding,Float> entry=it.next();
				FireBuilding b=entry.getKey();
				double oldEnergy=b.getEstiEnergyD();
				double connectionValue=entry.getValue();
				double transfer=radEn*connectionValue*ENERGY_LOSS;
				double sum=oldEnergy+transfer;
				b.setEstiEnergyD(sum);
			}
			fireBuilding.setEstiEnergy(fireBuilding.getEstiEnergy()-radEn);
		}	
		for (FireBuilding b:fireBuildings.values()){
			b.setEstiEnergy(b.getEstiEnergy()+b.getEstiEnergyD());
			b.setEstiEnergyD(0);
		}
	}

	/**
	 * Times are stamped with the timestamp plus simulateTime before it is incremented, so the step
	 * inside update stamps the current timestamp; a time already set, meaning not negative, is
	 * kept.
	 */
	private void finishStep(){		
		Iterator<Map.Entry<EntityID,FireBuilding>> i=fireBuildings.entrySet().iterator();
		while (i.hasNext()){								
			FireBuilding fireBuilding=i.next().getValue();	
			fireBuilding.correctValues();//just double-check

			if (fireBuilding.getEstiFieryness()==8 && fireBuilding.getEstiBurntoutTime()<0){
				fireBuilding.setEstiBurntoutTime(context.getTimestamp() + simulateTime);
			}
			if (fireBuilding.isEstiOnFire() && fireBuilding.getEstiIgnitionTime()<0){
				fireBuilding.setEstiIgnitionTime(context.getTimestamp() + simulateTime);
			}		
		}

		simulateTime++;
	}

	public FireBuilding getFireBuilding(EntityID id){
		return fireBuildings.get(id);
	}
	
	/**
	 * Returns non-refuge buildings within range whose last observed condition is on fire and at
	 * most recentLevel timesteps old: at timestamp 50 with recentLevel 3, a condition from 47
	 * qualifies and one from 46 does not.
	 */
	public List<FireBuilding> getBurningBuildingsInRange(EntityID currentLocation , int range , int recentLevel){
		ArrayList<FireBuilding> burningBuildings = new ArrayList<FireBuilding>();
		
		for (StandardEntity entity : world.getObjectsInRange(currentLocation, range)){
			if (entity instanceof Building && !(entity instanceof Refuge)){
				FireBuilding fireBuilding = getFireBuilding(entity.getID());
				if (fireBuilding == null){
					log.warn("FireBuilding not found:"+entity);
					continue;
				}
				if (fireBuilding.getCondition().isOnFire() 
						&& context.getTimestamp() - fireBuilding.getCondition().getTimestamp() <=recentLevel){
					burningBuildings.add(fireBuilding);
				}
			}
		}
		
		return burningBuildings;
	}

	/**
	 * Unlike the range query, this accepts only fieryness exactly 1 and skips buildings with no
	 * condition yet.
	 */
	public List<FireBuilding> getRecentlyBurningBuildings(int recentLevel){
		ArrayList<FireBuilding> burningBuildings = new ArrayList<FireBuilding>();
		for (FireBuilding fireBuilding : fireBuildings.values()){
			BuildingConditionComponent.BuildingCondition condition = fireBuilding.getCondition();
			if (condition != null && condition.getFieryness() == 1){
				if (context.getTimestamp() - fireBuilding.getCondition().getTimestamp() <=recentLevel){
					burningBuildings.add(fireBuilding);
				}
			}
			else{
				continue;
			}
		}
		return burningBuildings;
	}
	
	/**
	 * HashMap.values() is a live view of the map, not a copy.
	 */
	public Collection<FireBuilding> getAllFireBuildings(){
		return fireBuildings.values();
	}

	int getSimulateTime(){
		return simulateTime;
	}

	int getCurrentTime(){
		return context.getTimestamp();
	}

	/**
	 * A null building gives null and an error log.
	 */
	BuildingConditionComponent.BuildingCondition getBuildingCondition(Building building) {
		if (building!=null){
			return bcc.getBuildingCondition(building.getID());
		}
		else {
			log.error("getBuildingCondition for null building!");
			return null;
		}
	}
	
	public double getWorldFireBuildingSituation(){
		return this.worldFireBuildingSituation;
	}
}
