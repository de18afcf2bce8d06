/*
 * Filters a list of buildings down to those not known to be burning. The fire check runs first,
 * then the fire state when one is defined; buildings with no fire-state data are kept. It also
 * holds public rescue thresholds for burial depth and hit points.
 */
package ant.agent.job.at;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntityConstants;

/**
 * Title: AT Description:
 * 
 * AT的constant部分
 * 
 * 
 */
public class DecisionManager {
	private static Log log = LogFactory.getLog(DecisionManager.class);

	public int maxWater;

	public static final int MAX_BURRIEDNESS = 61; // 只要当前被压得程度不足以致死，就认为可以救。
	public static final int MAX_HP_WILL_DIE = 5000; // 如果一个市民自身hp低于此值，并且正在下一个回合会
													// > RescueJob.MIN_RESTING_BURRIEDNESS 点，则不应该救
	public static final int MIN_HP_HELPLESS = 2000; // 如果一个市民小于此hp，则他自己的hp不足以走路（未实现）
	public static final int MIN_BURIEDNESS_HELPLESS = 20; // 如果一个市民大于此burriedness，则他自己不能走路（未实现）

	/**
	 * Returns a new list and leaves the input alone. A building on fire is skipped; one with a
	 * defined state in the five listed values is kept; any other defined state, such as burnt out,
	 * is dropped; one with no state is kept.
	 */
	public static List<Building> ignoreBurningBuildings(List<Building> buildings) {
		List<Building> result = new ArrayList<Building>();
		for (Building next : buildings) {
			// 如果被识别为正在燃烧
			if (next.isOnFire()) {
				// 将它忽略掉
				continue;
			}
			// 如果没正在燃烧，且有火焰状况信息
			else if (next.isFierynessDefined()) {
				// 如果其状态无火势 或 水烧
				if (StandardEntityConstants.Fieryness.UNBURNT == next.getFierynessEnum()
						|| StandardEntityConstants.Fieryness.WATER_DAMAGE == next.getFierynessEnum()
						// 或 轻度摧毁 或 中度摧毁 或 严重摧毁
						|| StandardEntityConstants.Fieryness.MINOR_DAMAGE == next.getFierynessEnum()
						|| StandardEntityConstants.Fieryness.MODERATE_DAMAGE == next.getFierynessEnum()
						|| StandardEntityConstants.Fieryness.SEVERE_DAMAGE == next.getFierynessEnum()) {
					// 都加入列表
					result.add(next);
				}
			} else {
				result.add(next);//没有火焰状况信息，所以我们也将它加入其中.	
			}
		}

		return result;
	}

}
