/*
 * Moves the agent toward a building on FireTraceComponent's current trace list, but only when no
 * fire is nearby. shouldExecute first counts burning buildings within TRACE_RANGE of the agent. It
 * then walks the list and keeps the first building for which the behavior gives a road position
 * and an acceptable route exists. The target and route stored there are what execute uses, so
 * execute relies on a true shouldExecute in the same turn.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMoveXY;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.component.fb.FireTraceComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;
import ant.utils.Pair;
import ant.utils.geo.Point;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 
 * TraceFireJob.java
 * 
 * FireTraceComponentのリスト内の建物へ移動する。
 * 
 * 条件
 * ・FireTraceComponentのリストが、Emptyではないこと。
 * ・一定の距離以内に炎上している建物がないこと
 *
 */

public class TraceFireJob<E extends Human> extends AbstractJob<E> {

    /**
     * Radius around the agent's coordinates in which burning buildings are counted.
     */
    private final static int TRACE_RANGE = 150000;
    /**
     * With a limit of 0, a single burning building in range is enough to make shouldExecute return
     * false.
     */
    private final static int TRACE_BURNING_BUILDING_MAX = 0;
    
    private static Log log = LogFactory.getLog(TraceFireJob.class);
    
    private AbstractRouteComponent arc;
    private FireTraceComponent ftc;
    private RouteResult route;
    private StandardWorldModel world;
    private BuildingConditionComponent bcc;
    /**
     * The point is the exact coordinate to move to. The road is the entity the route is searched
     * toward.
     */
    private Pair<Point,Road> target;
    
    
    public TraceFireJob(AgentContext context) {
    	super(context);
    	this.world = context.getWorld();
    	this.arc = context.getAntComponentKit().getAbstractRouteComponent();
    	this.bcc = (BuildingConditionComponent)context.getAntComponentKit().
        	getAntComponent(BuildingConditionComponent.class);
    	this.ftc = (FireTraceComponent)context.getAntComponentKit().
    		getAntComponent(FireTraceComponent.class);
    }

    @Override
    public void overtaken() {
        this.state = JobState.Inactive;

    }
    
    @Override
    public void overleap(){
    	// The parent's overleap handling runs first, then the job is marked inactive.
    	super.overleap();
        this.state = JobState.Inactive;

    }

    @Override
    public boolean shouldExecute() {
    	List<FireTraceComponent.TraceInfo> list = this.ftc.getCurrentTraceList();
    	if(list.isEmpty()) return false;
    	Human me = context.getHuman();
    	//近くに炎上している建物があれば実行しない
    	int nearBurningBuildingCount = 0;
    	for(StandardEntity entity : this.world.getObjectsInRange(me.getX(), me.getY(), TRACE_RANGE)){
    		if(entity instanceof Building){
    			BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(entity.getID());
    			if(bc.isOnFire()) nearBurningBuildingCount++;
    		}
    	}
    	if(nearBurningBuildingCount > TRACE_BURNING_BUILDING_MAX) return false;

    	for(FireTraceComponent.TraceInfo ti : list){
    		/// 移動先が見つからない、または経路がない場合はスキップ
    		Building b = ti.getBuildingCondition().getBuilding();
    		// The behavior chooses a point on a road from which to approach the building. Entries
    		// with no such point are skipped.
    		target = behavior.getPositionInRoadToMove(b);
    		if(target==null) continue;
    		route = this.arc.search(me.getPosition(), me.getX(), me.getY(), 
    				target.second().getID());
    		if(route.hasAcceptableRoute()){
    			// Both target and route now refer to this entry, and execute uses them as they
    			// are.
    			this.state = JobState.ExploringFire;
    			return true;
    		}
    	}
    	// No entry on the list gave both a road position and an acceptable route.
    	return false;
    }
    
    @Override
    public AntCommand execute() {
    	// The agent moves along the route to the exact point and rests if the route is not
    	// acceptable.
    	if(route.hasAcceptableRoute()){
    		return new AntMoveXY(context.getTimestamp(),route.getMoveRoute(),
    				target.first().getX(),
    				target.first().getY());
    	}
        return new AntRest(context.getTimestamp());
    }
    
    @Override
    public String getJobName() {
        return this.getClass().getName();
    }

}
