/*
 * Enumerates every ascending choice of needCount indices from 0..totalCount-1, in lexicographic
 * order. For example, totalCount 4 and needCount 2 yield [0,1],[0,2],[0,3],[1,2],[1,3],[2,3].
 */
package ant.utils;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * needCount选中点总数,totalCount目标点总数
 */
public class CombinationTraversal {
	private static Log log = LogFactory.getLog(CombinationTraversal.class);
	
	public static ArrayList<int[]> getCombinations(int totalCount, int needCount) {
		ArrayList<int[]> rv = new ArrayList<int[]>();

		// A request larger than the pool is logged and clamped, which yields the single
		// combination of all indices.
		if(needCount > totalCount) {
			log.error("needCount > totalCount, with needCount " + needCount + " and totalCount " + totalCount);
			needCount = totalCount;
		}
		// Zero picks gives an empty list, not a list holding one empty combination.
		if(needCount == 0) {
			return rv;
		}
		int[] indexs = new int[needCount];
		for (int i = 0; i < needCount; ++i)
			indexs[i] = i;
		while( true) {
			rv.add(indexs.clone());
			boolean flag = false;
			for (int i = needCount - 1; i != -1; --i) {
				// Slot i is at its largest value when the slots after it fill the top of the
				// range; it cannot grow, so the scan moves left.
				if (indexs[i] == totalCount - (needCount - i)) {
					for (int k = i - 1; k < i; ++k);
				} else {
					// Bump the rightmost slot that can grow and restart its tail as consecutive
					// values, e.g. [0,3] of 4 becomes [1,2].
					++indexs[i];
					for (int k = i + 1; k < needCount; ++k)
						indexs[k] = indexs[k - 1] + 1;
					flag = true;
					break;
				}
			}
			// No slot could grow, so the last combination, the top needCount indices, has already
			// been added.
			if (!flag)
				return rv;
		}

	}
}
