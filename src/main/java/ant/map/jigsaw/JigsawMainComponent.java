/*
 * Splits every map area into jigsaw pieces at start-up and records how the pieces touch. Roads are
 * flood-filled by the mark JigsawMarkerComponent gives them, in a fixed order: crosses, then
 * avenues, then attaches grown from entrance roads, then attaches from buildings not yet reached.
 * Each piece's id is its index in items, and revmap maps every area to that id. The pieces are
 * then linked, with attaches tied to the avenues and crosses beside them, and avenues tied to
 * crosses. Any exception during building is logged, and checkJigsaws logs id gaps and unmapped
 * areas.
 */
package ant.map.jigsaw;

import ant.AgentContext;
import ant.AntComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class JigsawMainComponent implements AntComponent {
    private static final Log log = LogFactory.getLog(JigsawMainComponent.class);

     /**
      * Supplies the Cross, Avenue or Entrance mark that decides which piece a road joins.
      */
     private JigsawMarkerComponent marker;

     private StandardWorldModel world;

     private AgentContext context;

     /**
      * Indexed by jigsaw id, which getJigsaw relies on; checkJigsaws logs any position whose piece
      * id differs from its index.
      */
     private ArrayList<JigsawObject> items;

     private Set<JigsawAttach> attaches;
     private Set<JigsawAvenue> avenues;
     private Set<JigsawCross> crosses;
     //<EntityID,JigsawID>
     private Map<EntityID, Integer> revmap;

     /**
      * Incremented once per piece created, so their sum equals the size of items after a full
      * build.
      */
     private int attachCount = 0;
     private int avenueCount = 0;
     private int crossCount = 0;


     @Override
     public String getComponentName() {
         return JigsawMainComponent.class.getName();
     }

     @Override
     public void initial(AgentContext context, StandardWorldModel world) {
         this.context = context;
         this.world = world;

         marker = (JigsawMarkerComponent) context.getAntComponentKit().getAntComponent(JigsawMarkerComponent.class);
         items = new ArrayList<>();
         revmap = new HashMap<>();

         attaches = new HashSet<>();
         avenues = new HashSet<>();
         crosses = new HashSet<>();
         // A failure is logged and not rethrown, so the pieces built before it stay in place and
         // the counts logged below reflect only those.
         try {
             buildJigsaws();
             checkJigsaws();
         } catch (Exception e) {
             log.error(e);
         }
         log.info("<Jigsaw> AvenueCount:" + avenueCount + ", CrossCount:" + crossCount + ", AttachCount:" + attachCount);

     }

     private void checkJigsaws() {
         for (int i = 0; i < items.size(); i++) {
             if (items.get(i).getJigsawID() != i) {
                 log.error("Not same id! :" + items.get(i));
             }
         }

         // Every area known to the map basis should belong to some piece; any missing one is
         // logged.
         for (Area a : context.getAntComponentKit().getAntMapBasisComponent().getAreaSet()) {
             if (!revmap.containsKey(a.getID())) {
                 log.error("Not contains id! :" + a);
             }
         }
     }

    //扩展拼图
     private void buildJigsaws() {
         int id = 0;
         // Shared by all four passes, so each area joins at most one piece, and earlier passes
         // take priority over later ones.
         Set<EntityID> visited = new HashSet<>();

         for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
             if (!visited.contains(r.getID())) {
                 // Only unvisited roads marked Cross start a new cross piece; others wait for
                 // later passes.
                 if (marker.getMark(r.getID()) == JigsawMarkerComponent.RoadMark.Cross) {
                     Set<Area> tmp = spreadRoad(r, JigsawMarkerComponent.RoadMark.Cross, visited);
                     for (Area a : tmp) {
                         revmap.put(a.getID(), id);
                     }

                     JigsawCross c = new JigsawCross(id, tmp);
                     items.add(c);
                     crosses.add(c);

                     id++;
                     crossCount++;
                 }
             }
         }

         for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
             if (!visited.contains(r.getID())) {
                 if (marker.getMark(r.getID()) == JigsawMarkerComponent.RoadMark.Avenue) {
                     Set<Area> tmp = spreadRoad(r, JigsawMarkerComponent.RoadMark.Avenue, visited);
                     for (Area a : tmp) {
                         revmap.put(a.getID(), id);
                     }

                     JigsawAvenue c = new JigsawAvenue(id, tmp);
                     items.add(c);
                     avenues.add(c);

                     id++;
                     avenueCount++;
                 }
             }
         }

         for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
             if (!visited.contains(r.getID())) {
                 // Entrance roads not yet reached start attach pieces, which also take in the
                 // buildings around them.
                 if (marker.getMark(r.getID()) == JigsawMarkerComponent.RoadMark.Entrance) {

                     Set<Area> tmp = spreadAttach(r, visited);
                     for (Area a : tmp) {
                         revmap.put(a.getID(), id);
                     }

                     JigsawAttach c = new JigsawAttach(id, tmp);
                     items.add(c);
                     attaches.add(c);

                     id++;
                     attachCount++;
                 }
             }
         }

         // Buildings not reached from any entrance road form their own attach pieces, spreading
         // through neighbouring buildings and entrance roads.
         for (Building b : context.getAntComponentKit().getAntMapBasisComponent().getBuildingSet()) {
             if (!visited.contains(b.getID())) {

                 Set<Area> tmp = spreadAttach(b, visited);
                 for (Area a : tmp) {
                     revmap.put(a.getID(), id);
                 }

                 JigsawAttach c = new JigsawAttach(id, tmp);
                 items.add(c);
                 attaches.add(c);

                 id++;
                 attachCount++;
             }
         }

         //设置拓扑关系
         for (JigsawAttach ja : attaches) {
             for (Area a : ja.getObjects()) {
                 for (EntityID neid : a.getNeighbours()) {
                     if (!ja.contains(neid)) {
                         // A neighbour outside this attach should be an avenue or cross; an attach
                         // touching another attach is logged and left unlinked.
                         JigsawObject obj = getJigsaw(neid);
                         if (obj.getType() == JigsawType.Attach) {
                             log.error("Bad jigsaw attaching!");
                         } else {
                             obj.addAttach(ja);
                             ja.addEnclosed(obj);
                         }
                     }
                 }
             }
         }

         for (JigsawAvenue ja : avenues) {
             for (Area a : ja.getObjects()) {
                 for (EntityID neid : a.getNeighbours()) {
                     if (!ja.contains(neid)) {
                         JigsawObject obj = getJigsaw(neid);
                         // Only cross neighbours are linked in both directions; attach neighbours
                         // were already linked in the loop above.
                         if (obj.getType() == JigsawType.Cross) {
                             JigsawCross jc = (JigsawCross) obj;
                             ja.addCross(jc);
                             jc.addAvenue(ja);
                         } else if (obj.getType() == JigsawType.Avenue) {
                             log.error("Bad jigsaw avenue!");
                         }
                     }
                 }
             }
         }
     }

    //获取空地集合
     private Set<Area> spreadAttach(Area a, Set<EntityID> visited) {
         // Breadth-first spread from a through every neighbouring non-road area and every road
         // marked Entrance; other roads stop the spread.
         LinkedList<Area> open = new LinkedList<>();
         Set<Area> ret = new HashSet<>();

         open.add(a);
         visited.add(a.getID());
         ret.add(a);

         while (!open.isEmpty()) {
             Area current = open.pop();
             // Each area is added to the result when it is popped, which puts every reached area
             // into the returned set.
             ret.add(current);

             for (EntityID id : current.getNeighbours()) {
                 if (!visited.contains(id)) {
                     Area next = (Area) world.getEntity(id);
                     if (next instanceof Road) //空地和空地相连
                     {
                         JigsawMarkerComponent.RoadMark other = marker.getMark(id);
                         // Roads with any other mark are left unvisited for their own piece.
                         if (other == JigsawMarkerComponent.RoadMark.Entrance) {
                             //进入本空地
                             visited.add(id);
                             open.add(next);
                             ret.add(a);
                         }
                     } else {
                         visited.add(id);
                         open.add(next);
                         ret.add(a);
                     }
                 }
             }
         }

         return ret;
     }

     //获取桥梁集合
     private Set<Area> spreadRoad(Road r, JigsawMarkerComponent.RoadMark mark,Set<EntityID> visited) {
         // The start road must carry mark; buildJigsaws checks this before each call, so the
         // exception is not thrown from there.
         if (marker.getMark(r.getID()) != mark) {
             throw new IllegalArgumentException();
         } else {
             LinkedList<Area> open = new LinkedList<>();
             Set<Area> ret = new HashSet<>();

             open.add(r);
             visited.add(r.getID());
             ret.add(r);

             while (!open.isEmpty()) {
                 Area current = open.pop();
                 ret.add(current);

                 for (EntityID id : current.getNeighbours()) {
                     if (!visited.contains(id)) {
                         Area next = (Area) world.getEntity(id);
                         // Only neighbouring roads with exactly the same mark join the piece;
                         // buildings and differently marked roads stop the spread.
                         if (next instanceof Road) {
                             JigsawMarkerComponent.RoadMark other = marker.getMark(id);
                             if (other == mark) {
                                 visited.add(id);
                                 open.add(next);
                                 ret.add(r);
                             }
                         }
                     }
                 }
             }

             return ret;
         }
     }

     @Override
     public void update() {
     }

    public int getJigsawID(final EntityID id) {
         // An id missing from revmap makes unboxing the null result throw NullPointerException.
         return revmap.get(id);
     }

     public JigsawObject getJigsaw(final EntityID id) {
         // Works because each piece's id equals its index in items.
         return items.get(revmap.get(id));
     }

    public ArrayList<JigsawObject> getJigsawObjects() {
         return items;
     }

    public int getTotalJigsaws() {
         // Matches items.size() when buildJigsaws finished without an exception.
         return attachCount + avenueCount + crossCount;
     }
 }
