/*
 * A jigsaw piece made of connected roads marked as cross. Areas that are not roads are logged but
 * kept. JigsawMainComponent links it to the avenues that touch it, and getAvenueToOtherJigsawCross
 * uses those links to find an avenue joining two crosses.
 */
package ant.map.jigsaw;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;

public class JigsawCross extends JigsawObject {
    private static final Log log = LogFactory.getLog(JigsawCross.class);

    private Set<JigsawAvenue> avenues = new HashSet<>();

    public JigsawCross(int jigsawID, Set<Area> in) {
        super(jigsawID, in);
        for (Area a : in) {
            if (!(a instanceof Road)) {
                log.error("Bad input set");
            }
        }
    }

    @Override
    public JigsawType getType() {
        return JigsawType.Cross;
    }

    @Override
    public void addAttach(JigsawAttach attach) {
        super.addAttach(attach);
    }

    /**
     * Filled only from the avenue side of the topology pass, so this set mirrors each avenue's
     * crosses set.
     */
    public void addAvenue(JigsawAvenue ja) {
        avenues.add(ja);
    }

    public Set<JigsawAvenue> getAvenues() {
        return avenues;
    }

    @Override
    public String toString() {
        return "[JC "+rawAreaIDs+"]";
    }

    //求离开当前空地与相邻路口的桥梁
    public JigsawAvenue getAvenueToOtherJigsawCross(JigsawCross other)
    {
        JigsawAvenue ja;
        // Returns the first avenue whose crosses include other, or null if none does. With several
        // such avenues, the HashSet order decides which one is returned.
        for (Iterator iterator = this.avenues.iterator(); iterator.hasNext(); ) {
             ja = (JigsawAvenue)iterator.next();
            if (ja.getCrosses().contains(other)) {
                return ja;
            }
        }
        return null;
    }
}
