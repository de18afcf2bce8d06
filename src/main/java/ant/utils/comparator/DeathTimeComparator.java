/*
 * Orders CivilianInfo entries by ascending getTimeToDie value, so a sort puts the smallest first.
 */
package ant.utils.comparator;

import ant.utils.civilian.CivilianInfo;

import java.util.Comparator;

public class DeathTimeComparator implements Comparator<CivilianInfo>{

	@Override
	public int compare(CivilianInfo info0, CivilianInfo info1) {
		
		return info0.getTimeToDie()-info1.getTimeToDie();
	}

}
