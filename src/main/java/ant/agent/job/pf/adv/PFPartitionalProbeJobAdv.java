/*
 * The last police job, always willing to run. On each step, a worker outside its partition first
 * routes toward the nearest road of that partition, clearing at Normal level. Otherwise the job
 * makes up to two passes. Each pass replaces a missing or finished ProbeExecutor with one built
 * for the worker's or sprite's task, then runs it. A task with no spot, no info score and no
 * unclear road is swapped for the nearest OJ with an unclear road. If still no command results,
 * the executor is dropped and the agent random-walks, clearing as it goes.
 */
package ant.agent.job.pf.adv;

import ant.AgentContext;
import ant.agent.behavior.PFBehavior;
import ant.agent.behavior.PFBehavior.CleanLevel;
import ant.agent.command.AntCommand;
import ant.agent.job.AntPoliceForceJob;
import ant.agent.job.JobState;
import ant.agent.job.pf.AbstractOjExecutor;
import ant.agent.job.pf.OjExecutorUtils;
import ant.component.pf.JigsawInfoStat;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveJigsawSystemComponent;
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.pf.adv.ObjectiveAdvProbeComponent;
import ant.component.pf.adv.ObjectiveAdvProbeSpriteComponent;
import ant.component.pf.adv.ObjectiveAdvProbeWorkerComponent;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.SpotLevel;
import ant.utils.Pair;
import ant.utils.geo.GeoUtils;

import java.util.List;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

/**
 * 最后的job: 探索并清理。Worker先回到自己的分区; 然后沿偏向未清理道路的路线去ObjectiveAdvProbeComponent选的OJ
 * (它没有spot、没有要更新的建筑物、没有未清理的道路时换成最近的有未清理道路的OJ), 一路清理(Normal),
 * 到达后处理要进去看看的建筑物(Low spot), 走遍未清理的道路; 没有任务时随机走并清理。
 */
public class PFPartitionalProbeJobAdv extends AntPoliceForceJob {

	private ObjectiveJigsawMetaComponent ojmc;
	private ObjectiveJigsawSystemComponent ojsc;
	private ObjectiveRaceComponent orc;
	private ObjectiveAdvProbeWorkerComponent worker;
	private ObjectiveAdvProbeSpriteComponent sprite;
	/**
	 * Held across steps and replaced only when null or done. It is set to null whenever the random
	 * walk is used.
	 */
	private ProbeExecutor executor;

	public PFPartitionalProbeJobAdv(AgentContext context) {
		super(context);
		ObjectiveAdvProbeComponent oapc = (ObjectiveAdvProbeComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveAdvProbeComponent.class);
		ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);
		ojsc = (ObjectiveJigsawSystemComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawSystemComponent.class);
		orc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(ObjectiveRaceComponent.class);
		// The code uses worker when it is non-null and sprite otherwise, throughout this job.
		worker = oapc.getObjectiveAdvProbeWorkerComponent();
		sprite = oapc.getObjectiveAdvProbeSpriteComponent();
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute() {
		state = JobState.Exploring;
		return true;
	}

	@Override
	public AntCommand execute() {
		AntCommand cmd = null;
		// Only a worker has a partition to return to. The route goes through the worker's mid move
		// route.
		if (worker != null && !worker.isInMyPartition()) {
			EntityID to = worker.getNearestRoadToPartition();
			// With no road to the partition, cmd stays null and the task logic below runs instead.
			cmd = to == null ? null : clearOrMove(getMidMoveRoute(agent.getPosition(), to));
		}
		// 任务刚完成时马上换下一个
		for (int i = 0; i < 2 && cmd == null; i++) {
			// The second pass rebuilds only if the executor is now done. For example, a
			// ProbeExecutor that has just arrived and finds no spot, Low spot or unclear road
			// returns null and is done, so it is replaced in the same step.
			if (executor == null || executor.isDone()) {
				ObjectiveJigsaw task = worker != null ? worker.getTask() : sprite.getTask();
				// The task is kept only if it has a spot, a positive info score or an unclear
				// road.
				if (task == null || !(task.isSpoted() || task.getInfoStat().getTotalScore() > 0 || hasUnclearRoad(task))) {
					task = getNearestUnclearJigsaw();
				}
				// A null task leaves no executor, so this pass yields no command.
				executor = task == null ? null : new ProbeExecutor(context, behavior, task);
			}
			cmd = executor == null ? null : executor.execute();
		}
		if (cmd == null) {
			// Dropped, so the next step chooses a fresh task instead of retrying this one.
			executor = null;
			state = JobState.ExploringRandom;
			// clearOrMove returns null for a null or empty walk, in which case this job has no
			// command this step.
			cmd = clearOrMove(behavior.getRandomWalk());
		}
		return cmd;
	}

	@Override
	public String getJobName() {
		return PFPartitionalProbeJobAdv.class.getName();
	}

	private List<EntityID> getMidMoveRoute(EntityID from, EntityID to) {
		return worker != null ? worker.getMidMoveRoute(from, to) : sprite.getMidMoveRoute(from, to);
	}

	private boolean hasUnclearRoad(ObjectiveJigsaw oj) {
		return getNearestUnclearRoad(oj) != null;
	}

	/**
	 * Among the OJ's areas, this picks the unclear road nearest the agent by Manhattan distance.
	 * It returns null when no road is unclear.
	 */
	private EntityID getNearestUnclearRoad(ObjectiveJigsaw oj) {
		EntityID pick = null;
		double min = Double.MAX_VALUE;
		for (Area a : oj.getJigsawObject().getObjects()) {
			double d = GeoUtils.manhattanDistance(a, agent.getX(), agent.getY());
			if (a instanceof Road && ojsc.isUnclear(a.getID()) && d < min) {
				min = d;
				pick = a.getID();
			}
		}
		return pick;
	}

	/**
	 * @return 最近的还有未清理道路的OJ, Worker只在自己的分区里找
	 */
	private ObjectiveJigsaw getNearestUnclearJigsaw() {
		ObjectiveJigsaw pick = null;
		double min = Double.MAX_VALUE;
		for (ObjectiveJigsaw oj : ojmc.getObjectiveJigsaws()) {
			// The partition filter applies only to workers; a sprite may pick an OJ anywhere.
			if (worker != null && !oj.belongPartId(orc.getMyPartition().getID())) {
				continue;
			}
			double d = GeoUtils.manhattanDistance(oj, agent.getX(), agent.getY());
			// Distance is compared first, so the scan for unclear roads runs only on OJs closer
			// than the current best.
			if (d < min && hasUnclearRoad(oj)) {
				min = d;
				pick = oj;
			}
		}
		return pick;
	}

	private AntCommand clearOrMove(List<EntityID> route) {
		return OjExecutorUtils.clearOrMove(behavior, agent, context.getTimestamp(), route, CleanLevel.Normal);
	}

	/**
	 * 去OJ, 到达时加入深度探索和听到市民声音的建筑物(Low spot); 在OJ里处理脚下的spot, 再走遍未清理的道路;
	 * 没有Low spot和未清理的道路就完成
	 */
	private class ProbeExecutor extends AbstractOjExecutor {
		private final ObjectiveJigsaw oj;
		/**
		 * Set the first time the agent is found inside the OJ. Until then, isDone is false
		 * regardless of spots.
		 */
		private boolean arrived = false;

		ProbeExecutor(AgentContext context, PFBehavior behavior, ObjectiveJigsaw oj) {
			super(context, behavior);
			this.oj = oj;
		}

		@Override
		public boolean isDone() {
			// Done only after arrival, with no Low spots and no unclear roads left.
			return arrived && oj.getLevelSpotCount(SpotLevel.Low) == 0 && !hasUnclearRoad(oj);
		}

		@Override
		public AntCommand execute() {
			// The default destination is the OJ's centre area.
			EntityID to = oj.getJigsawObject().getCenter().getID();
			if (isInObjectiveJigsaw(oj)) {
				// Runs once per executor, on arrival. It adds the deep-explore spots and, when the
				// stat calls for it, the voice-civilian ones.
				if (!arrived) {
					arrived = true;
					JigsawInfoStat stat = oj.getInfoStat();
					stat.addDeepExploreSpots();
					if (stat.shouldVoiceCivExplore()) {
						stat.addVoiceCivExplore();
					}
				}
				Pair<AbstractSpot, Integer> under = getUnderfootingSpot();
				AntCommand cmd = under == null ? null : executeSpot(under.first());
				// A spot command is returned first. When nothing is left, null is returned so the
				// job moves on to another task.
				if (cmd != null || isDone()) {
					return cmd;
				}
				// Heads for the nearest unclear road. If only Low spots remain and none is
				// underfoot, the agent keeps heading for the centre.
				if (hasUnclearRoad(oj)) {
					to = getNearestUnclearRoad(oj);
				}
			}
			// Outside the OJ, or with no nearer target, the agent routes to the chosen area,
			// clearing at Normal level along the way.
			return clearOrMove(getMidMoveRoute(human.getPosition(), to));
		}

		@Override
		public ObjectiveJigsaw getObjectiveJigsaw() {
			return oj;
		}
	}
}
