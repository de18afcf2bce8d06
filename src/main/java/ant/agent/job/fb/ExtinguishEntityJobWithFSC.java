/*
 * Chooses which burning building a fire-brigade agent should confirm or extinguish next, and turns
 * that choice into one command per step. shouldExecute gets a ranked candidate list from
 * searchNextTarget, then takes the first building it can act on: one whose condition needs
 * confirming, or one worth extinguishing that has a reachable spot to spray from. The choice is
 * stored in path, pos, confirmTarget, eps and currentState, and execute reads only those fields.
 * So execute depends on shouldExecute having returned true earlier, and overtaken clears the
 * fields.
 */
package ant.agent.job.fb;

import ant.AgentContext;
import ant.agent.behavior.FBBehavior;
import ant.agent.command.AntCommand;
import ant.agent.command.AntExtinguish;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.JobState;
import ant.component.fb.AbstractFireConvexHullComponent;
import ant.component.fb.EstimationFireConvexHullComponent;
import ant.component.fb.ExtinguishRecordComponent;
import ant.component.fb.FireBuilding;
import ant.component.fb.FireBuildingComparatorWithFSC;
import ant.component.fb.FireConfirmComponent;
import ant.component.fb.FireConvexHullComponent;
import ant.component.fb.FireConvexHullPickComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.liaison.message.MTargeBuildingUnreachable;
import ant.liaison.message.MVoiceConfirmBuilding;
import ant.liaison.message.MVoiceExtinguishBuilding;
import ant.map.component.AbstractRouteComponent;
import ant.map.objects.RouteResult;
import ant.utils.Pair;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityConstants;
import rescuecore2.worldmodel.EntityID;

public class ExtinguishEntityJobWithFSC extends AbstractExtinguishJob {
    private static Log log = LogFactory.getLog(ExtinguishEntityJobWithFSC.class);
    /**
     * Upper bound on the sorted candidate list; only the 40 best by the comparator are tried in
     * shouldExecute.
     */
    private static final int MAX_CANDITATE_SIZE = 40;
    /**
     * Condition data more than 5 steps older than now makes shouldExtinguishBuilding skip the
     * building.
     */
    private static final int CONDITION_RECENT_LEVEL_MAX = 5;
    /**
     * Together with COMMAND_MAX this caps repeated spraying. If a fire needs 3000 water and
     * maxPower is 500, that is 6 commands, and the limit is min(6 × 0.5, 4) = 3. With 20 commands
     * needed the limit is min(10, 4) = 4.
     */
    private static final double COEFFICIENT_EXTINGUISH_TIME = 0.5d;
    private static final int COMMAND_MAX = 4;
    private static final double CONFIRM_ALONE_DISTANCE = 100000.0d;
    private static final int MIN_HULL_RADIUS = 25000;
    private static final int MIN_BUILDING_SIZE_IN_HULL = 4;
    private static final double NEAR_EDGE_DISTANCE = 50d;
    private static final int VERY_RECENT_TIME_LEVEL = 2;
    /**
     * Water counts as low when it is below 3.1 × maxPower or below 25% of maxWater. For example,
     * with maxPower 1000 and maxWater 15000 the bounds are 3100 and 3750, so 3500 water is already
     * low.
     */
    private static final double LITTLE_WATER_POWER_COEFFICIENT = 3.1;
    private static final double LITTLE_WATER_TOTAL_COEFFICIENT = 0.25;
    
    /**
     * Each state matches one branch in execute. ConfirmingFire and GoToExtinguishFire move the
     * agent, and ExtinguishingFire sprays.
     */
    private enum CurrentState {
        ConfirmingFire,
        GoToExtinguishFire,
        ExtinguishingFire
    }
    
    private AbstractRouteComponent arc;
    private ExtinguishRecordComponent erc;
    private FireBuildingComparatorWithFSC fbc;
    /**
     * shouldExecute adds candidates here when no route to the building or its confirm spot is
     * found, or when the extinguish position searcher reports no valid position.
     */
    private Set<FireBuilding> ignoredBuildings;
    
    // 每次找到要灭的火都new一个实例
    private ExtinguishPositionSearcher eps;
    
    /**
     * Route and target coordinate for the AntMoveXY issued in ConfirmingFire and
     * GoToExtinguishFire. They hold values from the last shouldExecute that picked a moving state.
     */
    private List<EntityID> path;
    private Point pos;
    private CurrentState currentState;
    /**
     * Building ID used in the confirm voice message and the self-confirm record while in
     * ConfirmingFire.
     */
    private EntityID confirmTarget;
    
    private FireConfirmComponent fcc;
    
    private EstimationFireConvexHullComponent efc;
    private FireConvexHullPickComponent fcp;
    private FireConvexHullComponent fch;
    
    /**
     * Looks up the shared components from the agent's component kit and casts each one to its
     * class. The comparator and the ignored set are owned by this job.
     */
    public ExtinguishEntityJobWithFSC(AgentContext context) {
        super(context);
        this.arc = context.getAntComponentKit().getAbstractRouteComponent();
        this.erc = (ExtinguishRecordComponent) context.getAntComponentKit().getAntComponent(ExtinguishRecordComponent.class);
        this.fcc = (FireConfirmComponent) context.getAntComponentKit().getAntComponent(FireConfirmComponent.class);
        this.fch = (FireConvexHullComponent) context.getAntComponentKit().getAntComponent(FireConvexHullComponent.class);
        this.efc = (EstimationFireConvexHullComponent) context.getAntComponentKit().getAntComponent(EstimationFireConvexHullComponent.class);
        this.fcp = (FireConvexHullPickComponent) context.getAntComponentKit().getAntComponent(FireConvexHullPickComponent.class);
        this.fbc = new FireBuildingComparatorWithFSC(context);
        this.ignoredBuildings = new HashSet<FireBuilding>();
    }
    
    /**
     * Drops to Inactive and clears all per-target fields. If execute ran afterwards, a null
     * currentState would reach its last branch and return a random walk.
     */
    @Override
    public void overtaken() {
        this.state = JobState.Inactive;
        this.currentState = null;
        this.path = null;
        this.pos = null;
        this.eps = null;
        this.confirmTarget = null;
    }

    /**
     * Runs the parent's handling first, then the same reset as overtaken.
     */
    @Override
    public void overleap() {
        super.overleap();
        overtaken();
    }

    /**
     * Returns true as soon as one candidate gives a usable action; candidates are tried in ranked
     * order. For each building, confirming comes before extinguishing. Each exit logs the elapsed
     * time when it exceeds 200 ms, along with how many candidates were tried.
     */
    @Override
    public boolean shouldExecute() {
        long sTime = System.currentTimeMillis();
        
        if (!canExtinguish()) {
            long dTime = System.currentTimeMillis() - sTime;
            if (dTime > 200) {
                log.error("ExtinguishEntityJobWithFSC cost:" + dTime);
            }
            return false;
        }
        List<FireBuilding> targets = searchNextTarget();
        if (targets.isEmpty()) {
            long dTime = System.currentTimeMillis() - sTime;
            if (dTime > 200) {
                log.error("ExtinguishEntityJobWithFSC cost:" + dTime + ", targets:" + targets.size());
            }
            return false;
        }
        
        int count = 0;
        for (FireBuilding fireBuilding : targets) {
            count++;
            Building b = fireBuilding.getBuilding();
            
            // 1. 如果需要confirm
            // 先尝试走到这个building旁边道路上的confirm位置，
            // 走不到的话就直接走到这个building
            if (fcc.shouldConfirmBuildingCondition(fireBuilding)) {
                // The behavior is cast to FBBehavior, so this job expects a fire-brigade behavior.
                // The route goes to the road's ID, and the move then ends at the returned point on
                // that road.
                Pair<Point, Road> confirmLocation = ((FBBehavior)this.behavior).getPositionInRoadToMove(b);
                if (confirmLocation != null) {
                    RouteResult route = this.arc.search(me.getPosition(),
                                                        me.getX(),
                                                        me.getY(),
                                                        confirmLocation.second().getID());
                    if (route.hasAcceptableRoute()) {
                        this.path = route.getMoveRoute();
                        this.pos = confirmLocation.first();
                        this.confirmTarget = b.getID();
                        this.currentState = CurrentState.ConfirmingFire;
                        
                        long dTime = System.currentTimeMillis() - sTime;
                        if (dTime > 200) {
                            log.error("ExtinguishEntityJobWithFSC cost:" + dTime + ", targets:" + targets.size() + ", use:" + count);
                        }
                        
                        return true;
                    } 
                }
                
                // Reached when there is no road spot or no acceptable route to it. The agent then
                // routes to the building itself and aims at the building's centre.
                RouteResult route = this.arc.search(me.getPosition(),
                                                    me.getX(),
                                                    me.getY(),
                                                    b.getID());
                if (route.hasAcceptableRoute()) {
                    this.path = route.getMoveRoute();
                    this.pos = new Point(b.getX(), b.getY());
                    this.confirmTarget = b.getID();
                    this.currentState = CurrentState.ConfirmingFire;
                    
                    long dTime = System.currentTimeMillis() - sTime;
                    if (dTime > 200) {
                        log.error("ExtinguishEntityJobWithFSC cost:" + dTime + ", targets:" + targets.size() + ", use:" + count);
                    }
                    
                    return true;
                }
                
                // Neither route worked, so this building is set aside and the loop tries the next
                // candidate. It does not fall through to the extinguish check.
                ignoredBuildings.add(fireBuilding);
                continue;
            }
            
            // A fresh searcher is made for each building tried. When the agent already stands at a
            // usable spot, it sprays at once with no path. When the searcher finds no valid
            // position, the building is skipped. Otherwise the agent routes to the entity holding
            // the spot and moves to its exact coordinate.
            if (this.shouldExtinguishBuilding(fireBuilding)) {
                // 2. 到灭火位置灭火
                // 2.1 判断当前位置是否适合灭火
                // 2.2 寻找一个适合灭火的位置
                this.eps =
                        new ExtinguishPositionSearcher(this.context, fireBuilding);
                    
                if (this.eps.haveArrivedPosition()) {
                    this.currentState = CurrentState.ExtinguishingFire;
                    
                    long dTime = System.currentTimeMillis() - sTime;
                    if (dTime > 200) {
                        log.error("ExtinguishEntityJobWithFSC cost:" + dTime + ", targets:" + targets.size() + ", use:" + count);
                    }
                    
                    return true;
                } else if (!this.eps.isPositionValid()) {
                    this.ignoredBuildings.add(fireBuilding);
                    continue;
                } else {
                    RouteResult route = this.arc.search(this.me.getPosition(),
                                                        this.me.getX(),
                                                        this.me.getY(),
                                                        this.eps.getPositionID());
                    if (route.hasAcceptableRoute()) {
                        this.path = route.getMoveRoute();
                        this.pos = this.eps.getExtinguishCoordinate();
                        this.currentState = CurrentState.GoToExtinguishFire;
                        
                        long dTime = System.currentTimeMillis() - sTime;
                        if (dTime > 200) {
                            log.error("ExtinguishEntityJobWithFSC cost:" + dTime + ", targets:" + targets.size() + ", use:" + count);
                        }
                        
                        return true;
                    }
                    // An unreachable extinguish spot only logs and moves on; unlike the other
                    // failures, the building is not added to ignoredBuildings.
                    log.error("Position unreachable!");
                }
            }
            else {
                continue;
            }
        }
        // targets is not empty here because of the earlier check, so index 0 is the top-ranked
        // candidate. It is reported unreachable by both radio and voice.
        addRadioMessage(new MTargeBuildingUnreachable(targets.get(0).getBuilding().getID()));
        addVoiceMessage(new MTargeBuildingUnreachable(targets.get(0).getBuilding().getID()));
        
        long dTime = System.currentTimeMillis() - sTime;
        if (dTime > 200) {
            log.error("ExtinguishEntityJobWithFSC cost:" + dTime + ", targets:" + targets.size() + ", use:" + count);
        }
        
        return false;
    }

    /**
     * Decides by how old the building's condition is and how often this agent has sprayed it since
     * that update. Example: now is 50 and the update was at 48, so the age is 2. That passes the
     * first two checks and moves on to the spray record.
     */
    private boolean shouldExtinguishBuilding(FireBuilding fireBuilding) {
        if (!fireBuilding.getCondition().isOnFire()) {
            return false;
        }
        int timeNow = this.context.getTimestamp();
        BuildingConditionComponent.BuildingCondition bc = fireBuilding.getCondition();
        int buildingUpdateTime = bc.getTimestamp();
        
        // 己方VF刚刚更新的情境，就看条件决定要不要灭
        if (timeNow - buildingUpdateTime <= 1) {
            return true;
        }
        
        // 条件信息太旧的话，就跳过这个building
        if (timeNow - buildingUpdateTime > CONDITION_RECENT_LEVEL_MAX) {
            return false;
        }
        
        ExtinguishRecordComponent.BuildingExtinguishRecord record = 
                this.erc.getExtinguishRecord(fireBuilding.getBuilding().getID());
        // 这个Building没有灭过
        if (record == null) {
            return true;
        }
        
        // 计算给定条件下，大概要灭多久，存在上限
        double needExtinguishCount = fireBuilding.getWaterQuantityToExtinguish() / this.maxPower;
        
        // 只要灭了一定的时间步数，就不灭了
        if (record.getExtinguishCountSinceLastUpdate(buildingUpdateTime) > Math.min(needExtinguishCount * COEFFICIENT_EXTINGUISH_TIME, COMMAND_MAX)) {
            return false;
        }
        
        return true;
    }

    /**
     * Builds this step's command from the state that shouldExecute chose.
     */
    @Override
    public AntCommand execute() {
        if (this.currentState == CurrentState.ConfirmingFire) {
            // While confirming, every step broadcasts the target and the agent's current position
            // and adds a self-confirm record before moving.
            this.addVoiceMessage(new MVoiceConfirmBuilding(this.confirmTarget, this.me.getPosition()));
            this.fcc.addSelfConfirmRecord(this.confirmTarget);
            return new AntMoveXY(this.context.getTimestamp(), this.path, this.pos.getX(), this.pos.getY());
        }
        else if (this.currentState == CurrentState.GoToExtinguishFire) {
            return new AntMoveXY(this.context.getTimestamp(), this.path, this.pos.getX(), this.pos.getY());
        }
        else if (this.currentState == CurrentState.ExtinguishingFire) {
            // The target comes from the searcher built in shouldExecute, and the agent sprays its
            // full maxPower each step.
            EntityID targetID = this.eps.getTargetFireBuilding().getBuilding().getID();
            this.addVoiceMessage(new MVoiceExtinguishBuilding(targetID));
            return new AntExtinguish(this.context.getTimestamp(), targetID, this.maxPower);
        }
        else {
            log.error("CurrentState:" + this.currentState);
        }
        // Fallback for an unexpected state: a random walk so the step still has a command.
        return new AntMove(this.context.getTimestamp(), this.behavior.getRandomWalk());
    }

    @Override
    public String getJobName() {
        return this.getClass().getName();
    }
    
    private boolean isGoingOutOfWater() {
        int w = this.agent.getWater();
        if (w < this.maxPower * LITTLE_WATER_POWER_COEFFICIENT || w < this.maxWater * LITTLE_WATER_TOTAL_COEFFICIENT) {
            return true;
        }
        return false;
    }
    
    /**
     * Uses the wide search over all estimated hulls when water is low, when bandwidth is Unknown,
     * None or Poor, or when no building on this agent's picked hull can be reached. Otherwise
     * candidates come only from the hull picked for this agent.
     */
    private List<FireBuilding> searchNextTarget() {
        ChannelAssignResult.BandwidthLevel bandwidthLevel = this.context.getAntCommunicationKit().getBandwidthLevel();
        EstimationFireConvexHullComponent.HullForEstimation h = this.fcp.getHullForMyself();
        
        List<FireBuilding> rv;
        
        if (isGoingOutOfWater()
                || bandwidthLevel == ChannelAssignResult.BandwidthLevel.Unknown
                || bandwidthLevel == ChannelAssignResult.BandwidthLevel.None
                || bandwidthLevel == ChannelAssignResult.BandwidthLevel.Poor
                || !canAccessToHull(h)) {
            
            rv = getPoorBandwidthTargets();
            
        }
        else {
            rv = new ArrayList<FireBuilding>();
            
            if (h == null) {
                return rv;
            }
            
            // 从这个团内选出值得灭的建筑，以及正在升温(黄色)的建筑
            Set<FireBuilding> worthyBuildings = h.getWorthyBuildings();
            // A building qualifies if the hull marks it worthy or if its estimated fieryness is
            // HEATING.
            for (FireBuilding fb : h.getBuildingsInHull()) {
                if (worthyBuildings.contains(fb)) {
                    rv.add(fb);
                }
                else {
                    if (fb.getCurrentEstiFierynessEnum() == StandardEntityConstants.Fieryness.HEATING) {
                        rv.add(fb);
                    }
                }
            }
        }
        
        // Sorting happens before the cap, so the 40 kept are the best by the comparator. subList
        // returns a view backed by rv.
        Collections.sort(rv, this.fbc);
        
        if (rv.size() > MAX_CANDITATE_SIZE) {
            rv = rv.subList(0, MAX_CANDITATE_SIZE);
        }
        
        return rv;
    }
    
    /**
     * Searches a route to each building on the hull's boundary in turn and stops at the first
     * acceptable one. The cost therefore grows with the number of unreachable boundary buildings.
     * A null hull counts as not reachable.
     */
    private boolean canAccessToHull(AbstractFireConvexHullComponent.Hull hull) {
        if (hull == null) {
            return false;
        }
        for (FireBuilding fb : hull.getBuildingsOnHull()) {
            RouteResult route = this.arc.search(me.getPosition(),
                                                me.getX(),
                                                me.getY(),
                                                fb.getBuilding().getID());
            if (route.hasAcceptableRoute()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A hull is skipped when it has no worthy buildings, needs no more water, or is covered by
     * another hull.
     */
    private boolean shouldHullBeExtinguished(EstimationFireConvexHullComponent.HullForEstimation hull) {
        // 如果这个团里没有Worth的建筑的话，就不管这个团的事
        if (hull.getWorthyBuildings().isEmpty()) {
            return false;
        }
        // 如果这个团不需要水了，就不考虑这个团的事了
        if (hull.getWaterQuantityToExtinguish() <= 0) {
            return false;
        }
        // 被别的团覆盖，就不过来了
        if (hull.isCoveredByOtherHull()) {
            return false;
        }
        return true;
    }
    
    /**
     * The first pass also drops hulls with little outer effect and dying hulls. If that leaves
     * none, the second pass accepts every hull that passes shouldHullBeExtinguished. Candidates
     * from all the chosen hulls go into one list, with the same worthy-or-HEATING rule as the
     * normal path.
     */
    private List<FireBuilding> getPoorBandwidthTargets() {
        List<FireBuilding> rv = new ArrayList<FireBuilding>();
        List<EstimationFireConvexHullComponent.HullForEstimation> hullList = new ArrayList<EstimationFireConvexHullComponent.HullForEstimation>();
        for (EstimationFireConvexHullComponent.HullForEstimation h : this.efc.getHulls()) {
            if (shouldHullBeExtinguished(h)) {
                if (h.isLittleOuterAffection() || h.isDyingHull()) {
                    continue;
                }
                hullList.add(h);
            }
        }
        if (hullList.isEmpty()) {
            for (EstimationFireConvexHullComponent.HullForEstimation h : this.efc.getHulls()) {
                if (shouldHullBeExtinguished(h)) {
                    hullList.add(h);
                }
            }
        }
        for (EstimationFireConvexHullComponent.HullForEstimation h : hullList) {
            Set<FireBuilding> worthyBuildings = h.getWorthyBuildings();
            for (FireBuilding fb : h.getBuildingsInHull()) {
                if (worthyBuildings.contains(fb)) {
                    rv.add(fb);
                }
                else {
                    if (fb.getCurrentEstiFierynessEnum() == StandardEntityConstants.Fieryness.HEATING) {
                        rv.add(fb);
                    }
                }
            }
        }
        return rv;
    }
    
    /**
     * Resets the building's qualification, then decides whether it qualifies, storing the hull
     * radius and, for large hulls, the distance to the edge. Buildings that are not on fire never
     * qualify. A hull with radius below 25000, or with fewer than 4 buildings, qualifies every
     * burning building and sets the flag to true.
     */
    private boolean isBuildingQualified(FireBuilding fireBuilding, AbstractFireConvexHullComponent.Hull hull) {
        BuidlingQualification qualification = fireBuilding.getQualification();
        if (qualification.isValid()) {
            qualification.clear();
        }
        
        BuildingConditionComponent.BuildingCondition condition = fireBuilding.getCondition();
        if (!condition.isOnFire()) {
            return false;
        }
        
        int radius = hull.getPolygon().getRadius();
        if (radius < MIN_HULL_RADIUS) {
            qualification.setQualificationValue(radius, true);
            return true;
        }
        if (hull.getBuildingsInHull().size() < MIN_BUILDING_SIZE_IN_HULL) {
            qualification.setQualificationValue(radius, true);
            return true;
        }
        
        int x = fireBuilding.getBuilding().getX();
        int y = fireBuilding.getBuilding().getY();
        double distanceToNearestEdge = hull.getDistanceToNearestEdge(x, y);
        
        // 离团边缘较远的building，只有最近没更新且刚开始燃烧时才算合格
        if (!(distanceToNearestEdge < radius * 0.36)) {
            // Beyond the 0.36 × radius band, a distance of at most 50 still qualifies directly.
            if (distanceToNearestEdge > NEAR_EDGE_DISTANCE) {
                if (this.context.getTimestamp() - condition.getTimestamp() > VERY_RECENT_TIME_LEVEL) {
                    if (condition.getFieryness() == 1) {
                        qualification.setQualificationValue(radius, false, distanceToNearestEdge);
                        return true;
                    }
                }
                return false;
            }
            qualification.setQualificationValue(radius, false, distanceToNearestEdge);
            return true;
        }
        qualification.setQualificationValue(radius, false, distanceToNearestEdge);
        return true;
    }

}
