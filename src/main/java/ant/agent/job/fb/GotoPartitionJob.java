/*
 * Brings the agent back to its assigned partition after it has stayed outside for too long.
 * shouldExecute() counts consecutive calls made while the agent is outside the partition and
 * resets the count once it is back inside. When the count passes the limit, it looks for a
 * reachable road in the partition, trying areas in the order given by DistanceComparator. The
 * route it finds is stored for execute(), which turns it into a move.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.component.universal.AgentPartitionAssignComponent;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;
import ant.map.partition.Partition;
import ant.utils.comparator.DistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;

public class GotoPartitionJob<E extends Human> extends AbstractJob<E>
{
    private static Log log = LogFactory.getLog(GotoPartitionJob.class);

    /** 
     * we don't want to always overtake other jobs
     * only want to go to origin partition if stay outside the partition for a long time
     */
    private static final int MAX_LEAVE_PARTITION_TIME = 5;
    /**
     * At most 11 failed road route searches are made per call: the counter is tested after it is
     * raised, so a twelfth candidate is never tried.
     */
    private static final int MAX_CANDITATE_SIZE = 10;

    /* component */
    private AgentPartitionAssignComponent apa;
    private AbstractRouteComponent arc;

    private Partition partition;

    private int leavePartitionTimeCount;

    private RouteResult routeToPartition;

    public GotoPartitionJob(AgentContext context)
    {
        super(context);
        this.apa = (AgentPartitionAssignComponent)context.getAntComponentKit().
            getAntComponent(AgentPartitionAssignComponent.class);
        this.arc = context.getAntComponentKit().getAbstractRouteComponent();
        // The partition is fixed at construction from the assignment component.
        this.partition = apa.getPartition(context.getAgentID());
        this.leavePartitionTimeCount = 0;

    }

    @Override
    public void overtaken() {
        state  = JobState.Inactive;
    }

    @Override
    public boolean shouldExecute() {
        
        // agent exist in partition
        if(partition.getAreaIDSet().contains(agent.getPosition()))
        {
            leavePartitionTimeCount = 0; // reset time count
            return false;
        }
        else
        {
            leavePartitionTimeCount++;

            // With a limit of 5, the first five calls outside return false and the sixth starts
            // searching; the count keeps rising, so every later call made outside searches again.
            if(leavePartitionTimeCount <= MAX_LEAVE_PARTITION_TIME)
                return false;
        }

        List<Area> list = new ArrayList<Area>(partition.getAreaSet()); 
        Collections.sort(list, new DistanceComparator(agent, context.getWorld()));
        int tryTime = 0;
        for(Area a : list)
        {
            // Only roads are tried; other area types are skipped and do not count as a try.
            if(a instanceof Road)
            {
                routeToPartition = arc.search(agent.getPosition(), agent.getX(), agent.getY(), a.getID());
                if(routeToPartition.hasAcceptableRoute())
                    return true;
                ++tryTime;
                if( tryTime > MAX_CANDITATE_SIZE)
                    return false;
            }
        }
        
        return false;
    }

    @Override
    public AntCommand execute() {
        // routeToPartition comes from the last shouldExecute() search, so execute() must follow a
        // call that returned true.
        if(!routeToPartition.hasAcceptableRoute())
        {
            log.error("No route to partition, but in going to partition state!");
            return new AntRest(context.getTimestamp());
        }
        return new AntMove(context.getTimestamp(), routeToPartition.getMoveRoute());
    }

    @Override
    public String getJobName() {
        return getClass().getName();
    }

}
