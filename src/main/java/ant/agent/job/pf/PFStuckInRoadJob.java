package ant.agent.job.pf;

import ant.AgentContext;
import ant.agent.behavior.PFBehavior.CleanLevel;
import ant.agent.command.AntClear;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.AntPoliceForceJob;
import ant.agent.job.JobState;
import ant.component.universal.AgentLocationComponent.AgentLocationInfo;
import ant.utils.geo.GeoUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

/**
 * 在路上被困(站在blockade里, 或最近几次移动都没走动)时清理身边的blockade: 困住agent(包括自己)的优先, 其次靠近agent的。
 * 没有可清理的就交给后面的job移动。PF不发送被困消息(JamComponent不接受PF被困)。
 */
public class PFStuckInRoadJob extends AntPoliceForceJob {
	private static final Log log = LogFactory.getLog(PFStuckInRoadJob.class);

	/** 检查最近几个周期 */
	static final int CHECK_STEP = 2;
	/** 这几个周期都在移动但走了不到这么远, 就是被困 */
	private static final int STUCK_MOVE_DISTANCE = 2000;

	private EntityID target;

	public PFStuckInRoadJob(AgentContext context) {
		super(context);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
		target = null;
	}

	@Override
	public boolean shouldExecute() {
		target = null;
		StandardEntity here = agent.getPosition(context.getWorld());
		if (here instanceof Road && (isInBlockade((Road) here) || isStuck(context, CHECK_STEP))) {
			target = behavior.cleverAroundBlockadeSelect(CleanLevel.All);
		}
		state = target == null ? JobState.Inactive : JobState.MovingOutOfStuck;
		return target != null;
	}

	@Override
	public AntCommand execute() {
		return new AntClear(context.getTimestamp(), target);
	}

	@Override
	public String getJobName() {
		return PFStuckInRoadJob.class.getName();
	}

	private boolean isInBlockade(Road here) {
		if (!here.isBlockadesDefined()) {
			return false;
		}
		for (EntityID id : here.getBlockades()) {
			Blockade b = (Blockade) context.getWorld().getEntity(id);
			if (GeoUtils.inPolygon(b.getApexes(), agent.getX(), agent.getY())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 最近checkStep个周期都发了移动命令, 但走了不到STUCK_MOVE_DISTANCE
	 */
	static boolean isStuck(AgentContext context, int checkStep) {
		int now = context.getTimestamp();
		for (int i = 1; i <= checkStep; i++) {
			AntCommand ac = context.getCommands().get(now - i);
			if (!(ac instanceof AntMove || ac instanceof AntMoveXY)) {
				return false;
			}
		}
		AgentLocationInfo past = context.getAntComponentKit().getAgentLocationComponent()
				.getAgentLocationInfo(context.getAgentID(), now - checkStep);
		if (past == null || !past.isCoordinateDefined()) {
			return false;
		}
		Human me = context.getHuman();
		boolean stuck = GeoUtils.dist(me.getX(), me.getY(), past.getX(), past.getY()) < STUCK_MOVE_DISTANCE;
		if (stuck) {
			log.info("@" + now + " " + me.getID() + " has not moved for " + checkStep + " steps");
		}
		return stuck;
	}
}
