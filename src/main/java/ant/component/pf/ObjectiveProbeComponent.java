/*
 * Delegates probing to one sub-component chosen by the agent's race, which is read once in
 * initial. A Sprite gets the sprite component and any other race gets the worker component. Only
 * the chosen one is created, so the other getter returns null and update calls only the chosen
 * one.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.AntComponent;

import rescuecore2.standard.entities.StandardWorldModel;

public class ObjectiveProbeComponent implements AntComponent {
	private ObjectiveRaceComponent opc;
	private Race race;

	private ObjectiveProbeSpriteComponent psc;
	private ObjectiveProbeWorkerComponent pwc;

	@Override
	public String getComponentName() {
		return ObjectiveProbeComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		opc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(ObjectiveRaceComponent.class);
		race = opc.getMyRace();
		if (race == Race.Sprite) {
			psc = new ObjectiveProbeSpriteComponent();
			psc.initial(context, world);
		} else {
			pwc = new ObjectiveProbeWorkerComponent();
			pwc.initial(context, world);
		}
	}

	@Override
	public void update() {
		if (race == Race.Sprite) {
			psc.update();
		} else {
			pwc.update();
		}
	}

	public ObjectiveProbeSpriteComponent getProbeSpriteComponent() {
		return psc;
	}

	public ObjectiveProbeWorkerComponent getProbeWorkerComponent() {
		return pwc;
	}

}
