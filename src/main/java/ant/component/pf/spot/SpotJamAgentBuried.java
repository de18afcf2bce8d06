/*
 * Tracks a stuck agent that is buried inside a building and decides when this spot no longer needs
 * attention. On each triggerUpdate the spot finishes either when the agent's jam state leaves
 * Buried or when an active police force has visited the burying building. The agent's jam and the
 * done flag come from AbstractSpotJam, and the visited-building set comes from
 * ObjectiveMiscComponent.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.pf.ObjectiveMiscComponent;
import ant.component.universal.JamComponent;
import ant.exception.StatusInconsistentException;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.worldmodel.EntityID;

/**
 * define tactics that targeted Buried jam agent
 */

public class SpotJamAgentBuried extends AbstractSpotJam {
	private static final Log log = LogFactory.getLog(SpotJamAgentBuried.class);

	private Set<Human> agset;
	private ObjectiveMiscComponent csc;

	public SpotJamAgentBuried(AgentContext context, EntityID stuckAgent) throws StatusInconsistentException {
		super(context, stuckAgent);
		// The component kit returns a general component, so it is cast to ObjectiveMiscComponent
		// to reach the visited-building set.
		csc = (ObjectiveMiscComponent) context.getAntComponentKit().getAntComponent(ObjectiveMiscComponent.class);
		agset = context.getAntComponentKit().getAntMapBasisComponent().getAgentSet();
	}

	@Override
	public SpotType getType() {
		return SpotType.AgentBuried;
	}

	@Override
	public void triggerUpdate() {
		if (isDone)
			return;
		// The state is checked first so that a rescued agent is logged and finished before the
		// building lookup, which only applies while still buried.
		if (jam.getState() != JamComponent.JamState.Buried) {
			log.info("Buried :" + jam.getBuriedBuilding() + "is done, Agent:" + stuckAgent + " get out of");
			done();
			return;
		}
		EntityID b = jam.getBuriedBuilding();

		// done once an active police force has visited the burying building
		if (csc.getActivePoliceForceVisitedBuildingSet().contains(b)) {
			done();
			return;
		}
	}

}
