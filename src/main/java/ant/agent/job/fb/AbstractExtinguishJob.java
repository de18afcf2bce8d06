/*
 * Base for fire brigade jobs. The constructor reads the ignore time, maximum extinguish power,
 * maximum distance and maximum water from the configuration once. It also keeps the world model
 * and the agent's own human, which the range check and subclasses use each turn.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.job.AbstractJob;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;

public abstract class AbstractExtinguishJob extends AbstractJob<FireBrigade> {
    protected StandardWorldModel world;
    protected int ignoreTimestamp;
    protected int maxPower;
    protected int maxDistance;
    protected int maxWater;
    protected Human me;

    public AbstractExtinguishJob(AgentContext context) {
        super(context);
        Config config = context.getConfig();
        this.world = context.getWorld();
        this.ignoreTimestamp = ConfigKey.getIgnoreTime(config);
        this.maxPower = ConfigKey.getFireMaxPower(config);
        this.maxDistance = ConfigKey.getFireMaxDistance(config);
        this.maxWater = ConfigKey.getFireMaxWater(config);
        this.me = context.getHuman();
    }

    protected boolean isInExtinguishRange(Building b) {
        // Straight-line distance from the building's point to the agent, checked inclusively
        // against the configured maximum extinguish distance.
        if (Math.hypot(b.getX() - me.getX(), b.getY() - me.getY()) <= this.maxDistance)
            return true;
        return false;
    }

    /**
     * 有水时才能消防
     */
    protected boolean canExtinguish() {
        // Water must be defined on the agent as well as above zero; an undefined value counts as
        // no water.
        if (this.agent.isWaterDefined() && this.agent.getWater() > 0)
            return true;
        return false;
    }



}
