/*
 * A jigsaw piece made of connected roads marked as avenue. Areas that are not roads are logged but
 * kept. JigsawMainComponent fills in the crosses it touches and the attaches it borders.
 */
package ant.map.jigsaw;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;

public class JigsawAvenue extends JigsawObject {
    private static final Log log = LogFactory.getLog(JigsawAvenue.class);

    private Set<JigsawCross> crosses = new HashSet<>();

    public JigsawAvenue(int jigsawID,Set<Area> raw) {
        super(jigsawID, raw);
        for (Area a : raw) {
            // Each non-road area logs the error once but is still part of the piece, because the
            // super constructor already took the whole set.
            if (!(a instanceof Road)) {
                log.error("Bad avenue set");
            }
        }
    }

    @Override
    public JigsawType getType() {
        return JigsawType.Avenue;
    }

    @Override
    public void addAttach(JigsawAttach attach) {
        super.addAttach(attach);
    }

    /**
     * Called once per bordering area by JigsawMainComponent, and the set keeps each cross only
     * once.
     */
    public void addCross(JigsawCross jc) {
        crosses.add(jc);
    }

    public Set<JigsawCross> getCrosses() {
        return crosses;
    }

    @Override
    public String toString() {
        return "[JA "+rawAreaIDs+"]";
    }
}
