/*
 * Static helpers shared by the police executors. clearOrMove turns a route into either an AntClear
 * for a blocking blockade or an AntMove. executeFastestNaiveCleanTo gets a route from
 * ObjectiveJigsawSystemComponent and feeds it to clearOrMove at the Fastest level; its overload
 * rewraps a resulting move as an AntMoveXY. getNearestSpot picks a spot by Manhattan distance.
 * These helpers return null when no route exists or the route is empty.
 */
package ant.agent.job.pf;

import ant.agent.behavior.PFBehavior;
import ant.agent.behavior.PFBehavior.CleanLevel;
import ant.agent.command.AntClear;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.component.pf.ObjectiveJigsawSystemComponent;
import ant.component.pf.spot.AbstractSpot;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public final class OjExecutorUtils {
	private static final Log log = LogFactory.getLog(OjExecutorUtils.class);

	private OjExecutorUtils() {
	}

	/**
	 * 沿最快路线(优先已清理的路)去where, 只清理挡路的blockade
	 */
	public static AntCommand executeFastestNaiveCleanTo(Human human, ObjectiveJigsawSystemComponent ojsc,
			PFBehavior behavior, StandardWorldModel world, int timestamp, EntityID where) {
		List<EntityID> route = ojsc.getFastestMoveRoute(human.getPosition(), where);
		// With no route there is nothing to clear or follow, so the failure is logged and null is
		// returned.
		if (route == null) {
			log.warn("No route from " + human.getPosition() + " to " + where);
			return null;
		}
		return clearOrMove(behavior, human, timestamp, route, CleanLevel.Fastest);
	}

	/**
	 * 同上, 最后走到(x, y)
	 */
	public static AntCommand executeFastestNaiveCleanTo(Human human, ObjectiveJigsawSystemComponent ojsc,
			PFBehavior behavior, StandardWorldModel world, int timestamp, EntityID where, int x, int y) {
		AntCommand cmd = executeFastestNaiveCleanTo(human, ojsc, behavior, world, timestamp, where);
		// Only a move is rewrapped with the end point. An AntClear or null passes through
		// unchanged, so (x, y) is used only on steps where nothing needs clearing.
		if (cmd instanceof AntMove) {
			return new AntMoveXY(timestamp, ((AntMove) cmd).getPath(), x, y);
		}
		return cmd;
	}

	/**
	 * 清理route上挡路的blockade, 没有就沿route移动。route只剩当前area(已到达)时清理身边的blockade。
	 * 
	 * @param route 可以以当前area开头
	 */
	public static AntCommand clearOrMove(PFBehavior behavior, Human human, int timestamp, List<EntityID> route,
			CleanLevel level) {
		if (route == null || route.isEmpty()) {
			return null;
		}
		List<EntityID> path = route;
		// Drops the agent's current area from the head of a longer route. For example, [A, B, C]
		// with the agent on A becomes [B, C]. A route of just [A] is kept as it is.
		if (path.size() > 1 && path.get(0).equals(human.getPosition())) {
			// This copies the sublist, so the move command holds its own list rather than a view
			// of the caller's route.
			path = new ArrayList<EntityID>(path.subList(1, path.size()));
		}
		// If the head is still the agent's position, the route was only the current area. In that
		// case, blockades around the agent are considered; otherwise, blockades along the path
		// are.
		EntityID blockade = path.get(0).equals(human.getPosition()) ? behavior.cleverAroundBlockadeSelect(level)
				: behavior.cleverPathBlockadeSelect(path, level);
		if (blockade != null) {
			return new AntClear(timestamp, blockade);
		}
		// Nothing needs clearing at this level, so the agent moves along the trimmed path.
		return new AntMove(timestamp, path);
	}

	/**
	 * Spots without a known location are skipped. Ties keep the first spot seen. An empty set, or
	 * one where every spot is skipped, gives null.
	 */
	public static AbstractSpot getNearestSpot(Human human, Set<AbstractSpot> spots) {
		AbstractSpot pick = null;
		double min = Double.MAX_VALUE;
		for (AbstractSpot spot : spots) {
			if (spot.getWhere() == null) {
				continue;
			}
			double d = GeoUtils.manhattanDistance(spot, human.getX(), human.getY());
			if (d < min) {
				min = d;
				pick = spot;
			}
		}
		return pick;
	}
}
