/*
 * Splits the fire buildings that the subclass's condition accepts into connected groups, linking
 * two buildings when either lists the other among its near fire buildings. initial(context, world)
 * fetches the FireSimulatorComponent and then calls the subclass hook. split builds an undirected
 * link map, runs a breadth-first search from each ungrouped building in ID order, and replaces the
 * group list at the end. Groups therefore come out in order of their lowest building ID.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 把符合条件的火情建筑按连接关系(近邻, 不分方向)分成若干团, 团和团内建筑都按建筑ID排序
 */
public abstract class AbstractFireSpliteComponent implements AntComponent {

	private static final Log log = LogFactory.getLog(AbstractFireSpliteComponent.class);

	protected AgentContext context;
	protected StandardWorldModel world;
	protected FireSimulatorComponent fsc;
	private List<Set<FireBuilding>> fireBuildingGroups = new ArrayList<Set<FireBuilding>>();

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		this.fsc = (FireSimulatorComponent) context.getAntComponentKit().getAntComponent(FireSimulatorComponent.class);
		initial();
	}

	protected abstract void initial();

	protected abstract boolean isFireBuildingFitSpliteCondition(FireBuilding fireBuilding);

	protected void split() {
		List<FireBuilding> fits = new ArrayList<FireBuilding>();
		for (FireBuilding fireBuilding : fsc.getAllFireBuildings()) {
			if (isFireBuildingFitSpliteCondition(fireBuilding)) {
				fits.add(fireBuilding);
			}
		}
		Collections.sort(fits, FireBuilding.ID_COMPARATOR);
		Map<FireBuilding, List<FireBuilding>> links = new HashMap<FireBuilding, List<FireBuilding>>();
		for (FireBuilding fireBuilding : fits) {
			links.put(fireBuilding, new ArrayList<FireBuilding>());
		}
		for (FireBuilding fireBuilding : fits) {
			// Only near buildings that also passed the condition are linked. Adding both
			// directions makes the graph undirected even when nearness is one-sided; a pair that
			// are near each other both ways gets each link twice, which the grouped set below
			// absorbs.
			for (FireBuilding near : fireBuilding.getNearFireBuildings().keySet()) {
				if (links.containsKey(near)) {
					links.get(fireBuilding).add(near);
					links.get(near).add(fireBuilding);
				}
			}
		}
		List<Set<FireBuilding>> groups = new ArrayList<Set<FireBuilding>>();
		Set<FireBuilding> grouped = new HashSet<FireBuilding>();
		for (FireBuilding fireBuilding : fits) {
			// grouped.add returns false for a building already reached from an earlier seed, so
			// each building lands in exactly one group.
			if (!grouped.add(fireBuilding)) {
				continue;
			}
			List<FireBuilding> group = new ArrayList<FireBuilding>();
			LinkedList<FireBuilding> queue = new LinkedList<FireBuilding>();
			queue.add(fireBuilding);
			while (!queue.isEmpty()) {
				FireBuilding current = queue.poll();
				group.add(current);
				for (FireBuilding near : links.get(current)) {
					if (grouped.add(near)) {
						queue.add(near);
					}
				}
			}
			Collections.sort(group, FireBuilding.ID_COMPARATOR);
			groups.add(new LinkedHashSet<FireBuilding>(group));
		}
		fireBuildingGroups = groups;
	}

	public List<Set<FireBuilding>> getFireBuildingGroups() {
		return fireBuildingGroups;
	}
}
