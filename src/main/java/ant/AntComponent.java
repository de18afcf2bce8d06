/*
 * Contract for kit components: a log name, one initial call, then one update per cycle.
 */
package ant;

import rescuecore2.standard.entities.StandardWorldModel;

public interface AntComponent {

	public String getComponentName();

	public void initial(AgentContext context, StandardWorldModel world);

	public void update();

}
