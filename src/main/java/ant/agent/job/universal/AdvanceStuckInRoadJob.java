/*
 * Tries to move a human agent off a road where it has stopped making progress, and reports it as
 * stuck when that lasts longer. Each cycle, shouldExecute takes the next area from the agent's
 * most recent move command. It picks a target point with one of two strategies, chosen by the
 * attempt count, and stores nextArea and target for execute to turn into a positioned move.
 * tryTime carries the attempt count across cycles until overtaken resets it, and counters track
 * tries and failures for periodic logging. The geometry helpers split a road with a line parallel
 * to an exit edge and collect the blockades on the exit's side.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.JobState;
import ant.liaison.message.MStuckInRoad;
import ant.liaison.message.MVoiceAgentStuckInRoad;
import ant.utils.Pair;
import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Point;
import ant.utils.geo.Segment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class AdvanceStuckInRoadJob<E extends Human> extends AbstractStuckJob<E> {

    private static Log     log              = LogFactory.getLog(AdvanceStuckInRoadJob.class);
    /**
     * Number of cycles a human must be stuck before a move-out attempt; it is also the grace
     * period after ignoreTimestamp during which the job stays idle.
     */
    private static final int CHECK_STEP_1   = 2;
    /**
     * Longer stuck threshold after which the agent reports being stuck, whether or not a move was
     * attempted.
     */
    private static final int CHECK_STEP_2   = 5;
    private        Road            stuckRoad;
    private        Pair<Integer, Integer> target           = null;
    private EntityID nextArea;
    /**
     * Move-out attempts since the last overtaken: 0 selects getTargetXY, 1 selects getTargetXY2,
     * and 2 or more only keeps counting, so a value of 3 marks the second strategy as failed.
     */
    private int tryTime =0;

    /**
     * Statistics only: how often each target strategy was tried and how often the agent was still
     * stuck afterwards, logged every 50 cycles.
     */
    private int     target1try      = 0;
    private int     target1failed   = 0;
    private int     target2try      = 0;
    private int     target2failed   = 0;

    public AdvanceStuckInRoadJob(AgentContext context) {
        super(context);
    }

    @Override
    public boolean shouldExecute() {
        if (context.getTimestamp() < ignoreTimestamp + CHECK_STEP_1) {
            return false;
        }
        StandardEntity here = context.getHuman().getPosition((WorldModel) world);
        if (here instanceof Road && this.isStuck(CHECK_STEP_1)) {
            if(tryTime<2){
                this.state = JobState.MovingOutOfStuck;
                stuckRoad = (Road) here;
                List<EntityID>leastMovePath=getLeastMovePath();
                nextArea=null;
                target=null;
                if(leastMovePath!=null&&leastMovePath.size()>0){
                    // Scans the whole path, so the last listed neighbour of the stuck road wins;
                    // the stuck road itself is skipped.
                    for(EntityID next:leastMovePath){
                        if(!next.equals(stuckRoad.getID())&&stuckRoad.getNeighbours().contains(next)){
                            nextArea=next;
                        }
                    }
                }
                if(nextArea!=null){
                    if(tryTime<1){
                        target=getTargetXY(context,nextArea);
                    }else{
                        target=getTargetXY2(context,nextArea);
                    }
                    if(target!=null){
                        // Only a found target counts as an attempt; with no path, neighbour or
                        // target the method falls through and tryTime is unchanged.
                        tryTime++;
                        if(tryTime==1){
                            target1try++;
                        }else if(tryTime==2){
                            target2try++;
                            target1failed++;
                        }
                        if(context.getTimestamp()%50==0){
                            log.info("target1try:"+ target1try +" failed:"+ target1failed+"# target2try:"
                                    + target2try + " failed:"+target2failed);
                        }
                        return true;
                    }
                }
            }else{
                // Once both strategies have been used, each further stuck cycle still counts, so
                // tryTime reaches 3 and records the second strategy's failure.
                tryTime++;
            }
        }
        if (tryTime == 3) {
            target2failed++;
        }
        // Independent of the attempts above: after five stuck cycles, the road and the agent's
        // position are reported by radio and voice.
        if (here instanceof Road && this.isStuck(CHECK_STEP_2)) {
                this.state = JobState.MovingOutOfStuck;
                stuckRoad = (Road) here;
                sendStuckMessage();
        }
        if (tryTime == 1) {
            target1try++;
        } else if (tryTime == 2) {
            target2try++;
            target1failed++;
        }
        if(context.getTimestamp()%50==0){
            log.info("target1try:"+ target1try +" failed:"+ target1failed+"# target2try:"
                    + target2try + " failed:"+target2failed);
        }
        return false;
    }


    /**
     * Returns the path of the newest AntMove issued in the previous five cycles, or null when none
     * of those cycles issued one.
     */
    private List<EntityID> getLeastMovePath(){
        int time = context.getTimestamp();
        for(int i = 1;i <= 5;i++){
            AntCommand ac = context.getCommands().get(time-i);
            if(ac instanceof AntMove){
                return ((AntMove)ac).getPath();
            }
        }
        return null;
    }

    @Override
    public AntCommand execute() {
        // Expects shouldExecute to have returned true, which sets both nextArea and target before
        // doing so; the move lists only the neighbouring area and aims at the chosen point inside
        // it.
        List<EntityID>path = new ArrayList<EntityID>();
        path.add(nextArea);
        return new AntMoveXY(context.getTimestamp(), path, target.first(), target.second());
    }

    @Override
    public void overtaken() {
        // Clears the attempt count, so the next stuck episode starts again with the first
        // strategy.
        super.overtaken();
        stuckRoad = null;
        tryTime = 0;
    }

    @Override
    public void overleap() {
        // Unlike overtaken, this keeps tryTime, so the attempt sequence continues.
        super.overleap();
        stuckRoad = null;
    }

    private void sendStuckMessage() {
        if (stuckRoad != null) {
            addRadioMessage(new MStuckInRoad(stuckRoad, context.getHuman().getX(), context
                    .getHuman().getY()));
            addVoiceMessage(new MVoiceAgentStuckInRoad(context.getAgentID(), stuckRoad,
                    context.getHuman().getX(), context.getHuman().getY()));
        } else {
            log.error("No stuckBuilding, why send stuck message?");
        }
    }

    /**
     * Builds the part of a line through (ax, ay), parallel to the edge shared with neighbour, that
     * lies inside the road. Example: edge (0,0)-(100,0) and point (50,30) give half-segments from
     * (-950,30) and to (1050,30) before clipping.
     */
    private Segment getDivSegment(Road stuckRoad, EntityID neighbour, int ax, int ay) {
        Edge edge = stuckRoad.getEdgeTo(neighbour);
        int lenX = edge.getEndX() - edge.getStartX();
        int lenY = edge.getEndY() - edge.getStartY();
        Segment seg1 = new Segment(ax - 10 * lenX, ay - 10 * lenY, ax, ay);
        Segment seg2 = new Segment(ax, ay, ax + 10 * lenX, ay + 10 * lenY);
        Point mid = new Point(ax, ay);
        List<Segment>segs = Converter.generateSegments(stuckRoad.getApexList());
        // Each hit replaces a half with a shorter one ending at mid, and later hits must lie on
        // that shorter piece, so the boundary crossing nearest to (ax, ay) on each side is kept.
        for(Segment next:segs){
            Point intp = GeoUtils.getSegmentIntersectionPoint(seg1, next);
            if(intp!=null){
                seg1 = new Segment(intp, mid);
            }
            intp = GeoUtils.getSegmentIntersectionPoint(seg2, next);
            if(intp!=null){
                seg2 = new Segment(mid, intp);
            }
        }
        Segment tmp = new Segment(seg1.getOrigin(), seg2.getEnd());
        Line2D line = new Line2D(tmp.getX1(), tmp.getY1(), tmp.getX2(), tmp.getY2());
        // Projects the edge endpoints onto the line; when a projection falls inside a half, that
        // half is cut there, so the result spans no further than the edge does.
        Point2D p1 = GeoUtils.getClosestPointOnSegment(line, edge.getStart());
        Point2D p2 = GeoUtils.getClosestPointOnSegment(line, edge.getEnd());
        if(p1!=null){
            if(GeoUtils.isOnSegment((int)p1.getX(), (int)p1.getY(), seg1.getX1(), seg1.getY1(), seg1.getX2(), seg1.getY2())){
                seg1 = new Segment(new Point((int)p1.getX(), (int)p1.getY()), mid);
            }else if(GeoUtils.isOnSegment((int)p1.getX(), (int)p1.getY(), seg2.getX1(), seg2.getY1(), seg2.getX2(), seg2.getY2())){
                seg2 = new Segment(mid, new Point((int)p1.getX(), (int)p1.getY()));
            }
        }
        if(p2!=null){
            if(GeoUtils.isOnSegment((int)p2.getX(), (int)p2.getY(), seg1.getX1(), seg1.getY1(), seg1.getX2(), seg1.getY2())){
                seg1 = new Segment(new Point((int)p2.getX(), (int)p2.getY()), mid);
            }else if(GeoUtils.isOnSegment((int)p2.getX(), (int)p2.getY(), seg2.getX1(), seg2.getY1(), seg2.getX2(), seg2.getY2())){
                seg2 = new Segment(mid, new Point((int)p2.getX(), (int)p2.getY()));
            }
        }
        return new Segment(seg1.getOrigin(), seg2.getEnd());
    }


    /**
     * Returns the blockades whose reference point lies on the same side of divSeg as the midpoint
     * of the edge to neighbour, or an empty set when the road's blockades are undefined.
     */
    private Set<Blockade> getFacedBlocakesOnStuckRoad(Segment divSeg, Road stuckRoad, EntityID neighbour, StandardWorldModel world){
        Edge edge = stuckRoad.getEdgeTo(neighbour);
        Point flag = new Point((edge.getStartX() + edge.getEndX()) / 2,
                (edge.getStartY() + edge.getEndY()) / 2);
        Set<Blockade> ret = new HashSet<Blockade>();
        if(!stuckRoad.isBlockadesDefined()) return ret;
        for (EntityID bid : stuckRoad.getBlockades()) {
            Blockade blockade = (Blockade)world.getEntity(bid);
            if(GeoUtils.onSameSide(divSeg.getOrigin(), divSeg.getEnd(), flag, new Point(blockade.getX(), blockade.getY()))){
                ret.add(blockade);
            }
        }
        return ret;
    }

}
