/*
 * A jigsaw piece of open space made of buildings and the entrance roads joined to them. The
 * constructor sorts the raw areas into buildings and roads. JigsawMainComponent then reports each
 * bordering avenue or cross through addEnclosed, which keeps the largest of them as the fixed one.
 */
package ant.map.jigsaw;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Road;

public class JigsawAttach extends JigsawObject {
    private static final Log log = LogFactory.getLog(JigsawAttach.class);

    /**
     * Areas that are neither Building nor Road are placed in neither set.
     */
    private Set<Building> buildings = new HashSet<>();

    private Set<Road> entrances = new HashSet<>();

    /**
     * JigsawMainComponent calls addEnclosed once per bordering area, so the same piece can arrive
     * many times, and this set stores it only once.
     */
    private HashSet<JigsawObject> enclosed = new HashSet<JigsawObject>();

    /**
     * Null until the first accepted addEnclosed call, and it stays null for an attach with no
     * avenue or cross beside it.
     */
    private JigsawObject fixed;

    public JigsawAttach(int jigsawID, Set<Area> raw) {
        super(jigsawID, raw);

        for (Area a : raw) {
            if (a instanceof Building) {
             buildings.add((Building) a);
            } else if (a instanceof Road) {
             entrances.add((Road) a);
            }
        }

        fixed = null;
    }

    @Override
    public JigsawType getType() {
        return JigsawType.Attach;
    }

    @Override
    public String toString() {
        return "[JAT "+rawAreaIDs+"]";
    }

    public void addEnclosed(JigsawObject jo) {
        // Only avenue and cross pieces are accepted; any other type is logged and ignored, and
        // neither the set nor fixed changes.
        if (jo.getType() == JigsawType.Avenue || jo.getType() == JigsawType.Cross) {
            enclosed.add(jo);
            if (fixed == null) {
                fixed = jo;
            } else {
                // The comparison is strict, so among pieces of equal getJigsawSize the first one
                // added stays fixed.
                if (jo.getJigsawSize() > fixed.getJigsawSize()) {
                    fixed = jo; // 面积最大的空地所连接的邻接体做为拼图中心
                }
            }

        } else {
            log.error("Bad enclosed object");
        }
    }

    public HashSet<JigsawObject> getEncloseds() {
        return enclosed;
    }

    public JigsawObject getFixedEnclosed() {
        return fixed;
    }
}
