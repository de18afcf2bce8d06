/*
 * Sends a fire brigade agent to refill its tank at a refuge and keeps it there until the tank is
 * nearly full. shouldExecute() moves the job through Inactive, GoingToRefugeToRefillWater and
 * FillingWater, based on the behavior's out-of-water flag, the agent's location and its water
 * level. It also picks the refuge with the shortest acceptable route. execute() then either moves
 * along a fresh route to that refuge or rests while filling, relying on the state and targeRefuge
 * that shouldExecute() set.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntRest;
import ant.agent.job.AntFireBrigadeJob;
import ant.agent.job.JobState;
import ant.liaison.message.MOutOfWater;
import ant.map.component.AbstractRouteComponent;
import ant.map.component.AntMapBasisComponent;
import ant.map.objects.RouteResult;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class GetWaterJob
    extends AntFireBrigadeJob
{
    private static Log log = LogFactory.getLog(GetWaterJob.class);

    /**
     * Filling ends once water exceeds this fraction of the configured maximum; with a maximum of
     * 15000, the agent must hold more than 14250.
     */
    private static final float ENOUGH_WATER_LEVEL = 0.95f;

    /* component */
    private int maxWater;
    private AbstractRouteComponent arc;

    private Set<Refuge> refuges;
    private Refuge targeRefuge;



    public GetWaterJob(AgentContext context)
    {
        super(context);
        Config config = context.getConfig();
        this.maxWater = ConfigKey.getFireMaxWater(config);
        AntMapBasisComponent awc = context.getAntComponentKit().getAntMapBasisComponent();
        this.refuges = awc.getRefugeSet();

        arc = context.getAntComponentKit().getAbstractRouteComponent();
    }
    
    /**
     * For GetWaterJob, another can always overtake it.
     */
    @Override
    public void overtaken()
    {
        this.state = JobState.Inactive;
        targeRefuge = null;
    }

    @Override
    public boolean shouldExecute()
    {
        // Agents without a water property never take this job.
        if(!agent.isWaterDefined())
        {
            this.state = JobState.Inactive;
            return false;
        }

        StandardEntity currentPosition = agent.getPosition((WorldModel)context.getWorld());

        // While the agent is out of water and not yet in a refuge, each call recomputes the
        // nearest refuge and queues the out-of-water message on both radio and voice.
        if(behavior.isOutOfWater())
        {
            if(currentPosition instanceof Refuge)
            {
                this.state = JobState.FillingWater;
                return true;
            }
            this.targeRefuge = getNearestRefuge();
            if(targeRefuge == null)
            {
                log.warn("No route to refuge at position "+currentPosition);
                return false;
            }

            MOutOfWater msg = new MOutOfWater();
            addRadioMessage(msg);
            addVoiceMessage(msg);
            state = JobState.GoingToRefugeToRefillWater;
            return true;
        }
        else
        {
            // Once the out-of-water flag clears, an earlier state keeps the job going until the
            // agent reaches a refuge and fills up.
            if(state == JobState.GoingToRefugeToRefillWater)
            {
                // Reaching a refuge switches the job to filling, so the next execute() rests
                // instead of moving.
                if(currentPosition instanceof Refuge)
                    this.state = JobState.FillingWater;

                this.targeRefuge = getNearestRefuge();
                if(targeRefuge == null)
                {
                    log.warn("No route to refuge at position "+currentPosition);
                    return false;
                }
                return true;

            }
            else if(state == JobState.FillingWater)
            {
                // check the filling water job has been over?
                if(currentPosition instanceof Refuge)
                {
                    if(agent.getWater() > ENOUGH_WATER_LEVEL * maxWater)
                    {
                        state = JobState.Inactive;
                        return false;
                    }
                    return true;
                }
                else
                {
                    // The agent left the refuge before filling up, so it heads back, reusing the
                    // earlier target refuge when one is kept.
                    log.warn("Last state is FillingWater, but not in refuge!!");
                    state = JobState.GoingToRefugeToRefillWater;
                    if(targeRefuge == null)
                    {
                        targeRefuge = getNearestRefuge();
                        if(targeRefuge== null)
                        {
                            log.error("This should never happen!!!");
                            return false;
                        }

                    }
                    return true;
                }
            }
            else
            {
                this.state = JobState.Inactive;
                return false;
            }
        }

    }

    @Override
    public AntCommand execute()
    {
        if(state == JobState.GoingToRefugeToRefillWater)
        {
            // The route is searched again every cycle from the agent's current spot rather than
            // kept from shouldExecute().
            RouteResult route 
                = arc.search(agent.getPosition(), agent.getX(), agent.getY(), targeRefuge.getID());
            if(route.hasAcceptableRoute())
            {
                return new AntMove(context.getTimestamp(), route.getMoveRoute());
            }
            else
            {
                log.error("No route to refuge, but state is GoingToRefugeToRefillWater!");
                return new AntRest(context.getTimestamp());
            }
        }
        else if(state == JobState.FillingWater)
        {
            return new AntRest(context.getTimestamp());
        }
        else
        {
            log.fatal("Unexpected state");
            return new AntRest(context.getTimestamp());
        }
    }

    @Override
    public String getJobName()
    {
        return getClass().getName();
    }

    /**
     * Runs one route search per refuge and returns the refuge with the shortest acceptable route.
     * It returns null when the set is empty or no refuge is reachable, and on a tie the first one
     * found is kept.
     */
    private Refuge getNearestRefuge()
    {
        EntityID here = agent.getPosition();
        double minDistance = Double.MAX_VALUE;
        Refuge nearestRefuge = null;

        for(Refuge refuge : refuges)
        {
            RouteResult route 
                = arc.search(here, agent.getX(), agent.getY(), refuge.getID());
            if(route.hasAcceptableRoute() && route.getDistance() < minDistance)
            {
                minDistance = route.getDistance();
                nearestRefuge = refuge;
            }

        }

        return nearestRefuge;
    }

}
