/*
 * Adds fire-brigade data to the shared agent behaviour: it reads tank capacity, extinguish power
 * and range from the config once at construction and reports when the water left is too low to
 * keep extinguishing.
 */
package ant.agent.behavior;

import ant.AgentContext;
import ant.ConfigKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardWorldModel;

public class FBBehavior extends AntBehavior<FireBrigade> {

	static private Log log = LogFactory.getLog(FBBehavior.class);
	
	/**
	 * Fraction of tank capacity below which the brigade counts as empty.
	 */
	private static final float OUT_OF_WATER_LEVEL = 0.05f;
	
	/**
	 * Holds the same world model as the inherited field, which it hides inside this class.
	 */
	private StandardWorldModel world;
	private int maxWater;
	private int maxPower;
	private int maxDistance;
	private FireBrigade agent;
	
	public FBBehavior(AgentContext context){
		super(context);
		this.world = context.getWorld();
		this.agent = (FireBrigade)context.getHuman();
		Config config = context.getConfig();
        this.maxWater = ConfigKey.getFireMaxWater(config);
         this.maxPower = ConfigKey.getFireMaxPower(config);
		this.maxDistance = ConfigKey.getFireMaxDistance(config);
	}
	
	public int getMaxDistance() {
		return maxDistance;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public int getMaxWater() {
		return maxWater;
	}
	
	/**
	 * True when water is below 5% of capacity or below one extinguish's power. Example: capacity
	 * 15000 and power 1000 give thresholds 750 and 1000, so 900 water counts as out.
	 */
	public boolean isOutOfWater(){
		if(this.agent.getWater()<FBBehavior.OUT_OF_WATER_LEVEL*this.maxWater 
				|| this.agent.getWater()<this.maxPower )
			return true;
		else
			return false;
	}
}
