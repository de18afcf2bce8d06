package ant.component.at;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The entities to explore, each explored or not.
 */
public class Exploration<T> {

	private final Set<T> unexplored;

	/** order of getUnexploredEntities, the first is to be explored first */
	private final Comparator<? super T> order;

	public Exploration(Collection<T> entities, Comparator<? super T> order) {
		this.unexplored = new LinkedHashSet<T>(entities);
		this.order = order;
	}

	public void setExplored(T entity) {
		unexplored.remove(entity);
	}

	public boolean isExplorationCompeted() {
		return unexplored.isEmpty();
	}

	public List<T> getUnexploredEntities() {
		List<T> ret = new ArrayList<T>(unexplored);
		Collections.sort(ret, order);
		return ret;
	}
}
