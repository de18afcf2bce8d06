/*
 * Narrows the inherited stuck-in-building check for fire brigades. The agent counts as stuck only
 * when the parent check says so and no burning building lies within the configured fire distance.
 * Burning state is read from BuildingConditionComponent rather than from the building entities
 * themselves.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.job.universal.AdvancedStuckInBuildingJob;
import ant.component.universal.BuildingConditionComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardEntity;

/**
 * 
 * StuckInBuildingJobForFB.java
 * 消火範囲内に燃えている建物がないときだけStuckとみなす。
 * FB専用
 */

public class StuckInBuildingJobForFB extends AdvancedStuckInBuildingJob<FireBrigade> {

	private static Log log = LogFactory.getLog(StuckInBuildingJobForFB.class);
	
	/**
	 * Fire max distance from config. It is used both as the range query radius and as the strict
	 * distance limit below.
	 */
	private int maxDistance;
    private BuildingConditionComponent bcc;
    public StuckInBuildingJobForFB(AgentContext context) {
        super(context);
        this.maxDistance = ConfigKey.getFireMaxDistance(context.getConfig());
        this.bcc = (BuildingConditionComponent) context.getAntComponentKit()
				.getAntComponent(BuildingConditionComponent.class);


    }

    @Override
    protected boolean isStuck(int checkStep){
    	if(super.isStuck(checkStep)){
    		//Stuckであっても
    		if(!hasBurningBuildingInExtinguishRange()){
    			//まわりに直接消火できる火がなければ
    			return true;
    		}
    	}
    	return false;
    }
    
    private boolean hasBurningBuildingInExtinguishRange() {
        // Buildings with no recorded condition, or not on fire, are passed over.
        for (StandardEntity entity : this.world.getObjectsInRange(me,
                this.maxDistance)) {
            if (entity instanceof Building) {
                BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(entity.getID());
                if (bc != null) {
                    if (bc.isOnFire()) {
                        // Example: an offset of (3000, 4000) gives a distance of 5000, which
                        // counts only if maxDistance is above 5000.
                        if(Math.hypot(this.me.getX() - bc.getBuilding().getX(),
                                this.me.getY() - bc.getBuilding().getY()) < this.maxDistance) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
