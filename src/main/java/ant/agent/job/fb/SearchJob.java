/*
 * Sends the agent round every road on the map in turn. The constructor copies all roads into a
 * queue. shouldExecute picks a target and computes a route to it, and always returns true. execute
 * turns that stored route into a move or a rest, so it relies on shouldExecute having run first in
 * the same turn. The agent keeps its target across turns until it stands on that road or no
 * acceptable route to it remains.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.WorldModel;

public class SearchJob<E extends Human> extends AbstractJob<E>{
    private static Log log = LogFactory.getLog(SearchJob.class);
    
    /**
     * Rotation queue of all roads: the head is the next target, and each road taken is moved to
     * the back.
     */
    private ArrayList<Road> roads;
    private Road targetRoad;
    private AbstractRouteComponent arc;
    private RouteResult route;
    
    public SearchJob(AgentContext context){
        super(context);
        this.arc = context.getAntComponentKit().getAbstractRouteComponent();
        this.roads = new ArrayList<Road>();
        for(StandardEntity entity : context.getWorld().getEntitiesOfType(StandardEntityURN.ROAD)){
            Road r = (Road)entity;
            this.roads.add(r);
        }
    }
    
    @Override
    public void overtaken() {
        state = JobState.Inactive;
        // Clearing the target makes the next shouldExecute take a fresh road from the rotation.
        targetRoad = null;
    }
    
    @Override
    public boolean shouldExecute() {
        this.getTargetRoad();
        return true;
    }

    @Override
    public AntCommand execute() {
        // route is set by getTargetRoad during shouldExecute and is read here without being
        // searched again.
        if(route.hasAcceptableRoute()){
            state = JobState.Exploring;
            return new AntMove(context.getTimestamp(),route.getMoveRoute());
        }else{
            state = JobState.Waiting;
            return new AntRest(context.getTimestamp());
        }
    }


    @Override
    public String getJobName() {
        return this.getClass().getName();
    }
    
    private void getTargetRoad(){
        Area here = (Area)context.getHuman().getPosition((WorldModel)context.getWorld());
        // Keep the current target while it is unreached and still routable; otherwise fall through
        // and take the next road.
        if(targetRoad!=null && !hasArrivedTargetRoad(here)){
            route = arc.search(here.getID(), here.getX(), here.getY(), targetRoad.getID());
            if(route.hasAcceptableRoute()){
                return;
            }
        }
        // Rotate through the roads: take the first one and move it to the end
        targetRoad = roads.get(0);
        roads.remove(0);
        roads.add(targetRoad);
        // This route is stored even if it is not acceptable; execute then returns a rest for this
        // turn.
        route = arc.search(here.getID(), here.getX(), here.getY(), targetRoad.getID());
    }
    
    private boolean hasArrivedTargetRoad(Area here){
        if(targetRoad==null) return false;
        if(here.equals(targetRoad)){
            return true;
        }
        return false;
    }
}
