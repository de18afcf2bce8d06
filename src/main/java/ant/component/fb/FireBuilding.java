/*
 * Holds three sets of fire values. The observed ones (energy, fuel) are set from the
 * BuildingCondition by updateFromCondition. The esti* ones are what FireSimulatorComponent changes
 * while stepping. The current* copies are taken by saveState and restored by readState, so a run
 * of esti* changes can be undone. The constructor derives capacity and initial fuel from the
 * ground area; initial builds the walls and a neighbour list by range; initWallValues, which reads
 * every neighbour's walls, replaces that list with ray-hit shares. Equality and hash go by
 * building ID only.
 */
package ant.component.fb;

import ant.agent.job.fb.BuidlingQualification;
import ant.component.universal.BuildingConditionComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityConstants;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 一栋建筑的火情模型(RCRS火灾模拟器的能量/燃料/墙/射线连接值模型).
 * 观测值(energy, fuel)来自BuildingCondition, 估计值(esti*)由FireSimulatorComponent推演, 
 * current*是上一次真实推演后保存的估计值. 射线以建筑ID为种子, 每个消防员算出的连接值相同, 分出的火团也相同.
 */
public class FireBuilding {

	private static final Log log = LogFactory.getLog(FireBuilding.class);

	// Building has no floors or material here: one floor of the fire simulator's wooden building
	private static final float FLOOR_HEIGHT = 3;
	private static final float THERMO_CAPACITY = 1.1f;
	private static final float FUEL_DENSITY = 2400;
	private static final float IGNITION_POINT = 47;
	private static final float BURN_RATE = 0.15f;
	private static final float MIN_BURN_RATE = 0.005f;
	private static final double STEFAN_BOLTZMANN_CONSTANT = 0.000000056704;
	private static final double WATER_COEFFICIENT = 20;
	/**
	 * Neighbour search radius in mm, widened for each building by its farthest apex distance from
	 * the centre.
	 */
	private static final int NEAR_BUILDING_RANGE = 80000;
	// fuel share bounds of the fieryness bands 1/5, 2/6, 3/7
	private static final float[] FUEL_BANDS = { 1f, 0.66f, 0.33f, 0f };

	/**
	 * Orders by building ID value, giving a fixed order that does not depend on hash-map
	 * iteration.
	 */
	static final Comparator<FireBuilding> ID_COMPARATOR = new Comparator<FireBuilding>() {
		@Override
		public int compare(FireBuilding o1, FireBuilding o2) {
			return Integer.compare(o1.building.getID().getValue(), o2.building.getID().getValue());
		}
	};

	protected Building building;
	protected BuildingConditionComponent.BuildingCondition condition;
	/**
	 * Maps each neighbour to its connection value: -1 after initial, then after initWallValues the
	 * share of this building's rays that hit that neighbour.
	 */
	protected Map<FireBuilding, Float> nearFireBuildings;

	private FireSimulatorComponent fsc;
	private StandardWorldModel world;
	private List<Wall> walls;
	private final BuidlingQualification qualification = new BuidlingQualification();

	/**
	 * Thermal capacity is volume times THERMO_CAPACITY; every temperature here is energy divided
	 * by capacity.
	 */
	private float capacity;
	private float initFuel;
	/**
	 * The sum of Wall.findHits results over the total ray count, set by initWallValues.
	 */
	private float hitRate;
	private double wallArea;
	private double energyCorrectionCoefficent;
	private double airTemp;

	private double energy;
	private float fuel;
	private boolean updated;
	private boolean corrected;

	private double estiEnergy;
	private double estiEnergyD;
	private float estiFuel;
	private boolean estiWatered;
	private int estiIgnitionTime = -1;
	private int estiBurntoutTime = -1;

	private double currentEstiEnergy;
	private float currentEstiFuel;
	private boolean currentEstiWatered;
	private int currentEstiIgnitionTime = -1;
	private int currentEstiBurntoutTime = -1;

	public FireBuilding(FireSimulatorComponent fsc, StandardWorldModel world, Building building) {
		this.fsc = fsc;
		this.world = world;
		this.building = building;
		// Ground area in m² times a 3 m floor height gives the volume: a 100 m² footprint gives
		// 300 m³, a capacity of 330 and an initial fuel of 720000.
		float volume = getGroundArea(building.getApexList()) * FLOOR_HEIGHT;
		this.capacity = volume * THERMO_CAPACITY;
		this.initFuel = volume * FUEL_DENSITY;
	}

	protected FireBuilding() {
	}

	/** m², apexes in mm */
	private static float getGroundArea(int[] apexes) {
		// Shoelace formula over apex pairs, closing from the last apex back to the first; the
		// result is halved and divided by 10^6 to turn mm² into m², so a 10000 mm square gives
		// 100.
		double area = 0;
		for (int i = 0; i < apexes.length; i += 2) {
			int j = (i + 2) % apexes.length;
			area += (double) apexes[i] * apexes[j + 1] - (double) apexes[j] * apexes[i + 1];
		}
		return (float) (Math.abs(area) / 2 / 1000000);
	}

	public void initial() {
		condition = fsc.getBuildingCondition(building);
		nearFireBuildings = new HashMap<FireBuilding, Float>();
		// initWallValues later reads the walls of neighbours, so initial must have run on every
		// building before initWallValues runs on any.
		initWalls();
		initialNearFireBuildings();
		fuel = initFuel;
		estiFuel = initFuel;
		currentEstiFuel = initFuel;
	}

	void initWalls() {
		walls = new ArrayList<Wall>();
		wallArea = 0;
		int[] apexes = building.getApexList();
		for (int i = 0; i < apexes.length; i += 2) {
			int j = (i + 2) % apexes.length;
			Wall wall = new Wall(apexes[i], apexes[i + 1], apexes[j], apexes[j + 1], this);
			if (wall.length > 0) {
				walls.add(wall);
				// Wall area in m²: the length divided by 1000, times the floor height.
				wallArea += wall.length / 1000 * FLOOR_HEIGHT;
			}
		}
	}

	protected void initialNearFireBuildings() {
		// The radius grows by the farthest apex distance: an apex 12000 from the centre gives a
		// range of 92000.
		for (StandardEntity entity : world.getObjectsInRange(building, NEAR_BUILDING_RANGE + getDistanceToWalls())) {
			if (entity instanceof Building && !entity.getID().equals(building.getID())) {
				nearFireBuildings.put(fsc.getFireBuilding(entity.getID()), -1.0f);
			}
		}
	}

	int getDistanceToWalls() {
		int[] apexes = building.getApexList();
		double rv = 0;
		for (int i = 0; i < apexes.length; i += 2) {
			rv = Math.max(rv, Math.hypot(apexes[i] - building.getX(), apexes[i + 1] - building.getY()));
		}
		return (int) Math.ceil(rv);
	}

	/**
	 * 从每面墙发射射线, 统计首先击中的其他建筑的墙: 连接值 = 击中该建筑的射线数/射线总数, 没被击中的近邻去掉
	 */
	public void initWallValues() {
		List<FireBuilding> near = new ArrayList<FireBuilding>(nearFireBuildings.keySet());
		Collections.sort(near, ID_COMPARATOR);
		List<Wall> candidates = new ArrayList<Wall>(walls);
		for (FireBuilding fireBuilding : near) {
			candidates.addAll(fireBuilding.getWalls());
		}
		// Seeding with the building ID makes the ray directions identical on every agent, so each
		// agent computes the same connection values.
		Random random = new Random(building.getID().getValue());
		Map<FireBuilding, Integer> hits = new HashMap<FireBuilding, Integer>();
		int totalRays = 0;
		int totalHits = 0;
		for (Wall wall : walls) {
			totalRays += wall.rays;
			totalHits += wall.findHits(candidates, random, hits);
		}
		// Neighbours that no ray hit are dropped: with 40 rays in total and 10 hitting building B,
		// B gets 0.25.
		nearFireBuildings.clear();
		for (Map.Entry<FireBuilding, Integer> entry : hits.entrySet()) {
			nearFireBuildings.put(entry.getKey(), (float) entry.getValue() / totalRays);
		}
		hitRate = (float) totalHits / totalRays;
	}

	public void initialEnergyCorrectionCoefficent() {
		energyCorrectionCoefficent = 0;
		// The sum of all connection values, that is, the share of this building's rays that
		// reached any neighbour in the map.
		for (Float value : nearFireBuildings.values()) {
			energyCorrectionCoefficent += value;
		}
	}

	private int fieryness(double energy, float fuel, boolean watered) {
		// Burning when the temperature reaches IGNITION_POINT with fuel left: 1, 2 or 3 for a fuel
		// share of at least 0.66, at least 0.33, or less. Otherwise full fuel gives 4 if watered
		// and 0 if not; partial fuel gives 5, 6 or 7 by the same bands, and 8 when none is left.
		// For example, a hot building with half its fuel gives 2.
		if (energy / capacity >= IGNITION_POINT && fuel > 0) {
			return fuel >= FUEL_BANDS[1] * initFuel ? 1 : fuel >= FUEL_BANDS[2] * initFuel ? 2 : 3;
		}
		if (fuel >= initFuel) {
			return watered ? 4 : 0;
		}
		return fuel >= FUEL_BANDS[1] * initFuel ? 5 : fuel >= FUEL_BANDS[2] * initFuel ? 6 : fuel > 0 ? 7 : 8;
	}

	/** the estimated fuel moved into the fuel band of the observed fieryness */
	private float fuelOfFieryness(int fieryness) {
		// Observed fieryness pins the estimate: unburnt or watered-unburnt means full fuel, and
		// burnt out means none.
		if (fieryness == 0 || fieryness == 4) {
			return initFuel;
		}
		if (fieryness == 8) {
			return 0;
		}
		if (fieryness < 1 || fieryness > 7) {
			return estiFuel;
		}
		// Fieryness 1 and 5 share band index 0, 2 and 6 index 1, and 3 and 7 index 2. The estimate
		// is clamped into its band: fieryness 6 with an estimate of 0.9 of initFuel becomes just
		// under 0.66 of it.
		int band = (fieryness - 1) % 4;
		// Float.MIN_VALUE keeps fuel above zero for bands 3 and 7, and nextDown keeps it below the
		// band's top. Fieryness recomputed from the fuel therefore stays in the observed band and
		// never turns into 8 or an unburnt value.
		float low = Math.max(FUEL_BANDS[band + 1] * initFuel, Float.MIN_VALUE);
		float high = Math.nextDown(FUEL_BANDS[band] * initFuel);
		return Math.min(Math.max(estiFuel, low), high);
	}

	public void updateFromCondition() {
		int temperature = condition.getTemperature();
		// A negative observed temperature leaves the estimated energy in place.
		energy = temperature >= 0 ? temperature * capacity : estiEnergy;
		fuel = fuelOfFieryness(condition.getFieryness());
		updated = true;
	}

	public void updateEstiValues() {
		estiEnergy = energy;
		estiFuel = fuel;
		int fieryness = getEstiFieryness();
		// Clears the ignition time once the estimate is unburnt again, and clears the burnt-out
		// time whenever the estimate is not burnt out.
		if (fieryness == 0) {
			estiIgnitionTime = -1;
		}
		if (fieryness != 8) {
			estiBurntoutTime = -1;
		}
	}

	public void correctValues() {
		// Applies the energy change gathered during a step and then clears it; energy never goes
		// below 0, and fuel stays within [0, initFuel].
		estiEnergy = Math.max(0, estiEnergy + estiEnergyD);
		estiEnergyD = 0;
		estiFuel = Math.min(Math.max(estiFuel, 0), initFuel);
	}

	public void saveState() {
		currentEstiEnergy = estiEnergy;
		currentEstiFuel = estiFuel;
		currentEstiWatered = estiWatered;
		currentEstiIgnitionTime = estiIgnitionTime;
		currentEstiBurntoutTime = estiBurntoutTime;
	}

	/**
	 * Restores the saved estimate and drops any pending energy change.
	 */
	public void readState() {
		estiEnergy = currentEstiEnergy;
		estiEnergyD = 0;
		estiFuel = currentEstiFuel;
		estiWatered = currentEstiWatered;
		estiIgnitionTime = currentEstiIgnitionTime;
		estiBurntoutTime = currentEstiBurntoutTime;
	}

	/**
	 * @return the water left over when the building has no energy left to remove
	 */
	public int waterCool(int water) {
		estiWatered = true;
		// Each unit of water removes WATER_COEFFICIENT energy: 100 water against 1500 energy
		// leaves 0 energy and returns 25. The building is marked watered even when no energy is
		// removed.
		double effect = water * WATER_COEFFICIENT;
		if (effect <= estiEnergy) {
			estiEnergy -= effect;
			return 0;
		}
		int left = (int) ((effect - estiEnergy) / WATER_COEFFICIENT);
		estiEnergy = 0;
		return left;
	}

	/** water to bring the building below its ignition point */
	public double getWaterQuantityToExtinguishWhenTemperatureIs(int temperature) {
		return getWaterQuantityToCool(temperature);
	}

	public double getWaterQuantityToExtinguish() {
		return getWaterQuantityToCool(getCurrentEstiTemperature());
	}

	private double getWaterQuantityToCool(double temperature) {
		// Energy above the ignition point divided by WATER_COEFFICIENT: a temperature of 147 with
		// a capacity of 330 needs 100 * 330 / 20 = 1650.
		return Math.max(0, temperature - IGNITION_POINT) * capacity / WATER_COEFFICIENT;
	}

	public float getEstiConsum() {
		if (estiFuel <= 0) {
			return 0;
		}
		// The rate grows with temperature / 1000 and with the remaining fuel share, floored at
		// MIN_BURN_RATE: 500 degrees with half the fuel left gives 0.5 * 0.5 * 0.15 = 0.0375 of
		// initFuel.
		float rate = (float) (getEstiTemperature() / 1000 * estiFuel / initFuel * BURN_RATE);
		return initFuel * Math.max(rate, MIN_BURN_RATE);
	}

	public double getEstiRadiationEnergy() {
		// The fourth power of the absolute temperature times wall area and the two constants,
		// capped at the energy held, so a building never radiates more than it has.
		double t = getEstiTemperature() + FireSimulatorComponent.ABSOLUTE_TEMPERATURE;
		double radiation = t * t * t * t * wallArea * FireSimulatorComponent.RADIATION_COEFFICENT * STEFAN_BOLTZMANN_CONSTANT;
		return Math.min(radiation, estiEnergy);
	}

	public double getAverageTemp() {
		double sum = getEstiTemperature();
		for (FireBuilding fireBuilding : nearFireBuildings.keySet()) {
			sum += fireBuilding.getEstiTemperature();
		}
		// The mean over this building and all of its current neighbours.
		return sum / (nearFireBuildings.size() + 1);
	}

	public double getAirTemp() {
		return airTemp;
	}

	public void setAirTemp(double airTemp) {
		this.airTemp = airTemp;
	}

	public Building getBuilding() {
		return building;
	}

	public BuildingConditionComponent.BuildingCondition getCondition() {
		return condition;
	}

	public Map<FireBuilding, Float> getNearFireBuildings() {
		return nearFireBuildings;
	}

	public BuidlingQualification getQualification() {
		return qualification;
	}

	public int getIgnitionTime() {
		return condition.getIgnitionTime();
	}

	public List<Wall> getWalls() {
		return walls;
	}

	public void setWalls(List<Wall> walls) {
		this.walls = walls;
	}

	public float getIgnitionPoint() {
		return IGNITION_POINT;
	}

	public float getCapacity() {
		return capacity;
	}

	public float getInitFuel() {
		return initFuel;
	}

	public float getHitRate() {
		return hitRate;
	}

	public double getEnergyCorrectionCoefficent() {
		return energyCorrectionCoefficent;
	}

	public double getEnergy() {
		return energy;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isCorrected() {
		return corrected;
	}

	public void setCorrected(boolean corrected) {
		this.corrected = corrected;
	}

	public double getEstiEnergy() {
		return estiEnergy;
	}

	public void setEstiEnergy(double estiEnergy) {
		this.estiEnergy = estiEnergy;
	}

	public double getEstiEnergyD() {
		return estiEnergyD;
	}

	public void setEstiEnergyD(double estiEnergyD) {
		this.estiEnergyD = estiEnergyD;
	}

	public float getEstiFuel() {
		return estiFuel;
	}

	public void setEstiFuel(float estiFuel) {
		this.estiFuel = estiFuel;
	}

	public double getEstiTemperature() {
		return estiEnergy / capacity;
	}

	public int getEstiFieryness() {
		return fieryness(estiEnergy, estiFuel, estiWatered);
	}

	public boolean isEstiOnFire() {
		int fieryness = getEstiFieryness();
		return fieryness >= 1 && fieryness <= 3;
	}

	public int getEstiIgnitionTime() {
		return estiIgnitionTime;
	}

	public void setEstiIgnitionTime(int estiIgnitionTime) {
		this.estiIgnitionTime = estiIgnitionTime;
	}

	public int getEstiBurntoutTime() {
		return estiBurntoutTime;
	}

	public void setEstiBurntoutTime(int estiBurntoutTime) {
		this.estiBurntoutTime = estiBurntoutTime;
	}

	/**
	 * Read from the copy taken by saveState, so later esti* changes do not affect it until the
	 * next saveState.
	 */
	public int getCurrentEstiFieryness() {
		return fieryness(currentEstiEnergy, currentEstiFuel, currentEstiWatered);
	}

	public StandardEntityConstants.Fieryness getCurrentEstiFierynessEnum() {
		// Indexes the enum by the fieryness number 0 to 8, relying on the enum's declaration
		// order.
		return StandardEntityConstants.Fieryness.values()[getCurrentEstiFieryness()];
	}

	public double getCurrentEstiTemperature() {
		return currentEstiEnergy / capacity;
	}

	public float getCurrentEstiFuel() {
		return currentEstiFuel;
	}

	public float getFuelRate() {
		return currentEstiFuel / initFuel;
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the building ID, so two FireBuilding objects for the same
		// building act as one map key.
		return building.getID().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FireBuilding)) {
			return false;
		}
		return building.getID().equals(((FireBuilding) obj).building.getID());
	}

	@Override
	public String toString() {
		return "FireBuilding:" + building.getID() + " estiT=" + String.format("%.1f", getEstiTemperature()) + " estiFuel="
				+ estiFuel + "/" + initFuel + " estiFieryness=" + getEstiFieryness();
	}
}
