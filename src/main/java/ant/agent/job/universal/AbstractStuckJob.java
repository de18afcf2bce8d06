package ant.agent.job.universal;

import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.command.AntCommand;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.job.AbstractJob;
import ant.agent.job.JobState;
import ant.component.universal.AgentLocationComponent.AgentLocationInfo;
import ant.utils.Pair;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.Line2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Base of the jobs that get the agent out when its moves stop taking it anywhere.
 */
public abstract class AbstractStuckJob<E extends Human> extends AbstractJob<E> {

	private static final Log log = LogFactory.getLog(AbstractStuckJob.class);

	/** an agent that covered less than this with its last moves is stuck */
	private static final int STUCK_MOVE_DIST = 2000;
	/** radius of an agent in the kernel's traffic */
	private static final int AGENT_RADIUS = 500;
	/** how far a target point is first pushed across the edge into the next area */
	private static final int PUSH_DISTANCE = 2000;

	protected StandardWorldModel world;
	protected int ignoreTimestamp;
	protected Human me;

	public AbstractStuckJob(AgentContext context) {
		super(context);
		this.world = context.getWorld();
		this.ignoreTimestamp = ConfigKey.getIgnoreTime(context.getConfig());
		this.me = context.getHuman();
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public String getJobName() {
		return getClass().getName();
	}

	protected boolean isStuck(int checkStep) {
		return isStuck(context, checkStep);
	}

	/**
	 * Stuck: each of the agent's last checkStep commands was a move, its goal is not reached,
	 * and since the first of them the agent covered less than STUCK_MOVE_DIST.
	 */
	public static boolean isStuck(AgentContext context, int checkStep) {
		int now = context.getTimestamp();
		Human me = context.getHuman();
		AntCommand last = null;
		for (int i = 1; i <= checkStep; i++) {
			AntCommand c = context.getCommands().get(now - i);
			if (!(c instanceof AntMove || c instanceof AntMoveXY)) {
				return false;
			}
			if (last == null) {
				last = c;
			}
		}
		if (hasReached(me, last)) {
			return false;
		}
		AgentLocationInfo before = context.getAntComponentKit().getAgentLocationComponent()
				.getAgentLocationInfo(context.getAgentID(), now - checkStep);
		if (before == null || !before.isCoordinateDefined()) {
			return false;
		}
		double moved = GeoUtils.dist(before.getX(), before.getY(), me.getX(), me.getY());
		if (moved < STUCK_MOVE_DIST) {
			log.debug("@" + now + " " + context.getAgentID() + " moved " + moved + " in " + checkStep + " steps: stuck");
			return true;
		}
		return false;
	}

	private static boolean hasReached(Human me, AntCommand move) {
		if (move instanceof AntMoveXY) {
			AntMoveXY m = (AntMoveXY) move;
			return GeoUtils.dist(m.getX(), m.getY(), me.getX(), me.getY()) < STUCK_MOVE_DIST;
		}
		List<EntityID> path = ((AntMove) move).getPath();
		return path == null || path.isEmpty() || path.get(path.size() - 1).equals(me.getPosition());
	}

	/**
	 * @return the widest part of line that no blockade covers, or null when none is wide enough for an agent
	 */
	protected Line getPassableLine(Line2D line, Collection<Blockade> blockades) {
		double ox = line.getOrigin().getX(), oy = line.getOrigin().getY();
		double dx = line.getEndPoint().getX() - ox, dy = line.getEndPoint().getY() - oy;
		double len = Math.hypot(dx, dy);
		List<Double> cuts = new ArrayList<Double>();
		cuts.add(0.0);
		cuts.add(1.0);
		// where the line crosses a blockade's boundary
		for (Blockade b : blockades) {
			int[] ap = b.getApexes();
			for (int i = 0; i + 1 < ap.length; i += 2) {
				double ax = ap[i], ay = ap[i + 1];
				double ex = ap[(i + 2) % ap.length] - ax, ey = ap[(i + 3) % ap.length] - ay;
				double denom = dx * ey - dy * ex;
				if (denom == 0) {
					continue;
				}
				double t = ((ax - ox) * ey - (ay - oy) * ex) / denom;
				double u = ((ax - ox) * dy - (ay - oy) * dx) / denom;
				if (t > 0 && t < 1 && u >= 0 && u <= 1) {
					cuts.add(t);
				}
			}
		}
		Collections.sort(cuts);
		double runStart = -1, bestStart = 0, bestEnd = 0;
		for (int i = 0; i + 1 < cuts.size(); i++) {
			double m = (cuts.get(i) + cuts.get(i + 1)) / 2;
			if (isInBlockade(blockades, (int) (ox + m * dx), (int) (oy + m * dy))) {
				runStart = -1;
				continue;
			}
			if (runStart < 0) {
				runStart = cuts.get(i);
			}
			if (cuts.get(i + 1) - runStart > bestEnd - bestStart) {
				bestStart = runStart;
				bestEnd = cuts.get(i + 1);
			}
		}
		if ((bestEnd - bestStart) * len < 2 * AGENT_RADIUS) {
			return null;
		}
		return new Line((int) (ox + bestStart * dx), (int) (oy + bestStart * dy), (int) (ox + bestEnd * dx),
				(int) (oy + bestEnd * dy));
	}

	/**
	 * First try: the middle of the passable part of the edge to nextArea, pushed into nextArea.
	 * 
	 * @return a point inside nextArea, or null
	 */
	protected Pair<Integer, Integer> getTargetXY(AgentContext context, EntityID nextArea) {
		Human h = context.getHuman();
		Area here = (Area) context.getWorld().getEntity(h.getPosition());
		Area next = (Area) context.getWorld().getEntity(nextArea);
		Edge edge = here.getEdgeTo(nextArea);
		if (edge == null) {
			return null;
		}
		List<Blockade> blockades = getBlockades(context.getWorld(), here);
		blockades.addAll(getBlockades(context.getWorld(), next));
		Line passable = getPassableLine(edge.getLine(), blockades);
		if (passable == null) {
			return null;
		}
		Point ref = new Point(h.getX(), h.getY());
		for (int d = PUSH_DISTANCE; d >= AGENT_RADIUS; d /= 2) {
			Point p = GeoUtils.getPerpendicular(passable, d, ref, false);
			if (p != null && GeoUtils.inPolygon(next.getApexList(), p.getX(), p.getY())
					&& !isInBlockade(blockades, p.getX(), p.getY())) {
				return new Pair<Integer, Integer>(p.getX(), p.getY());
			}
		}
		return null;
	}

	/**
	 * Second try: the centre of nextArea.
	 * 
	 * @return the centre of nextArea, or null when a blockade covers it
	 */
	protected Pair<Integer, Integer> getTargetXY2(AgentContext context, EntityID nextArea) {
		Area next = (Area) context.getWorld().getEntity(nextArea);
		if (isInBlockade(getBlockades(context.getWorld(), next), next.getX(), next.getY())) {
			return null;
		}
		return new Pair<Integer, Integer>(next.getX(), next.getY());
	}

	private static List<Blockade> getBlockades(StandardWorldModel world, Area area) {
		List<Blockade> rv = new ArrayList<Blockade>();
		if (area.isBlockadesDefined()) {
			for (EntityID id : area.getBlockades()) {
				StandardEntity b = world.getEntity(id);
				if (b instanceof Blockade) {
					rv.add((Blockade) b);
				}
			}
		}
		return rv;
	}

	private static boolean isInBlockade(Collection<Blockade> blockades, int x, int y) {
		for (Blockade b : blockades) {
			if (GeoUtils.inPolygon(b.getApexes(), x, y)) {
				return true;
			}
		}
		return false;
	}
}
