/*
 * Wanders the map. shouldExecute builds a random chain of up to eight non-building areas from the
 * current position, asks the route component for a route to its last area, and keeps that route or
 * else the raw chain. A path is kept until the agent reaches its final area or two moves have been
 * sent, and then a new one is built. shouldExecute returns true on every call, while execute sends
 * the move and counts attempts.
 */
package ant.agent.job.universal;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.map.objects.RouteResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

/**
 * 随机移动，如果对应的点不可到达，就移动到可以接近的点 no enter building, if totally stuck, so stuck.
 * 
 * 
 */

public class RandomWalkJob<E extends Human>extends AbstractJob<E>{
	/** 日志 */
	private static Log log = LogFactory.getLog(RandomWalkJob.class);
	
	private static final int RANDOM_WALK_LENGTH = 8;
	/** 到随机目标的路径 */
	private List<EntityID> path;
	/** 尝试移动的次数，每次执行移动时自加，生成新路径时置0 */
	private int trytime = 0;
	/**
	 * Starts at agent id plus one and rises with every walk step, so each agent gets its own
	 * repeatable sequence of shuffles.
	 */
	private int seed;

	public RandomWalkJob (AgentContext context) {
		super(context);
		seed = context.getAgentID().getValue() + 1;
	}

	@Override
	public void overtaken () {
		state = JobState.Inactive;
		trytime = 0;
		path = null;
	}

	@Override
	public boolean shouldExecute () {
		// The path is kept only while the goal is unreached and fewer than two moves have been
		// sent; after the second execute, trytime is 2 and a new path is built.
		if (state == JobState.ExploringRandom) {
			if (path != null 
					&& !behavior.getMyPosition().getID().equals(path.get(path.size() - 1))
					&& trytime < 2) {
				state = JobState.ExploringRandom;
			}else {
				//已到达终点或尝试次数用完，重新生成随机路径
				state = JobState.Inactive;
			}
		}
		if (state == JobState.Inactive) {
			List<EntityID> dest = randomWalk();
			RouteResult result = null;
			if (dest.size() > 0) {
				result = context.getAntComponentKit().getAbstractRouteComponent()
						.search(context.getHuman().getPosition(),
								context.getHuman().getX(), context.getHuman().getY(), dest.get(dest.size() - 1));
			}
			if (result.hasAcceptableRoute()) {
				path = result.getMoveRoute();
			} else {
				path = dest;
			}
			state = JobState.ExploringRandom;
			trytime = 0;
		}
		return true;
	}

	private List<EntityID> randomWalk () {
		List<EntityID> path = new ArrayList<EntityID>();
		Set<EntityID> seen = new HashSet<EntityID>();
		Area current = behavior.getMyPosition();
		// The chain includes the start area and stops early when every neighbour is already seen
		// or is a building.
		for (int i = 0; i < RANDOM_WALK_LENGTH; ++i) {
			path.add(current.getID());
			seen.add(current.getID());
			List<EntityID> neighbours = current.getNeighbours();
			Random random = new Random(seed);
			seed ++;
			Collections.shuffle(neighbours, random);
			boolean found = false;
			for (EntityID next : neighbours) {
				if (seen.contains(next)) {
					continue;
				}
				StandardEntity ar = (StandardEntity) context.getWorld().getEntity(next);
				// Buildings are never stepped into, so the walk stays outside buildings.
				if (! (ar instanceof Building)){
					current = (Area)ar;
					found = true;
					break;
				}
			}
			if (!found) {
				break;
			}
		}
		return path;
	}

	/**
	 * 执行ExploreRandom的移动
	 */
	@Override
	public AntCommand execute () {
		// Returns null when shouldExecute has set no path.
		if (state == JobState.ExploringRandom && path != null) {
			trytime ++;
			return new AntMove(context.getTimestamp(), path);
		}else {
			return null;
		}
	}

	@Override
	public String getJobName () {
		return RandomWalkJob.class.getName();
	}

}
