/*
 * Keeps one HighSpotExecutor for a chosen OJ across steps. shouldExecute discards the executor
 * once its OJ has no High spot left. It then takes the OJ mapped to the agent's position if that
 * OJ has High spots; otherwise it takes the OJ picked by ObjectiveJigsawDecisionComponent. The OJ
 * being worked on is recorded in ObjectiveMiscComponent through setDoing and cleared by drop.
 * execute runs the executor and drops it when it yields no command, so the next shouldExecute
 * chooses again.
 */
package ant.agent.job.pf.adv;

import ant.AgentContext;
import ant.agent.behavior.PFBehavior;
import ant.agent.command.AntCommand;
import ant.agent.job.AntPoliceForceJob;
import ant.agent.job.JobState;
import ant.agent.job.pf.AbstractOjExecutor;
import ant.agent.job.pf.OjExecutorUtils;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.pf.ObjectiveJigsawDecisionComponent;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveMiscComponent;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.SpotLevel;
import ant.utils.Pair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理High spot(避难所、被困agent、出生点、超级探索、Mid spot聚集的OJ): 脚下的OJ有High spot就直接处理,
 * 否则由ObjectiveJigsawDecisionComponent决定负责哪个OJ, 处理到它没有High spot为止。
 */
public class PFPartitionalObjectiveJobAdv extends AntPoliceForceJob {
	private static final Log log = LogFactory.getLog(PFPartitionalObjectiveJobAdv.class);

	private ObjectiveJigsawMetaComponent ojmc;
	private ObjectiveJigsawDecisionComponent ojdc;
	private ObjectiveMiscComponent omc;
	/**
	 * Null when no OJ is held. overtaken leaves it in place, so the job resumes the same OJ when
	 * it runs again.
	 */
	private HighSpotExecutor executor;

	public PFPartitionalObjectiveJobAdv(AgentContext context) {
		super(context);
		ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);
		ojdc = (ObjectiveJigsawDecisionComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawDecisionComponent.class);
		omc = (ObjectiveMiscComponent) context.getAntComponentKit().getAntComponent(ObjectiveMiscComponent.class);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute() {
		// A finished OJ is released before a new one is chosen, so the choice below runs in the
		// same step.
		if (executor != null && executor.isDone()) {
			drop();
		}
		if (executor == null) {
			ObjectiveJigsaw oj = ojmc.getExMappingObjectiveJigsaw(agent.getPosition());
			// Falls back to the decision component when no OJ is mapped to the position or the
			// mapped one has no High spot.
			if (oj == null || !oj.isHighlySpoted()) {
				oj = ojdc.decide();
			}
			// Without an OJ, the job is inactive and nothing is recorded in
			// ObjectiveMiscComponent.
			if (oj == null) {
				state = JobState.Inactive;
				return false;
			}
			log.info("@" + context.getTimestamp() + " " + agent.getID() + " takes " + oj);
			executor = new HighSpotExecutor(context, behavior, oj);
			omc.setDoing(oj);
		}
		state = JobState.Exploring;
		return true;
	}

	@Override
	public AntCommand execute() {
		AntCommand cmd = executor.execute();
		// An executor that gives no command is dropped, so the same OJ is not retried unless it is
		// chosen again.
		if (cmd == null) {
			drop();
		}
		return cmd;
	}

	private void drop() {
		executor = null;
		omc.setDoing(null);
	}

	@Override
	public String getJobName() {
		return PFPartitionalObjectiveJobAdv.class.getName();
	}

	/**
	 * 先处理脚下OJ的High spot, 再去目标OJ最近的High spot
	 */
	private static class HighSpotExecutor extends AbstractOjExecutor {
		private final ObjectiveJigsaw oj;

		HighSpotExecutor(AgentContext context, PFBehavior behavior, ObjectiveJigsaw oj) {
			super(context, behavior);
			this.oj = oj;
		}

		@Override
		public boolean isDone() {
			return !oj.isHighlySpoted();
		}

		@Override
		public AntCommand execute() {
			// A High spot under the agent takes priority. Otherwise the executor goes for the OJ's
			// High spot nearest the agent.
			Pair<AbstractSpot, Integer> under = getUnderfootingHighSpot();
			return executeSpot(under != null ? under.first()
					: OjExecutorUtils.getNearestSpot(human, oj.getLevelSpots(SpotLevel.High)));
		}

		@Override
		public ObjectiveJigsaw getObjectiveJigsaw() {
			return oj;
		}
	}
}
