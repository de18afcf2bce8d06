/*
 * Decides each turn whether a fire brigade should act on a fire, and which command to issue.
 * shouldExecute ranks burning buildings from the fire hulls and keeps at most six. For each it
 * either plans a move to confirm stale fire information, or finds an extinguish position and plans
 * a move there or extinguishes at once. The chosen state, path, target point and searcher stay in
 * fields that execute reads afterwards, so execute depends on a preceding true shouldExecute.
 * overtaken clears them.
 */
package ant.agent.job.fb;

import ant.AbstractAntCommunicationKit;
import ant.AgentContext;
import ant.agent.behavior.FBBehavior;
import ant.agent.command.AntCommand;
import ant.agent.command.AntExtinguish;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.JobState;
import ant.component.fb.AbstractFireConvexHullComponent;
import ant.component.fb.ExtinguishRecordComponent;
import ant.component.fb.FireBuilding;
import ant.component.fb.FireBuildingComparator;
import ant.component.fb.FireConfirmComponent;
import ant.component.fb.FireConvexHullComponent;
import ant.component.fb.FireSimulatorComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.liaison.message.MTargeBuildingUnreachable;
import ant.liaison.message.MVoiceConfirmBuilding;
import ant.liaison.message.MVoiceExtinguishBuilding;
import ant.map.component.AbstractRouteComponent;
import ant.map.component.StaticCityGraphComponent;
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
import rescuecore2.worldmodel.EntityID;

/**
 * 消防作业。<br><br>
 * 先判断自己状态，如不能消防，不执行该作业。<br>
 * 选取要进行消防的建筑物，如果没有，不执行该作业。<br>
 * 
 */
public class ExtinguishEntityJob extends AbstractExtinguishJob {
    /**
     * The three plans shouldExecute can pick; execute branches on the value stored in
     * currentState.
     */
    private enum CurrentState {
        ConfirmingFire,
        GoToExtinguishFire,
        ExtinguishingFire;
    }

    private static Log log = LogFactory.getLog(ExtinguishEntityJob.class);

    /**
     * A hull with radius below this, or with fewer than MIN_BUILDING_SIZE_IN_HULL buildings,
     * counts as small, and every burning building in it qualifies.
     */
    private static final int MIN_HULL_RADIUS = 25000;
    private static final int MIN_BUILDING_SIZE_IN_HULL = 4;
    /**
     * In a large hull, a building at most this far from the edge qualifies even when the
     * 36%-of-radius test fails.
     */
    private static final double NEAR_EDGE_DISTANCE = 50;
    /**
     * 非常新的消防信息的更新时间<br>
     * (NOW - update) <= VERY_RECENT_TIME_LEVEL 则为非常新
     */
    private static final int VERY_RECENT_TIME_LEVEL = 2;
    /**
     * 消防目标排列得到的候补建筑物数量
     */
    private static final int MAX_CANDITATE_SIZE = 6;
    /**
     * 建筑物消防状况的最大更新间隔
     */
    private static final int CONDITION_RECENT_LEVEL_MAX = 5;
    /**
     * 计算当前建造物需要消防量时的计算参数.<br>
     * 计算方式： (需要消防量 / 最大消防量) * 系数 = 需要消防次数<br>
     * 
     * 不建议大于 1
     */
    private static final double COEFFICIENT_EXTINGUISH_TIME = 0.5;
    /**
     * 需要确认前的最大消防次数
     */
    private static final int COMMAND_MAX = 4;
    /**
     * If another agent is confirming a building closer to us than this, we leave the confirmation
     * to them.
     */
    private static final double CONFIRM_ALONE_DISTANCE = 100000;
    private AbstractRouteComponent arc;
    private StaticCityGraphComponent scg;
    private FireSimulatorComponent fsc;
    private ExtinguishRecordComponent erc;
    private FireConvexHullComponent fch;
    private FireBuildingComparator fbc;
    private AbstractAntCommunicationKit cmu;
    private Set<FireBuilding> ignoredBuildings;

    /* State variable */
    /**
     * 注意这个在验证有效性前是个空指针
     */
    private ExtinguishPositionSearcher eps;
    private List<EntityID> path;
    private Point pos;
    private ExtinguishEntityJob.CurrentState currentState;
    private EntityID confirmTarget;
    private FireConfirmComponent fcc;

    public ExtinguishEntityJob(AgentContext context) {
        super(context);
        arc = context.getAntComponentKit().getAbstractRouteComponent();
        scg = context.getAntComponentKit().getStaticCityGraphComponent();
        fsc = (FireSimulatorComponent) context.getAntComponentKit().getAntComponent(FireSimulatorComponent.class);
        erc = (ExtinguishRecordComponent) context.getAntComponentKit()
                .getAntComponent(ExtinguishRecordComponent.class);
        fch = (FireConvexHullComponent) context.getAntComponentKit().getAntComponent(FireConvexHullComponent.class);
        fcc = (FireConfirmComponent) context.getAntComponentKit().getAntComponent(FireConfirmComponent.class);
        cmu = context.getAntCommunicationKit();
        fbc = new FireBuildingComparator(context);
        this.ignoredBuildings = new HashSet<FireBuilding>();
    }

    @Override
    public void overtaken() {
        // Drops every plan field so a later execute cannot reuse an old path, point or searcher.
        state = JobState.Inactive;
        currentState = null;
        path = null;
        pos = null;
        eps = null;
        confirmTarget = null;
    }
    
    @Override
    public void overleap() {
        // Runs the parent handling first, then the same reset as overtaken.
        super.overleap();
        overtaken();
    }

    @Override
    public boolean shouldExecute() {
        // 检查自身状态
        if(!canExtinguish())
            return false;
        // 选择消防目标
        List<FireBuilding> targets = searchNextTarget();
        // No qualified burning building, so this job does not run this turn.
        if (targets.isEmpty()) {
            return false;
        }
        for (FireBuilding fireBuilding : targets) {
            Building b = fireBuilding.getBuilding();
            // 建筑物状态需要确认时，先去确认
            if (shouldConfirmBuildingCondition(fireBuilding)) {
                // First tries a road point chosen by the behavior near the building. The route
                // goes to the road, and the move ends at the returned point.
                Pair<Point, Road> confirmLocation = ((FBBehavior) behavior).getPositionInRoadToMove(b);
                if (confirmLocation != null) {
                    RouteResult route = arc.search(me.getPosition(), me.getX(), me.getY(), confirmLocation.second()
                            .getID());
                    if (route.hasAcceptableRoute()) {
                        path = route.getMoveRoute();
                        pos = confirmLocation.first();
                        confirmTarget = b.getID();
                        currentState = CurrentState.ConfirmingFire;
                        return true;
                    }
                }
                // Fallback when there is no road point or it has no acceptable route: route into
                // the building itself and aim at its centre point.
                RouteResult route = arc.search(me.getPosition(), me.getX(), me.getY(), b.getID());
                if (route.hasAcceptableRoute()) {
                    path = route.getMoveRoute();
                    pos = new Point(b.getX(), b.getY());
                    confirmTarget = b.getID();
                    currentState = CurrentState.ConfirmingFire;
                    return true;
                }
                // Neither route is acceptable, so this candidate is skipped and the next ranked
                // one is tried.
                ignoredBuildings.add(fireBuilding);
                continue;
            } else {
                // The searcher is stored in eps because execute reads the target building from it
                // in the extinguishing state.
                eps = new ExtinguishPositionSearcher(context, fireBuilding);
                // Already standing at a usable position, so no path is set; execute only issues
                // the extinguish command.
                if (eps.haveArrivedPosition()) {
                    currentState = CurrentState.ExtinguishingFire;
                    return true;
                }
                // No extinguish position exists for this building, so it is skipped.
                if (!eps.isPositionValid()) {
                    ignoredBuildings.add(fireBuilding);
                    continue;
                }
                RouteResult route = arc.search(me.getPosition(), me.getX(), me.getY(), eps.getPositionID());
                if (route.hasAcceptableRoute()) {
                    path = route.getMoveRoute();
                    pos = eps.getExtinguishCoordinate();
                    currentState = CurrentState.GoToExtinguishFire;
                    return true;
                }
                // 由于前面判断，这里路径不通表示有错误
                log.error("Position unreachable!");
            }
        }
        // Reached only when every candidate failed; a radio message reports the top-ranked
        // building as unreachable.
        addRadioMessage(new MTargeBuildingUnreachable(targets.get(0).getBuilding().getID()));
        return false;
    }

    @Override
    public AntCommand execute() {
        if (currentState == CurrentState.ConfirmingFire) {
            // Each turn spent moving to confirm re-announces the confirmation by voice and records
            // it as our own in the confirm component, which shouldConfirmBuildingCondition checks
            // through amIConfirming.
            addVoiceMessage(new MVoiceConfirmBuilding(confirmTarget, me.getPosition()));
            fcc.addSelfConfirmRecord(confirmTarget);
            return new AntMoveXY(context.getTimestamp(), path, pos.getX(), pos.getY());
        } else if (currentState == CurrentState.GoToExtinguishFire) {
            return new AntMoveXY(context.getTimestamp(), path, pos.getX(), pos.getY());
        } else if (currentState == CurrentState.ExtinguishingFire) {
            // Extinguishes the building the searcher was built for, always at full configured
            // power, and tells nearby agents by voice.
            EntityID targetID = eps.getTargetFireBuilding().getBuilding().getID();
            addVoiceMessage(new MVoiceExtinguishBuilding(targetID));
            return new AntExtinguish(context.getTimestamp(), targetID, maxPower);
        } else {
            // Reached when currentState is null, for example execute called after overtaken; the
            // agent walks randomly instead.
            log.error("CurrentState:" + currentState);
            return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
        }
    }
    
    @Override
    public String getJobName() {
        return this.getClass().getName();
    }

    /**
     * ********************************** 目标建筑物搜索系 **********************************
     */

    private List<FireBuilding> searchNextTarget() {
        // Gathers qualified buildings from every hull. isBuildingQualified also refreshes each
        // building's qualification record as a side effect.
        List<FireBuilding> rv = new ArrayList<FireBuilding>();
        for (AbstractFireConvexHullComponent.Hull hull : fch.getHulls()) {
            for (FireBuilding fireBuilding : hull.getBuildingsInHull()) {
                if (isBuildingQualified(fireBuilding, hull)) {
                    rv.add(fireBuilding);
                }
            }
        }
        // Ranks by the fire building comparator, then keeps the first six. For example, 9
        // qualified buildings become the 6 best ranked.
        Collections.sort(rv, fbc);
        if (rv.size() > MAX_CANDITATE_SIZE) {
            rv = rv.subList(0, MAX_CANDITATE_SIZE);
        }
        return rv;
    }
    
    /**
     * 对与给定建筑物，随后判定是否符合合格的条件。
     * 同时验证和设定建筑对象内的合格证值的同步性。
     * 
     * @return  如符合消防建筑物所需条件，返回true，否则返回false
     */
    private boolean isBuildingQualified(FireBuilding fireBuilding, AbstractFireConvexHullComponent.Hull hull) {
        // 清空合格证值数据
        BuidlingQualification qualification = fireBuilding.getQualification();
        // Clears the previous turn's record first, so the set calls below do not log a
        // duplicate-set error.
        if (qualification.isValid())
            qualification.clear();
        // 是否处于着火状态
        BuildingConditionComponent.BuildingCondition condition = fireBuilding.getCondition();
        if (!condition.isOnFire())
            return false;
        // 是否在“大”的凸包内
        int radius = hull.getPolygon().getRadius();
        // Small-hull case: any burning building qualifies and is marked as being in a small hull,
        // without an edge distance.
        if (radius < MIN_HULL_RADIUS || hull.getBuildingsInHull().size() < MIN_BUILDING_SIZE_IN_HULL) {
            // 在“小”的凸包内
            qualification.setQualificationValue(radius, true);
            return true;
        } else {
            // 不在“小”的凸包内
            int x = fireBuilding.getBuilding().getX();
            int y = fireBuilding.getBuilding().getY();
            double distanceToNearestEdge = hull.getDistanceToNearestEdge(x, y);
            // Large hull: the building qualifies when it is near the edge. For a radius of 30000
            // the limit is 30000 * 0.36 = 10800, and any distance of 50 or less also passes.
            if (distanceToNearestEdge < radius * 0.36 || distanceToNearestEdge <= NEAR_EDGE_DISTANCE) {
                // 离边缘近
                qualification.setQualificationValue(radius, false, distanceToNearestEdge);
                return true;
            } else {
                // 离边缘远时，检查最近一次更新时间是否超过“非常新”
                if (context.getTimestamp() - condition.getTimestamp() > VERY_RECENT_TIME_LEVEL) {
                    // 确认消防状态
                    if (condition.getFieryness() == 1) {
                        qualification.setQualificationValue(radius, false, distanceToNearestEdge);
                        return true;
                    }
                }
                return false;
            }
        }
    }

    
    private boolean shouldConfirmBuildingCondition(FireBuilding fireBuilding) {
        Building b = fireBuilding.getBuilding();
        EntityID bid = b.getID();
        // 如果附近有别人在确认，放弃本确认
        if(!fcc.amIConfirming(bid) && fcc.isBuildingInConfirmingState(bid)) {
            if (Math.hypot(b.getX() - me.getX(), b.getY() - me.getY()) < CONFIRM_ALONE_DISTANCE) {
                return false;
            }
        }
        
        int timeNow = context.getTimestamp();
        BuildingConditionComponent.BuildingCondition bc = fireBuilding.getCondition();
        int buildingUpdateTime = bc.getTimestamp();
        // Age 0 or 1 counts as fresh and needs no confirmation. An age above 5 always needs it.
        // Ages 2 to 5 depend on the extinguish record below.
        if ((timeNow - buildingUpdateTime) <= 1)
            return false;
        if ((timeNow - buildingUpdateTime) > CONDITION_RECENT_LEVEL_MAX)
            return true;
        ExtinguishRecordComponent.BuildingExtinguishRecord record = erc.getExtinguishRecord(bid);
        // With no extinguish record nothing suggests the condition changed, so no confirmation is
        // needed.
        if (record == null) {
            // 没有消防记录，不需要确认
            return false;
        }
        // The estimated number of full-power commands still needed, halved and capped at
        // COMMAND_MAX. For example, water 2000 and power 500 give 4 * 0.5 = 2, so confirmation is
        // needed after more than 2 extinguish commands since the last update.
        double needExtinguishCount = fireBuilding.getWaterQuantityToExtinguish() / maxPower;
        if (record.getExtinguishCountSinceLastUpdate(buildingUpdateTime) > Math.min(needExtinguishCount
                * COEFFICIENT_EXTINGUISH_TIME, COMMAND_MAX)) {
            return true;
        }
        return false;
    }

}
