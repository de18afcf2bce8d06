/*
 * Moves the agent toward one fixed area set in the constructor whenever the job is asked. Each
 * execute() searches a fresh route from the agent's position and returns a move along it, or a
 * rest when no acceptable route exists.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

public class GoToAreaJob<E extends Human> extends AbstractJob<E>
{
    private static Log log = LogFactory.getLog(GoToAreaJob.class);

    private EntityID target;
    private AbstractRouteComponent arc;
    

    public GoToAreaJob(AgentContext context)
    {
        super(context);
        this.target = new EntityID(959);
        arc = context.getAntComponentKit().getAbstractRouteComponent();
    }
    
    /**
     * Keeps no state beyond the fixed target, so being overtaken needs no reset.
     */
    @Override
    public void overtaken()
    {
    }

    @Override
    public boolean shouldExecute()
    {
        return true;
    }

    @Override
    public AntCommand execute()
    {
        EntityID here = context.getHuman().getPosition();
        RouteResult route = arc.search(here, agent.getX(), agent.getY(), target);
        // Logs the result of every search, once per call.
        log.info("Search from:"+here+" to:"+target+" is:"+route.hasAcceptableRoute());

        if(route.hasAcceptableRoute())
            return new AntMove(context.getTimestamp(), route.getMoveRoute());
        else
            return new AntRest(context.getTimestamp());
    }

    @Override
    public String getJobName()
    {
        return getClass().getName();
    }

}
