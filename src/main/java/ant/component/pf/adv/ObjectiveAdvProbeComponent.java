/*
 * Routes the probe behaviour by race: the race component's answer is read once during
 * initialisation. A Sprite agent gets a sprite probe delegate and every other race gets a worker
 * probe delegate. Only the chosen delegate is created and initialised, and each update is
 * forwarded to it. The getter for the delegate that was not chosen therefore returns null.
 */
package ant.component.pf.adv;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.pf.Race;

import rescuecore2.standard.entities.StandardWorldModel;

public class ObjectiveAdvProbeComponent implements AntComponent {
	private ObjectiveRaceComponent opc;

	private Race race;

	private ObjectiveAdvProbeSpriteComponent oapsc;
	private ObjectiveAdvProbeWorkerComponent oapwc;

	@Override
	public String getComponentName() {
		return ObjectiveWantedComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		// The race component must already be registered in the kit when this runs, because the
		// race is not re-read later.
		opc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(
			ObjectiveRaceComponent.class);
		race = opc.getMyRace();
		if (race == Race.Sprite) {
			oapsc = new ObjectiveAdvProbeSpriteComponent();
			oapsc.initial(context, world);
		} else {
			oapwc = new ObjectiveAdvProbeWorkerComponent();
			oapwc.initial(context, world);
		}
	}

	@Override
	public void update() {
		if (race == Race.Sprite) {
			oapsc.update();
		} else {
			oapwc.update();
		}
	}

	public ObjectiveAdvProbeSpriteComponent getObjectiveAdvProbeSpriteComponent() {
		return oapsc;
	}

	public ObjectiveAdvProbeWorkerComponent getObjectiveAdvProbeWorkerComponent() {
		return oapwc;
	}
}
