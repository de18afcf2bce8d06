/*
 * Voice receiving component whose setup and per-cycle update are both empty; it reports its fully
 * qualified class name as its component name.
 */
package ant.liaison.channel.voice;

import ant.AgentContext;
import ant.AntComponent;

import rescuecore2.standard.entities.StandardWorldModel;

public class VoiceReceiver implements AntComponent {

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		// DONOTHING
	}
	
	@Override
	public void update() {
	}
}
