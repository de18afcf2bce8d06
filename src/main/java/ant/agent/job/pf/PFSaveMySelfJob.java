/*
 * A police job that checks each step whether the agent is hurt enough to head for the nearest
 * refuge. If it is, the job routes there on the fastest route, clearing blockades that block the
 * way. shouldExecute sets the refuge and the state together, and execute relies on the refuge from
 * the preceding shouldExecute.
 */
package ant.agent.job.pf;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.job.AntPoliceForceJob;
import ant.agent.job.JobState;
import ant.component.pf.ObjectiveJigsawSystemComponent;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;

/**
 * PF版的AntSaveMyselfJob: 受伤严重时去最近的避难所, 一路清理挡路的blockade。
 */
public class PFSaveMySelfJob extends AntPoliceForceJob {

	private ObjectiveJigsawSystemComponent ojsc;
	private Refuge refuge;

	public PFSaveMySelfJob(AgentContext context) {
		super(context);
		ojsc = (ObjectiveJigsawSystemComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawSystemComponent.class);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
		refuge = null;
	}

	@Override
	public boolean shouldExecute() {
		// The refuge is null when the agent is not hurt enough, is already in a refuge, or has no
		// nearest refuge.
		refuge = shouldGoToRefuge() && !behavior.isInRefuge() ? behavior.getNearestRefuge() : null;
		state = refuge == null ? JobState.Inactive : JobState.SavingMyself;
		return refuge != null;
	}

	@Override
	public AntCommand execute() {
		return OjExecutorUtils.executeFastestNaiveCleanTo(agent, ojsc, behavior, context.getWorld(),
				context.getTimestamp(), refuge.getID());
	}

	@Override
	public String getJobName() {
		return PFSaveMySelfJob.class.getName();
	}

	/**
	 * 同AntSaveMyselfJob
	 */
	private boolean shouldGoToRefuge() {
		Human me = context.getHuman();
		if (!me.isHPDefined() || !me.isDamageDefined()) {
			return false;
		}
		// Examples: HP 2000 with damage 10 is true by the first test. HP 9000 with damage 700 is
		// true because 9000 < 10500. HP 9000 with damage 60 is true because 60 > 50. HP 9000 with
		// damage 20 is false.
		return (me.getHP() < 3000 && me.getDamage() > 0) || me.getHP() < me.getDamage() * 15 || me.getDamage() > 50;
	}
}
