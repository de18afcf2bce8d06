/*
 * Chooses a burning building and either extinguishes it or moves to a spot from which it can be
 * reached. shouldExecute calls searchNextTarget. That method gathers candidates from the fire
 * simulator component, orders them with FireBuildingComparator, and keeps the first one whose
 * ExtinguishPositionSearcher reports a valid position. execute then works only through that
 * searcher and the target ID, so it depends on a true shouldExecute in the same turn.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.command.AntCommand;
import ant.agent.command.AntExtinguish;
import ant.agent.command.AntMoveXY;
import ant.agent.command.AntRest;
import ant.agent.job.AntFireBrigadeJob;
import ant.agent.job.JobState;
import ant.component.fb.FireBuilding;
import ant.component.fb.FireBuildingComparator;
import ant.component.fb.FireSimulatorComponent;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;

import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.Building;
import rescuecore2.worldmodel.EntityID;

public class SimpleExtinguishEntityJob extends AntFireBrigadeJob {

    private static Log log = LogFactory
            .getLog(SimpleExtinguishEntityJob.class);

    /**
     * Distance around the agent's position within which burning buildings are requested as
     * candidates.
     */
    private static final int EXTINGUISH_RANGE = 100000;
    /**
     * Passed to both fire simulator queries as the recency level that limits which buildings are
     * returned.
     */
    private static final int RECENT_LEVEL = 5;

    private int maxPower;
    private AbstractRouteComponent arc;
    private FireSimulatorComponent fsc;
    private EntityID target;
    private Building targetBuilding;
    private FireBuilding targetFireBuilding;
    private ExtinguishPositionSearcher eps;

    public SimpleExtinguishEntityJob(AgentContext context) {
        super(context);
        
        
        Config config = context.getConfig();
        // Read once from config and passed as the power argument of every AntExtinguish command.
        this.maxPower = ConfigKey.getFireMaxPower(config);

        this.arc = context.getAntComponentKit().getAbstractRouteComponent();
        this.fsc = (FireSimulatorComponent) context.getAntComponentKit()
                .getAntComponent(FireSimulatorComponent.class);
    }

    @Override
    public void overtaken() {
        this.state = JobState.Inactive;
        this.target = null;
        // The next successful searchNextTarget replaces all target fields, including eps.
        this.targetBuilding = null;
    }

    @Override
    public boolean shouldExecute() {
        if (!searchNextTarget()) {
            return false;
        }
        
        return true;
    }

    @Override
    public AntCommand execute() {
        // Extinguish at once when the searcher says the agent is already in position. Otherwise
        // route to the position's entity and move to its exact coordinate.
        if (eps.haveArrivedPosition()) {
            this.state = JobState.Extinguishing;
            return new AntExtinguish(context.getTimestamp(), this.target,
                    this.maxPower);
        }
        RouteResult route = this.arc.search(
                this.agent.getPosition(), this.agent.getX(),
                this.agent.getY(), eps.getPositionID());
        // With no acceptable route the agent rests and keeps its target; shouldExecute searches
        // again next turn.
        if (!route.hasAcceptableRoute()) {
            log.error("There is no valid route to target:" + this.target);
            this.state = JobState.Waiting;
            return new AntRest(context.getTimestamp());
        }
        this.state = JobState.MovingToFire;
        return new AntMoveXY(context.getTimestamp(), route.getMoveRoute(),
                eps.getExtinguishCoordinate().x(),
                eps.getExtinguishCoordinate().y());
    }

    @Override
    public String getJobName() {
        return this.getClass().getName();
    }

    private boolean searchNextTarget() {
        // The TreeSet both orders candidates by the comparator and keeps only one of any two it
        // ranks equal, so a building returned by both queries is not visited twice.
        TreeSet<FireBuilding> temp = new TreeSet<FireBuilding>(
                new FireBuildingComparator(context));
        temp
                .addAll(this.fsc
                        .getBurningBuildingsInRange(this.agent.getPosition(),
                                EXTINGUISH_RANGE, RECENT_LEVEL));
        temp.addAll(this.fsc.getRecentlyBurningBuildings(RECENT_LEVEL));

        // Take the first building in priority order that has a valid extinguish position
        for (FireBuilding fireBuilding : temp) {
            // Fields are assigned before the validity check, so on success they already describe
            // the chosen building and its searcher.
            this.targetFireBuilding = fireBuilding;
            this.targetBuilding = fireBuilding.getBuilding();
            this.target = targetBuilding.getID();
            this.eps = new ExtinguishPositionSearcher(context,
                    this.targetFireBuilding);
            if (this.eps.isPositionValid()) {
                return true;
            }
        }
        // Either no candidates existed or none had a valid position. The targets are cleared and
        // the job declines to run.
        this.targetFireBuilding = null;
        this.targetBuilding = null;
        this.target = null;
        return false;
    }

}
