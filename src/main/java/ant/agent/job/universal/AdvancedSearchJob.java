/*
 * A job that never runs: shouldExecute always returns false and execute returns null. The
 * constructor looks up BuildingWithNoCivilianComponent in the context's component kit and keeps it
 * in bwc.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.job.AbstractJob;
import ant.component.universal.BuildingWithNoCivilianComponent;

import rescuecore2.standard.entities.Human;

public class AdvancedSearchJob<E extends Human> extends AbstractJob<E> {

    private BuildingWithNoCivilianComponent bwc;

    public AdvancedSearchJob(AgentContext context) {
        super(context);
        bwc = (BuildingWithNoCivilianComponent) context.getAntComponentKit()
                .getAntComponent(BuildingWithNoCivilianComponent.class);
    }

    @Override
    public void overtaken() {
    }

    @Override
    public boolean shouldExecute() {
        return false;
    }

    @Override
    public AntCommand execute() {
        return null;
    }

    @Override
    public String getJobName() {
        // Reports the fully qualified class name as the job name.
        return this.getClass().getName();
    }
}
