/*
 * Callback invoked by BeliefClearComponent for each road it marks clear.
 */
package ant.component.universal;

import rescuecore2.standard.entities.Road;

public interface BeliefClearListener {
	public void beliefClear(Road r);
}
