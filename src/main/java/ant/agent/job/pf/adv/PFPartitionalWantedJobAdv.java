/*
 * Keeps one WantedExecutor for a chosen OJ across steps. shouldExecute discards the executor once
 * its OJ has no Mid or High spot left. It then asks the sprite or worker wanted component for a
 * new task, according to the race that ObjectiveRaceComponent reports. Without a task the job is
 * inactive. execute runs the executor and drops it when it yields no command, so the next
 * shouldExecute fetches a new task.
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
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.pf.Race;
import ant.component.pf.adv.ObjectiveWantedComponent;

/**
 * 处理Mid spot(被埋的agent、够不着的建筑物): 由ObjectiveWantedComponent选一个有Mid spot的OJ(Worker只在自己的分区里),
 * 记住它, 处理到它没有Mid/High spot为止。
 */
public class PFPartitionalWantedJobAdv extends AntPoliceForceJob {

	private ObjectiveRaceComponent orc;
	private ObjectiveWantedComponent owc;
	/**
	 * Null when no OJ is held. overtaken leaves it in place, so the job resumes the same OJ later.
	 */
	private WantedExecutor executor;

	public PFPartitionalWantedJobAdv(AgentContext context) {
		super(context);
		orc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(ObjectiveRaceComponent.class);
		owc = (ObjectiveWantedComponent) context.getAntComponentKit().getAntComponent(ObjectiveWantedComponent.class);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute() {
		if (executor != null && executor.isDone()) {
			executor = null;
		}
		if (executor == null) {
			// Race.Sprite uses the sprite component. Every other race uses the worker component.
			ObjectiveJigsaw task = orc.getMyRace() == Race.Sprite ? owc.getObjectiveSpriteWantedComponent().getTask()
					: owc.getObjectiveWorkerWantedComponent().getTask();
			if (task == null) {
				state = JobState.Inactive;
				return false;
			}
			executor = new WantedExecutor(context, behavior, task);
		}
		state = JobState.Exploring;
		return true;
	}

	@Override
	public AntCommand execute() {
		AntCommand cmd = executor.execute();
		if (cmd == null) {
			// Dropped, so the next shouldExecute asks the wanted component for a task again.
			executor = null;
		}
		return cmd;
	}

	@Override
	public String getJobName() {
		return PFPartitionalWantedJobAdv.class.getName();
	}

	/**
	 * 去目标OJ最近的Mid/High spot
	 */
	private static class WantedExecutor extends AbstractOjExecutor {
		private final ObjectiveJigsaw oj;

		WantedExecutor(AgentContext context, PFBehavior behavior, ObjectiveJigsaw oj) {
			super(context, behavior);
			this.oj = oj;
		}

		@Override
		public boolean isDone() {
			// Done once the OJ has neither Mid nor High spots.
			return !oj.isHMSpoted();
		}

		@Override
		public AntCommand execute() {
			// Goes for the Mid or High spot nearest the agent by Manhattan distance, skipping
			// spots with no known location.
			return executeSpot(OjExecutorUtils.getNearestSpot(human, oj.getHMSpots()));
		}

		@Override
		public ObjectiveJigsaw getObjectiveJigsaw() {
			return oj;
		}
	}
}
