/*
 * Classifies every road in the map basis component's road set as Entrance, Avenue or Cross, then
 * serves those marks by entity id. The classification uses only which areas neighbour each other
 * and the lengths of the edges they share. initial runs all passes once, in a fixed order: a
 * series of entrance passes that keep growing one shared entrance set, then an avenue pass over
 * the roads that are still not entrances, then a cross pass that takes whatever is left. Later
 * entrance passes read the entrances found by earlier ones, so reordering the calls changes the
 * result. Nothing is recomputed after initial.
 */
package ant.map.jigsaw;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.component.AntMapBasisComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Marks every road of the map as an entrance, an avenue or a cross.
 */
public class JigsawMarkerComponent implements AntComponent {

    /**
     * The three kinds of road a lookup can return. A road gets at most one of them, since the
     * avenue pass skips entrances and the cross pass skips both.
     */
    public enum RoadMark {
        Entrance,
        Cross,
        Avenue
    }

    private static final Log log = LogFactory.getLog(JigsawMarkerComponent.class);

    private static final int AGENT_RADIUS = 500;
    private static final double IGNORE_SCALE = 1.0;

    /**
     * Mark per road id, read by getMark. It holds an entry only for roads a pass has marked, so
     * any other id, such as a building's, maps to nothing.
     */
    private Map<EntityID, RoadMark> mmap;
    /**
     * Ids of roads marked Entrance so far. The entrance passes both add to it and read it, so its
     * contents at each step decide later marks.
     */
    private Set<EntityID> entranceSet;
    private Set<EntityID> crossSet;
    /**
     * Filled only by avenueMark; crossMark reads it to skip avenues.
     */
    private Set<EntityID> avenueSet;

    private StandardWorldModel world;
    /**
     * Source of the road and building sets that every pass iterates.
     */
    private AntMapBasisComponent comp;

    /**
     * Rebuilds all marks from scratch. Fresh collections are created on every call, so calling it
     * again discards earlier marks rather than merging with them.
     */
    @Override
    public void initial(AgentContext context, StandardWorldModel world) {
        mmap = new HashMap();
        entranceSet = new HashSet();
        crossSet = new HashSet();
        avenueSet = new HashSet();

        this.world = world;
        // The map basis component must already be available from the context's component kit,
        // since every pass walks its road or building set.
        comp = context.getAntComponentKit().getAntMapBasisComponent();

        // One catch covers all passes. An exception in any pass is logged and the passes after it
        // never run, so roads they would have marked keep no entry and getMark returns null for
        // them.
        try {
            makeGraph();
            // Entrance passes run in this order: roads with no road neighbour; dead ends and short
            // links next to buildings; propagation along chains; then rechecks that ignore roads
            // already found.
            entranceMark0();
            entranceMark1();
            entranceMark11();
            entranceMark2();
            entranceMark3();
            // The second call sees entrances added by the first, so a road whose last non-entrance
            // road neighbour was marked in the first call can now count as a dead end.
            entranceMark3();
            entranceMark4();
            entranceMark5();
            entranceMark6();
            // Avenue and cross marks come last because both are defined relative to the finished
            // entrance set.
            avenueMark();
            crossMark();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Marks as Entrance each road none of whose neighbours is a road. A road with an empty
     * neighbour list also passes, since isEntrance starts true and the loop never runs.
     */
    private void entranceMark0() {
        for (Road road : comp.getRoadSet()) {
            boolean isEntrance = true;
            for (EntityID nei : road.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if (entity instanceof Road) {
                    isEntrance = false;
                    break;
                }
            }
            if (isEntrance) {
                mmap.put(road.getID(), RoadMark.Entrance);
                entranceSet.add(road.getID());
            }
        }
    }

    /**
     * Marks roads that touch at least one building and sit at the edge of the road network. One
     * road neighbour makes the road a dead end. With exactly two, the road is marked if those two
     * touch each other, or if they share a common neighbour mid other than this road and one of
     * this road's shared edges is shorter than the matching edge to mid. Three or more road
     * neighbours never match.
     */
    private void entranceMark1(){

        for (Road road : comp.getRoadSet()) {
            // b counts building neighbours and r road neighbours. left keeps the first road seen
            // and right the last one after it, which is exact only when r is 2.
            int b=0; int r=0;
            Area left=null, right=null;
            for (EntityID nei : road.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if(entity instanceof Building) b++;
                if(entity instanceof Road) {
                    if(r==0) left=(Area)entity;
                    else right=(Area)entity;
                    r++;
                }
            }
            if(b>=1 && r==1){
                mmap.put(road.getID(), RoadMark.Entrance);
                entranceSet.add(road.getID());
            }
            if(b>=1 && r==2){
                // Edges are checked both ways, so the pair counts as touching only when each area
                // lists an edge to the other.
                if(left.getEdgeTo(right.getID())!=null && right.getEdgeTo(left.getID())!=null){
                    mmap.put(road.getID(), RoadMark.Entrance);
                    entranceSet.add(road.getID());
                } else{
                    Area mid=null;
                    // Takes the first neighbour of left that right has an edge to, other than this
                    // road. This closes a four-area loop: road, left, mid, right.
                    for(EntityID tmp : left.getNeighbours()){
                        if(right.getEdgeTo(tmp)!=null && !tmp.equals(road.getID())){
                            mid=(Area)world.getEntity(tmp);
                            break;
                        }
                    }
                    if(mid!=null) {
                        Edge roadToLeft = road.getEdgeTo(left.getID());
                        Edge roadToRight = road.getEdgeTo(right.getID());
                        Edge leftToMid = left.getEdgeTo(mid.getID());
                        Edge rightToMid = right.getEdgeTo(mid.getID());

                        // Edge length is the straight distance between the edge's end points; an
                        // edge from (0,0) to (300,400) has length 500.
                        double roadToLeftLength = Math.hypot(roadToLeft.getEndX() - roadToLeft.getStartX(), roadToLeft.getEndY() - roadToLeft.getStartY());
                        double roadToRightLength = Math.hypot(roadToRight.getEndX() - roadToRight.getStartX(), roadToRight.getEndY() - roadToRight.getStartY());
                        double leftToMidLength = Math.hypot(leftToMid.getEndX() - leftToMid.getStartX(), leftToMid.getEndY() - leftToMid.getStartY());
                        double rightToMidLength = Math.hypot(rightToMid.getEndX() - rightToMid.getStartX(), rightToMid.getEndY() - rightToMid.getStartY());

                        // Either side is enough. With road–left 300 and left–mid 800, 300 < 800
                        // marks the road even if the right side compares the other way.
                        if (roadToLeftLength < leftToMidLength || roadToRightLength < rightToMidLength) {
                            mmap.put(road.getID(), RoadMark.Entrance);
                            entranceSet.add(road.getID());
                        }
                    }

                }
            }
        }

    }

    /**
     * Same dead-end and triangle rules as entranceMark1. For two non-touching road neighbours,
     * though, it looks for a five-area loop (road, left, midLeft, midRight, right) instead of a
     * single shared middle area.
     */
    private void entranceMark11(){

        for (Road road : comp.getRoadSet()) {
            int b=0; int r=0;
            Area left=null, right=null;
            for (EntityID nei : road.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if(entity instanceof Building) b++;
                if(entity instanceof Road) {
                    if(r==0) left=(Area)entity;
                    else right=(Area)entity;
                    r++;
                }
            }
            if(b>=1 && r==1){
                mmap.put(road.getID(), RoadMark.Entrance);
                entranceSet.add(road.getID());
            }
            if(b>=1 && r==2){
                if(left.getEdgeTo(right.getID())!=null && right.getEdgeTo(left.getID())!=null){
                    mmap.put(road.getID(), RoadMark.Entrance);
                    entranceSet.add(road.getID());
                } else {

                    for (EntityID midLeft : left.getNeighbours()) {

                        Area midareaLeft=(Area) world.getEntity(midLeft);
                        // midLeft must be a non-building neighbour of left other than left, right
                        // and the road itself; midRight below obeys the same rule on the right
                        // side.
                        if(midareaLeft instanceof Building || midLeft.equals(left.getID())
                                || midLeft.equals(right.getID()) || midLeft.equals(road.getID())) continue;

                        for (EntityID midRight : right.getNeighbours()) {

                            Area midareaRight=(Area) world.getEntity(midRight);
                            if(midareaRight instanceof Building || midRight.equals(right.getID()) || midRight.equals(left.getID())
                                    || midRight.equals(road.getID())) continue;

                            // Each pair of touching middle areas is tested separately. A road
                            // matched by several pairs is just put again, which leaves both map
                            // and set unchanged.
                            if(midareaLeft.getEdgeTo(midRight)!=null) {
                                Edge roadToLeft = road.getEdgeTo(left.getID());
                                Edge roadToRight = road.getEdgeTo(right.getID());
                                Edge leftToMidLeft = left.getEdgeTo(midLeft);
                                Edge rightToMidRight = right.getEdgeTo(midRight);

                                double roadToLeftLength = Math.hypot(roadToLeft.getEndX() - roadToLeft.getStartX(), roadToLeft.getEndY() - roadToLeft.getStartY());
                                double roadToRightLength = Math.hypot(roadToRight.getEndX() - roadToRight.getStartX(), roadToRight.getEndY() - roadToRight.getStartY());
                                double leftToMidLeftLength = Math.hypot(leftToMidLeft.getEndX() - leftToMidLeft.getStartX(), leftToMidLeft.getEndY() - leftToMidLeft.getStartY());
                                double rightToMidRightLength = Math.hypot(rightToMidRight.getEndX() - rightToMidRight.getStartX(), rightToMidRight.getEndY() - rightToMidRight.getStartY());

                                // Same length comparison as entranceMark1, with midLeft and
                                // midRight standing in for the single middle area.
                                if (roadToLeftLength < leftToMidLeftLength || roadToRightLength < rightToMidRightLength) {
                                    mmap.put(road.getID(), RoadMark.Entrance);
                                    entranceSet.add(road.getID());
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Spreads entrances along chains: a non-entrance road with exactly two road neighbours, at
     * least one already an entrance, becomes an entrance too. Roads marked during a pass are seen
     * later in that same pass, and the pass repeats until it adds nothing. It ends because every
     * repeat adds at least one new road from a finite set and marked roads are skipped.
     */
    private void entranceMark2() {
        while (true) {
            int c = 0;
            for (Road road : comp.getRoadSet()) {
                if (entranceSet.contains(road.getID())) continue;
                int b = 0;
                int r = 0;
                Area left = null;
                Area right = null;
                for (EntityID nei : road.getNeighbours()) {
                    StandardEntity entity = world.getEntity(nei);
                    if (entity instanceof Building) b++;
                    if (entity instanceof Road) {
                        if (r == 0) left = (Area) entity;
                        else right = (Area) entity;
                        r++;
                    }
                }
                // Example: in a chain E–A–B–C where E is an entrance and A, B each have exactly
                // two road neighbours, A is marked, then B. C is marked only if it too has exactly
                // two road neighbours.
                if (r == 2 && (entranceSet.contains(left.getID()) || entranceSet.contains(right.getID()))) {
                    mmap.put(road.getID(), RoadMark.Entrance);
                    entranceSet.add(road.getID());
                    c++;
                }
            }
            if (c == 0) break;
        }

    }

    /**
     * Repeats the entranceMark1 rules but counts only road neighbours that are not yet entrances,
     * so a road whose other road neighbours have all become entrances is now treated as a dead
     * end. Roads already marked are not skipped, and marking them again changes nothing.
     */
    private void entranceMark3() {
        for (Road road : comp.getRoadSet()) {
            int b = 0;
            int r = 0;
            Area left = null;
            Area right = null;
            for (EntityID nei : road.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if (entity instanceof Building) b++;
                // Entrance neighbours are left out of both the count and the choice of left and
                // right.
                if(entity instanceof Road && !entranceSet.contains(nei)) {
                    if (r == 0) left = (Area) entity;
                    else right = (Area) entity;
                    r++;
                }
            }
            if (b >= 1 && r == 1) {
                mmap.put(road.getID(), RoadMark.Entrance);
                entranceSet.add(road.getID());
            }
            if (b >= 1 && r == 2) {
                if (left.getEdgeTo(right.getID()) != null && right.getEdgeTo(left.getID()) != null) {
                    mmap.put(road.getID(), RoadMark.Entrance);
                    entranceSet.add(road.getID());
                } else {
                    Area mid = null;
                    for (EntityID tmp : left.getNeighbours()) {
                        // Only left and right were filtered, so mid may be any area, entrance or
                        // building included, that neighbours left and shares an edge with right.
                        if (right.getEdgeTo(tmp) != null && !tmp.equals(road.getID())) {
                            mid = (Area) world.getEntity(tmp);
                            break;
                        }
                    }
                    if (mid != null) {
                        Edge roadToLeft = road.getEdgeTo(left.getID());
                        Edge roadToRight = road.getEdgeTo(right.getID());
                        Edge leftToMid = left.getEdgeTo(mid.getID());
                        Edge rightToMid = right.getEdgeTo(mid.getID());

                        double roadToLeftLength = Math.hypot(roadToLeft.getEndX() - roadToLeft.getStartX(), roadToLeft.getEndY() - roadToLeft.getStartY());
                        double roadToRightLength = Math.hypot(roadToRight.getEndX() - roadToRight.getStartX(), roadToRight.getEndY() - roadToRight.getStartY());
                        double leftToMidLength = Math.hypot(leftToMid.getEndX() - leftToMid.getStartX(), leftToMid.getEndY() - leftToMid.getStartY());
                        double rightToMidLength = Math.hypot(rightToMid.getEndX() - rightToMid.getStartX(), rightToMid.getEndY() - rightToMid.getStartY());

                        if (roadToLeftLength < leftToMidLength || roadToRightLength < rightToMidLength) {
                            mmap.put(road.getID(), RoadMark.Entrance);
                            entranceSet.add(road.getID());
                        }
                    }
                }
            }
        }
    }

    /**
     * Works from buildings instead of roads, looking for a building with exactly two non-entrance
     * road neighbours that touch each other. Both roads are marked Entrance when each has exactly
     * one other road neighbour and those two next roads touch. They are also marked when the next
     * roads share a middle area and a left-or-right edge comparison holds, as in entranceMark1.
     */
    private void entranceMark4() {
        for (Building building : comp.getBuildingSet()) {
            int b = 0;
            int r = 0;
            Area left = null;
            Area right = null;
            for (EntityID nei : building.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if (entity instanceof Building) b++;
                // As in entranceMark3, roads already marked Entrance are not counted.
                if(entity instanceof Road && !entranceSet.contains(nei)) {
                    if (r == 0) left = (Area) entity;
                    else right = (Area) entity;
                    r++;
                }
            }
            if (r == 2 && !avenueSet.contains(left.getID()) && !avenueSet.contains(right.getID())) {
                if (left.getEdgeTo(right.getID()) != null && right.getEdgeTo(left.getID()) != null) {
                    // Each next road is the single road neighbour of one side besides its partner,
                    // entrances included. If a side has none or several, the building is skipped.
                    Road leftNextRoad = getOnlyNeighborRoad(left, right.getID());
                    Road rightNextRoad = getOnlyNeighborRoad(right, left.getID());
                    if (leftNextRoad != null && rightNextRoad != null) {
                        if (leftNextRoad.getEdgeTo(rightNextRoad.getID()) != null) { // 『ー』
                            mmap.put(left.getID(), RoadMark.Entrance);
                            entranceSet.add(left.getID());
                            mmap.put(right.getID(), RoadMark.Entrance);
                            entranceSet.add(right.getID());
                            // Skips the middle-area search, since the pair is already marked.
                            continue;
                        }

                        // mid is any non-building neighbour of leftNextRoad, except left and
                        // right, that rightNextRoad also has an edge to. Each such mid is compared
                        // on its own.
                        for (EntityID mid : leftNextRoad.getNeighbours()) {
                            Area midarea = (Area) world.getEntity(mid);
                            if (midarea instanceof Building || mid.equals(left.getID()) || mid.equals(right.getID())) continue;

                            if (rightNextRoad.getEdgeTo(mid) != null) {
                                Edge leftToLeftNext = left.getEdgeTo(leftNextRoad.getID());
                                Edge rightToRightNext = right.getEdgeTo(rightNextRoad.getID());
                                Edge leftNextToMid = leftNextRoad.getEdgeTo(mid);
                                Edge rightNextToMid = rightNextRoad.getEdgeTo(mid);

                                double leftToLeftNextLength = Math.hypot(leftToLeftNext.getEndX() - leftToLeftNext.getStartX(), leftToLeftNext.getEndY() - leftToLeftNext.getStartY());
                                double rightToRightNextLength = Math.hypot(rightToRightNext.getEndX() - rightToRightNext.getStartX(), rightToRightNext.getEndY() - rightToRightNext.getStartY());
                                double leftNextToMidLength = Math.hypot(leftNextToMid.getEndX() - leftNextToMid.getStartX(), leftNextToMid.getEndY() - leftNextToMid.getStartY());
                                double rightNextToMidLength = Math.hypot(rightNextToMid.getEndX() - rightNextToMid.getStartX(), rightNextToMid.getEndY() - rightNextToMid.getStartY());

                                // Compares the edge where each side meets its next road with that
                                // next road's edge to mid. With left–leftNext 200 and leftNext–mid
                                // 600, both roads are marked.
                                if (leftToLeftNextLength < leftNextToMidLength || rightToRightNextLength < rightNextToMidLength) {
                                    mmap.put(left.getID(), RoadMark.Entrance);
                                    entranceSet.add(left.getID());
                                    mmap.put(right.getID(), RoadMark.Entrance);
                                    entranceSet.add(right.getID());
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Same as entranceMark4, except that the next roads are picked while passing over neighbours
     * that are already entrances. This way a side whose other road neighbours are partly entrances
     * can still yield a single next road.
     */
    private void entranceMark5() {
        for (Building building : comp.getBuildingSet()) {
            int b = 0;
            int r = 0;
            Area left = null;
            Area right = null;
            for (EntityID nei : building.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if (entity instanceof Building) b++;
                if(entity instanceof Road && !entranceSet.contains(nei)) {
                    if (r == 0) left = (Area) entity;
                    else right = (Area) entity;
                    r++;
                }
            }
            if (r == 2 && !avenueSet.contains(left.getID()) && !avenueSet.contains(right.getID())) {
                if (left.getEdgeTo(right.getID()) != null && right.getEdgeTo(left.getID()) != null) {
                    // Example: if left's other neighbours are the entrance R1 and the road R2,
                    // entranceMark4 found two roads and gave up, while this call returns R2.
                    Road leftNextRoad = getOnlyNeighborRoadWithoutEntrance(left, right.getID());
                    Road rightNextRoad = getOnlyNeighborRoadWithoutEntrance(right, left.getID());
                    if (leftNextRoad != null && rightNextRoad != null) {
                        if (leftNextRoad.getEdgeTo(rightNextRoad.getID()) != null) { // 『ー』
                            mmap.put(left.getID(), RoadMark.Entrance);
                            entranceSet.add(left.getID());
                            mmap.put(right.getID(), RoadMark.Entrance);
                            entranceSet.add(right.getID());
                            continue;
                        }

                        for (EntityID mid : leftNextRoad.getNeighbours()) {
                            Area midarea = (Area) world.getEntity(mid);
                            if (midarea instanceof Building || mid.equals(left.getID()) || mid.equals(right.getID())) continue;

                            if (rightNextRoad.getEdgeTo(mid) != null) {
                                Edge leftToLeftNext = left.getEdgeTo(leftNextRoad.getID());
                                Edge rightToRightNext = right.getEdgeTo(rightNextRoad.getID());
                                Edge leftNextToMid = leftNextRoad.getEdgeTo(mid);
                                Edge rightNextToMid = rightNextRoad.getEdgeTo(mid);

                                double leftToLeftNextLength = Math.hypot(leftToLeftNext.getEndX() - leftToLeftNext.getStartX(), leftToLeftNext.getEndY() - leftToLeftNext.getStartY());
                                double rightToRightNextLength = Math.hypot(rightToRightNext.getEndX() - rightToRightNext.getStartX(), rightToRightNext.getEndY() - rightToRightNext.getStartY());
                                double leftNextToMidLength = Math.hypot(leftNextToMid.getEndX() - leftNextToMid.getStartX(), leftNextToMid.getEndY() - leftNextToMid.getStartY());
                                double rightNextToMidLength = Math.hypot(rightNextToMid.getEndX() - rightNextToMid.getStartX(), rightNextToMid.getEndY() - rightNextToMid.getStartY());

                                if (leftToLeftNextLength < leftNextToMidLength || rightToRightNextLength < rightNextToMidLength) {
                                    mmap.put(left.getID(), RoadMark.Entrance);
                                    entranceSet.add(left.getID());
                                    mmap.put(right.getID(), RoadMark.Entrance);
                                    entranceSet.add(right.getID());
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Like entranceMark5, but when the next roads do not touch it looks for a loop through two
     * touching middle areas, midLeft and midRight. It extends entranceMark5 the same way
     * entranceMark11 extends entranceMark1.
     */
    private void entranceMark6() {
        for (Building building : comp.getBuildingSet()) {
            int b = 0;
            int r = 0;
            Area left = null;
            Area right = null;
            for (EntityID nei : building.getNeighbours()) {
                StandardEntity entity = world.getEntity(nei);
                if (entity instanceof Building) b++;
                if(entity instanceof Road && !entranceSet.contains(nei)) {
                    if (r == 0) left = (Area) entity;
                    else right = (Area) entity;
                    r++;
                }
            }
            if (r == 2 && !avenueSet.contains(left.getID()) && !avenueSet.contains(right.getID())) {
                if (left.getEdgeTo(right.getID()) != null && right.getEdgeTo(left.getID()) != null) {
                    Road leftNextRoad = getOnlyNeighborRoadWithoutEntrance(left, right.getID());
                    Road rightNextRoad = getOnlyNeighborRoadWithoutEntrance(right, left.getID());
                    if (leftNextRoad != null && rightNextRoad != null) {
                        if (leftNextRoad.getEdgeTo(rightNextRoad.getID()) != null) { // 『ー』
                            mmap.put(left.getID(), RoadMark.Entrance);
                            entranceSet.add(left.getID());
                            mmap.put(right.getID(), RoadMark.Entrance);
                            entranceSet.add(right.getID());
                            continue;
                        }

                        for (EntityID midLeft : leftNextRoad.getNeighbours()) {
                            Area midareaLeft = (Area) world.getEntity(midLeft);
                            // midLeft must be a non-building neighbour of leftNextRoad other than
                            // the ids of both next roads and the building; midRight below obeys
                            // the same rule on the right.
                            if (midareaLeft instanceof Building || midLeft.equals(leftNextRoad.getID())
                                    || midLeft.equals(rightNextRoad.getID()) || midLeft.equals(building.getID())) continue;

                            for (EntityID midRight : rightNextRoad.getNeighbours()) {
                                Area midareaRight = (Area) world.getEntity(midRight);
                                if (midareaRight instanceof Building) continue;
                                if (midRight.equals(rightNextRoad.getID()) || midRight.equals(leftNextRoad.getID())
                                        || midRight.equals(building.getID())) continue;

                                if(midareaLeft.getEdgeTo(midRight) != null) {
                                    Edge leftToLeftNext = left.getEdgeTo(leftNextRoad.getID());
                                    Edge rightToRightNext = right.getEdgeTo(rightNextRoad.getID());
                                    Edge leftNextToLeftMid = leftNextRoad.getEdgeTo(midLeft);
                                    Edge rightNextToRightMid = rightNextRoad.getEdgeTo(midRight);

                                    double leftToLeftNextLength = Math.hypot(leftToLeftNext.getEndX() - leftToLeftNext.getStartX(), leftToLeftNext.getEndY() - leftToLeftNext.getStartY());
                                    double rightToRightNextLength = Math.hypot(rightToRightNext.getEndX() - rightToRightNext.getStartX(), rightToRightNext.getEndY() - rightToRightNext.getStartY());
                                    double leftNextToMidLength = Math.hypot(leftNextToLeftMid.getEndX() - leftNextToLeftMid.getStartX(), leftNextToLeftMid.getEndY() - leftNextToLeftMid.getStartY());
                                    double rightNextToMidLength = Math.hypot(rightNextToRightMid.getEndX() - rightNextToRightMid.getStartX(), rightNextToRightMid.getEndY() - rightNextToRightMid.getStartY());

                                    // Marks both left and right when either next road meets its
                                    // middle area through a longer edge than the one joining it to
                                    // its own side.
                                    if (leftToLeftNextLength < leftNextToMidLength || rightToRightNextLength < rightNextToMidLength) {
                                        mmap.put(left.getID(), RoadMark.Entrance);
                                        entranceSet.add(left.getID());
                                        mmap.put(right.getID(), RoadMark.Entrance);
                                        entranceSet.add(right.getID());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the single road neighbour of from other than ignore, or null when there is none or
     * more than one; buildings are not counted. Example: neighbours {ignore, R1, B1} give R1,
     * while {R1, R2} give null.
     */
    private Road getOnlyNeighborRoad(Area from, EntityID ignore) {
        Road ret = null;
        for (EntityID id : from.getNeighbours()) {
            if (id.equals(ignore)) continue;
            StandardEntity entity = world.getEntity(id);
            if (entity instanceof Road) {
                if (ret == null) ret = (Road) entity;
                else return null;
            }
        }
        return ret;
    }

    /**
     * Same as getOnlyNeighborRoad, but it also passes over neighbours already in entranceSet, so
     * its answer depends on how far the entrance passes have got.
     */
    private Road getOnlyNeighborRoadWithoutEntrance(Area from, EntityID ignore) {
        Road ret = null;
        for (EntityID id : from.getNeighbours()) {
            if (id.equals(ignore)) continue;
            if (entranceSet.contains(id)) continue;
            StandardEntity entity = world.getEntity(id);
            if (entity instanceof Road) {
                if (ret == null) ret = (Road) entity;
                else return null;
            }
        }
        return ret;
    }

    private void makeGraph() {
    }

    /**
     * Marks as Avenue each non-entrance road that has fewer than two non-entrance road neighbours,
     * or exactly two that do not touch each other. Roads with three or more non-entrance road
     * neighbours, or two that touch, are left for crossMark.
     */
    private void avenueMark() {
        for (Road road : comp.getRoadSet()) {
            if (entranceSet.contains(road.getID())) continue;
            int b = 0;
            int nr = 0;
            Area left = null, right = null;
            // Copying into a set means a neighbour id listed twice is counted once.
            Set<EntityID> neighbors = new HashSet(road.getNeighbours());
            for (EntityID nei : neighbors) {
                StandardEntity entity = world.getEntity(nei);
                if (entity instanceof Building) b++;
                if(entity instanceof Road && !entranceSet.contains(entity.getID())) {
                    if (nr == 0) left = (Area) entity;
                    else right = (Area) entity;
                    nr++;
                }
            }
            // Example: a road with neighbours B1, the entrance E1 and the road R1 has nr 1 and
            // becomes an avenue. With R1 and R2, it is an avenue only if neither has an edge to
            // the other.
            if(nr <= 2) {
                if (nr < 2) {
                    mmap.put(road.getID(), RoadMark.Avenue);
                    avenueSet.add(road.getID());
                } else {
                    // two non-entrance road neighbours that do not touch each other
                    if (left.getEdgeTo(right.getID()) == null && right.getEdgeTo(left.getID()) == null) {
                        mmap.put(road.getID(), RoadMark.Avenue);
                        avenueSet.add(road.getID());
                    }
                }

            }
        }
    }

    /**
     * Gives Cross to every road left over after the entrance and avenue passes. Once initial
     * finishes, every road in the road set has exactly one mark.
     */
    private void crossMark() {
        for (Road road : comp.getRoadSet()) {
            if (entranceSet.contains(road.getID()) || avenueSet.contains(road.getID()))
                continue;
            mmap.put(road.getID(), RoadMark.Cross);
            crossSet.add(road.getID());
        }
    }

    /**
     * Marks are computed once in initial; this method does nothing on later cycles, so the map is
     * never revised afterwards.
     */
    @Override
    public void update() {

    }

    /**
     * Returns the mark of the road with this id, or null for ids with no entry. These include
     * buildings, unknown ids, and roads whose pass did not run because initial stopped on an
     * exception.
     */
    public RoadMark getMark(EntityID id) {
        return mmap.get(id);
    }

    /**
     * Identifies this component by its fully qualified class name.
     */
    @Override
    public String getComponentName() {
        return JigsawMarkerComponent.class.getName();
    }
}
