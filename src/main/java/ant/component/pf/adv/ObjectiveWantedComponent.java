/*
 * Routes the wanted-target behaviour by the race read during initialisation. Sprite agents get a
 * sprite wanted delegate and all other races a worker wanted delegate. Only that delegate is
 * created, initialised and updated each cycle, so the getter for the other returns null.
 */
package ant.component.pf.adv;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.pf.Race;

import rescuecore2.standard.entities.StandardWorldModel;

public class ObjectiveWantedComponent implements AntComponent {
	private ObjectiveRaceComponent opc;
	
	private Race race;

	private ObjectiveSpriteWantedComponent oswc;
	private ObjectiveWorkerWantedComponent owwc;

	@Override
	public String getComponentName() {
		return ObjectiveWantedComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		opc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(
			ObjectiveRaceComponent.class);
		// The race is read once here, so a later race change in the race component is not
		// followed.
		race = opc.getMyRace();
		if(race == Race.Sprite ){
			oswc = new ObjectiveSpriteWantedComponent();
			oswc.initial(context, world);
		}else{
			owwc = new ObjectiveWorkerWantedComponent();
			owwc.initial(context, world);
		}
	}

	@Override
	public void update() {
	  if(race == Race.Sprite ){
      oswc.update();
	  }else{
      owwc.update();
	  }
	}

  public ObjectiveSpriteWantedComponent getObjectiveSpriteWantedComponent() {
    return oswc;
  }

  public ObjectiveWorkerWantedComponent getObjectiveWorkerWantedComponent() {
    return owwc;
  }
}
