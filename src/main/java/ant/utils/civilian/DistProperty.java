/*
 * Pairs an entity ID with a long distance; natural ordering puts larger distances first.
 */
package ant.utils.civilian;

import rescuecore2.worldmodel.EntityID;

public class DistProperty implements Comparable<DistProperty>{
	
	public EntityID m_id;
	
	public long m_dist;
	
	public DistProperty(EntityID atID, long l) {
		m_id = atID;
		m_dist = l;
	}

	@Override
	public int compareTo(DistProperty o) {
		// Operands are swapped: this 5 versus other 9 returns 1, giving descending order.
		return Long.compare(o.m_dist, this.m_dist);
	}

}
