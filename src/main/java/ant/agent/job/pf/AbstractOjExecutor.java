/*
 * Base for executors that carry out the work of one ObjectiveJigsaw. Subclasses report isDone,
 * build a command in execute, and return their jigsaw. The constructor gathers the agent,
 * behavior, world and jigsaw components once into protected fields. Helpers turn a spot into a
 * move-and-clean command through OjExecutorUtils, and look up the jigsaw mapped from the agent's
 * current position through ojmetac. Helpers that find nothing return null or false, so subclasses
 * must handle a null command or spot.
 */
package ant.agent.job.pf;

import ant.AgentContext;
import ant.agent.behavior.PFBehavior;
import ant.agent.command.AntCommand;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveJigsawSystemComponent;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.SpotJamStuckInRoad;
import ant.component.pf.spot.SpotLevel;
import ant.component.pf.spot.SpotType;
import ant.map.component.StaticCityGraphComponent;
import ant.utils.Pair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public abstract class AbstractOjExecutor {
    private static final Log log = LogFactory.getLog(AbstractOjExecutor.class);
    
    protected AgentContext context;
    protected Human human;
    protected PFBehavior behavior;
    protected StandardWorldModel world;
    protected StaticCityGraphComponent city;
    protected ObjectiveJigsawSystemComponent ojsc;
    protected ObjectiveJigsawMetaComponent ojmetac;
    
    /**
     * Components are fetched from the kit once here and shared with subclasses through the
     * protected fields.
     */
    protected AbstractOjExecutor(AgentContext context,PFBehavior behavior){
        this.context = context;
        this.human = context.getHuman();
        this.behavior = behavior;
        this.world = context.getWorld();
        this.city = context.getAntComponentKit().getStaticCityGraphComponent();
        this.ojsc = (ObjectiveJigsawSystemComponent)
                context.getAntComponentKit().getAntComponent(ObjectiveJigsawSystemComponent.class);
        this.ojmetac = (ObjectiveJigsawMetaComponent)context.getAntComponentKit().getAntComponent(ObjectiveJigsawMetaComponent.class);
        
    }
    
    public abstract boolean isDone();

    public abstract AntCommand execute();
    
    public abstract ObjectiveJigsaw getObjectiveJigsaw();
    
    
    /**
     * Delegates with the agent, ojsc, behavior, world and current timestamp. The overload below
     * also passes a target coordinate.
     */
    protected AntCommand executeFastestNaiveCleanTo(EntityID where){
        return OjExecutorUtils.executeFastestNaiveCleanTo(human, ojsc,behavior, world, context.getTimestamp(), where);
    }

    protected AntCommand executeFastestNaiveCleanTo(EntityID where,int x,int y){
        return OjExecutorUtils.executeFastestNaiveCleanTo(human, ojsc,behavior, world, context.getTimestamp(), where, x, y);
    }

    /**
     * Returns null for a null spot, a spot already done, a spot with no where entity, or a type
     * not listed in the switch; callers must accept a null command.
     */
    protected AntCommand executeSpot(AbstractSpot nextSpot) {
        if(nextSpot == null){
            log.error("Null SPOT!");
            return null;
        }
        if(nextSpot.isDone()){
            log.warn("Already done SPOT: "+nextSpot);
            return null;
        }
        if(nextSpot.getWhere()==null){
        	 log.error(nextSpot +" 's Where is null!");
             return null;
        	
        }
        // Every listed type heads to the spot's where entity. Only AgentStuckingInRoad may add a
        // coordinate.
        switch(nextSpot.getType()){
        case Refuge:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case AgentStuckingInRoad:
            //NO advanced handle
             SpotJamStuckInRoad sjsr = (SpotJamStuckInRoad)nextSpot;
             // The stuck coordinate is used when the spot has one; without it the command targets
             // the entity alone.
             Pair<Integer,Integer> pp = sjsr.getStuckXY();
             if(pp!=null){
                 return this.executeFastestNaiveCleanTo(nextSpot.getWhere(),
                         pp.first(),pp.second());
             }else{
                 return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
             }
        case AgentStuckingInBuilding:
            //NO advanced handle
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case HighlyRoadArrive:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case HighlyJigsawArrive:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case AgentSpawn:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case SuperiorExploration:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case AgentBuried:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case BuildingObserving:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case BuildingExploration:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case CivInBuilding:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        case FindCivBuildingEnter:
            return this.executeFastestNaiveCleanTo(nextSpot.getWhere());
        }
        return null;
    }
    
    /**
     * targetに自身が接地しているかを調べる
     */
    protected boolean isInObjectiveJigsaw(ObjectiveJigsaw target){
        // The jigsaw is found from the agent's current position. With no mapping the error is
        // logged and the answer is false.
        ObjectiveJigsaw footing = ojmetac.getExMappingObjectiveJigsaw(
                this.context.getHuman().getPosition());
        if(footing==null){
            log.error("Not found oj for "+
                    this.context.getHuman().getPosition());
            return false;
        }
        // Membership is decided by matching objective IDs, not by comparing the jigsaw objects.
        if(footing.getObjectiveID()==target.getObjectiveID()){
            return true;
        }
        return false;
    }
    /**
     * Finds the jigsaw mapped from the agent's position and, if it is highly spoted, the nearest
     * of its High-level spots. Returns that spot paired with the jigsaw's objective ID, or null
     * when any step finds nothing.
     */
    protected Pair<AbstractSpot,Integer> getUnderfootingHighSpot(){
        ObjectiveJigsaw footing = ojmetac.getExMappingObjectiveJigsaw(
                this.context.getHuman().getPosition());
        if(footing==null) return null;
        if(!footing.isHighlySpoted()) return null;
        AbstractSpot spot = OjExecutorUtils.getNearestSpot(
                this.human, footing.getLevelSpots(SpotLevel.High));
        if(spot==null) return null;
        return new Pair<AbstractSpot, Integer>(spot,footing.getObjectiveID());
    }
    /**
     * Same steps as above, still gated by isHighlySpoted, but the nearest spot is chosen from
     * getHMSpots.
     */
    protected Pair<AbstractSpot,Integer> getUnderfootingHMSpot(){
        ObjectiveJigsaw footing = ojmetac.getExMappingObjectiveJigsaw(
                this.context.getHuman().getPosition());
        if(footing==null) return null;
        if(!footing.isHighlySpoted()) return null;
        AbstractSpot spot = OjExecutorUtils.getNearestSpot(
                this.human, footing.getHMSpots());
        if(spot==null) return null;
        return new Pair<AbstractSpot, Integer>(spot,footing.getObjectiveID());
    }
    
    /**
     * The weakest gate: only isSpoted is required, and the nearest spot is taken from all of the
     * jigsaw's spots.
     */
    protected Pair<AbstractSpot,Integer> getUnderfootingSpot(){
        ObjectiveJigsaw footing = ojmetac.getExMappingObjectiveJigsaw(
                this.context.getHuman().getPosition());
        if(footing==null) return null;
        if(!footing.isSpoted()) return null;
        AbstractSpot spot = OjExecutorUtils.getNearestSpot(
                this.human, footing.getSpots());
        if(spot==null) return null;
        return new Pair<AbstractSpot, Integer>(spot,footing.getObjectiveID());
    }
}
