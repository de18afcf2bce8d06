/*
 * Orders BuriedAgentInfo entries by ascending death time, using the difference of the two times as
 * the sign.
 */
package ant.utils.comparator;

import ant.utils.civilian.BuriedAgentInfo;

import java.util.Comparator;

public class AgentDeathTimeComparator implements Comparator<BuriedAgentInfo>{

	@Override
	public int compare(BuriedAgentInfo info1, BuriedAgentInfo info2) {
		return info1.getDeathTime() - info2.getDeathTime();
	}
	

}
