/*
 * Connects the fire split component to the hull computation of the base class. initial fetches the
 * FireSplitComponent, which getFireSpliteComponent passes to the base class, and each update
 * recomputes the hulls through calHull. newHullInstance makes the base class build plain Hull
 * objects, so initial has to run before the first update.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;

public class FireConvexHullComponent
		extends AbstractFireConvexHullComponent<AbstractFireConvexHullComponent.Hull>
		implements AntComponent {

	private static Log log = LogFactory.getLog(FireConvexHullComponent.class);

	private FireSplitComponent fsc;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		fsc = (FireSplitComponent) context.getAntComponentKit().getAntComponent(FireSplitComponent.class);
	}

	@Override
	public void update() {
		calHull();
	}

	@Override
	protected AbstractFireSpliteComponent getFireSpliteComponent() {
		return fsc;
	}

	@Override
	protected Hull newHullInstance(List<FireBuilding> buildingsOnHull, Set<FireBuilding> buildingsInHull, int id) {
		return new Hull(buildingsOnHull, buildingsInHull, id);
	}
}
