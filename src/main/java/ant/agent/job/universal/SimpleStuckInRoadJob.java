/*
 * Detects that the agent is stuck on a road and reports it by radio and voice with the road and
 * the agent's coordinates, without taking control of the agent. shouldExecute does all of this
 * work and always returns false, while overtaken and overleap clear the remembered road.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.job.JobState;
import ant.liaison.message.MStuckInRoad;
import ant.liaison.message.MVoiceAgentStuckInRoad;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.WorldModel;

public class SimpleStuckInRoadJob<E extends Human> extends AbstractStuckJob<E> {
	private static final Log log = LogFactory.getLog(SimpleStuckInRoadJob.class);

	private static final int CHECK_STEP = 5;

	private Road stuckRoad;

	public SimpleStuckInRoadJob(AgentContext c) {
		super(c);
	}

	@Override
	public void overtaken() {
		super.overtaken();
		stuckRoad = null;
	}

	@Override
	public void overleap() {
		super.overleap();
		stuckRoad = null;
	}

	@Override
	public boolean shouldExecute() {
		// No check happens until CHECK_STEP steps have passed since ignoreTimestamp; for example,
		// with ignoreTimestamp 10 the first check is at step 15.
		if (context.getTimestamp() < ignoreTimestamp + CHECK_STEP) {
			return false;
		}
		StandardEntity here = context.getHuman().getPosition((WorldModel) world);
		if (here instanceof Road && isStuck(CHECK_STEP)) {
			state = JobState.MovingOutOfStuck;
			// The road is stored before sending because sendStuckMessage reads it from this field.
			stuckRoad = (Road) here;
			sendStuckMessage();
		}
		// Returning false keeps the job from being selected; the messages added above are its only
		// effect.
		return false;
	}

	private void sendStuckMessage() {
		if (stuckRoad != null) {
			addRadioMessage(new MStuckInRoad(stuckRoad, context.getHuman().getX(), context
					.getHuman().getY()));
			addVoiceMessage(new MVoiceAgentStuckInRoad(context.getAgentID(), stuckRoad, context
					.getHuman().getX(), context.getHuman().getY()));
		} else {
			log.error("No stuckBuilding, why send stuck message?");
		}
	}

	@Override
	public AntCommand execute() {
		// shouldExecute never returns true; the stuck state is only reported.
		log.error("Why exectue?");
		return new AntMove(context.getTimestamp(), behavior.getRandomWalk());
	}

	@Override
	public String getJobName() {
		return SimpleStuckInRoadJob.class.getName();
	}
}
