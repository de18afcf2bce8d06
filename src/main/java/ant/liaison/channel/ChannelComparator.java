/*
 * Orders channels by ascending id, computed as the first id minus the second.
 */
package ant.liaison.channel;

import java.util.Comparator;

public class ChannelComparator implements Comparator<AbstractChannel>{
    
    @Override
    public int compare(AbstractChannel o1, AbstractChannel o2) {
        return o1.getId()-o2.getId();
    }
}
