package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.agent.job.at.AgentMover;

import java.util.List;

import org.jfree.util.Log;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.worldmodel.EntityID;

/**
 * 无处不在的，包含逃跑的动作。
 * 
 * 
 */
public class AntSaveMyselfJob extends AbstractJob<Human> {
	/** 到避难所的路径 */
	private List<EntityID> path;
	private AgentMover amover;
	public AntSaveMyselfJob (AgentContext context) {
		super(context);
		amover = new AgentMover(context);
	}

	@Override
	public void overtaken () {
		state = JobState.Inactive;
		path = null;
	}

	@Override
	public boolean shouldExecute () {
		// Only entered from idle or while already fleeing. The path is recomputed on every step,
		// toward whichever refuge is nearest at that moment.
		if (state == JobState.Inactive || state == JobState.SavingMyself) {
			//TODO, need more precise condition here
			if (shouldGoToRefuge()) {
				Refuge refuge = behavior.getNearestRefuge();
				// No refuge, or no route to it, means the job does not run.
				if (refuge != null && amover.canMove(refuge.getID())) {
					path = amover.getPath();
					state = JobState.SavingMyself;
					return true;
				}else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * generating path may fail if the destination is unreachable
	 */
	@Override
	public AntCommand execute () {
		if (path == null) {
			Log.error(getJobName() + " no path!");
			return null;
		}
		amover.record();
		return new AntMove(context.getTimestamp(), path);
	}

	@Override
	public String getJobName () {
		return AntSaveMyselfJob.class.getName();
	}

	/**
	 * TODO, finish up when more precise standard about when to refuge
	 * @return true if the agent should go to a refuge
	 */
	private boolean shouldGoToRefuge () {
		Human me =  context.getHuman();
		//low hp and still taking damage
		if (me.getHP() < 3000 && me.getDamage() > 0) {
			return true;
		}
		//too much damage
		if (me.getHP() < me.getDamage() * 15) {
			return true;
		}
		//too much damage
		if (me.getDamage() > 50) {
			return true;
		}
		return false;
	}

}
