/*
 * Looks for buildings in the fire brigade's reach that are not burning yet but are close to
 * igniting. shouldExecute() walks the building conditions updated this cycle and keeps those that
 * are not on fire, that isInExtinguishRange() accepts, and whose temperature is less than 15
 * degrees below their ignition point. It then orders them with the inner comparator. Being
 * overtaken or overleaped sets the job to Inactive.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.job.JobState;
import ant.component.fb.ExtinguishRecordComponent;
import ant.component.fb.FireBuilding;
import ant.component.fb.FireConvexHullComponent;
import ant.component.fb.FireSimulatorComponent;
import ant.component.universal.BuildingConditionComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;

/**
    NOTE: if a building have fire condition and is in extinguish range, we use normal extinguish job
 */
public class PreExtinguishEntityJob extends AbstractExtinguishJob
{
    private static Log log = LogFactory.getLog(PreExtinguishEntityJob.class);

    /*constant value */
    private static final float SHOULD_PRE_EXTINGUISH_D_TEMPERATURE = 15f; 
    

    /* component */
    private BuildingConditionComponent bcc;
    private FireSimulatorComponent fsc;
    private ExtinguishRecordComponent erc;
    private FireConvexHullComponent fch;

    private FBComparatorForPreExtinguish fbc;

    private class FBComparatorForPreExtinguish implements Comparator<FireBuilding>
    {
        private Human agent;
        private ExtinguishRecordComponent erc;
        private FireSimulatorComponent fsc;

        public FBComparatorForPreExtinguish(Human agent, ExtinguishRecordComponent erc, FireSimulatorComponent fsc)
        {
            this.agent = agent;
            this.erc = erc;
            this.fsc = fsc;
        }

        public int compare(FireBuilding o1, FireBuilding o2)
        {
            // The sign of the double difference is mapped to -1, 0 or 1, because casting it to int
            // would turn gaps such as 0.4 into 0 and treat the two buildings as equal.
            double dCost = cost(o1) - cost(o2);
            if(dCost > 0)
                return 1;
            if(dCost < 0)
                return -1;
            return 0;
        }

        private double cost(FireBuilding fb)
        {
            return 0;
        }
    }

    public PreExtinguishEntityJob(AgentContext context)
    {
        super(context);
        this.bcc = (BuildingConditionComponent)context.getAntComponentKit().getAntComponent(BuildingConditionComponent.class);
        this.fsc = (FireSimulatorComponent)context.getAntComponentKit().getAntComponent(FireSimulatorComponent.class);

        this.erc = (ExtinguishRecordComponent)
            context.getAntComponentKit().getAntComponent(ExtinguishRecordComponent.class);
        this.fbc = new FBComparatorForPreExtinguish(me, erc, fsc);
    }

    public void overtaken()
    {
        this.state = JobState.Inactive;
    }

    public void overleap()
    {
        // The parent's overleap handling runs first, then the job resets to Inactive as it does
        // when overtaken.
        super.overleap();
        this.overtaken();
    }
    
    public boolean shouldExecute()
    {
        ArrayList<FireBuilding> list = new ArrayList<FireBuilding>();

        for(BuildingConditionComponent.BuildingCondition bc : bcc.getCurrentUpdatedConditions())
        {
            Building b = bc.getBuilding();
            if(
                    !bc.isOnFire() && this.isInExtinguishRange(b))
            {
                // Reads the simulator's fire record for the same building to get its ignition
                // point.
                FireBuilding fb = fsc.getFireBuilding(b.getID());
                if(fb.getIgnitionPoint() - bc.getTemperature() < SHOULD_PRE_EXTINGUISH_D_TEMPERATURE)
                    list.add(fb);
            }
        }

        Collections.sort(list, fbc);

        if(list.isEmpty())
            return false;

        return false;
    }

    public AntCommand execute()
    {
        return null;

    }

    public String getJobName()
    {
        return getClass().getName();
    }

}
