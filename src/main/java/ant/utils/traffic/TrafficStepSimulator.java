/*
 * Predicts where an agent ends one cycle of moving along a path of areas. simulate turns the path
 * into waypoints: the midpoint of each shared edge, then the destination or the centre of the last
 * area reached. It walks them as straight legs, testing points every SAMPLE_STEP mm against the
 * blockades of the current and next area. It stops at a blockade, at a broken path link or when
 * maxDistance is spent, and returns the area and position as a TrafficSimRes.
 */
package ant.utils.traffic;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 预测kernel一个周期内的移动: agent是半径agentRadius的圆盘, 从(fromX,fromY)出发, 依次走向path上相邻两个area之间edge的中点,
 * 最后走向目的坐标(没有时为最后一个area的中心)。不能再靠近blockade(距离小于agentRadius)时停下, 站在blockade里的agent不能移动,
 * 不相连的area之后的路径无效, 一个周期最多走maxDistance。
 */
public class TrafficStepSimulator {
	private static final Log log = LogFactory.getLog(TrafficStepSimulator.class);

	/** 沿线段检查blockade的采样间隔 */
	private static final double SAMPLE_STEP = 100;

	private final StandardWorldModel world;
	private final int agentRadius;
	private final double maxDistance;

	public TrafficStepSimulator(StandardWorldModel world, int agentRadius, double maxDistance) {
		this.world = world;
		this.agentRadius = agentRadius;
		this.maxDistance = maxDistance;
	}

	/**
	 * @param start agent所在的area, path可以以它开头
	 */
	public TrafficSimRes simulate(EntityID start, TrafficMove move) {
		List<EntityID> path = move.getPath();
		// 途经点和到达该点后所在的area
		List<double[]> points = new ArrayList<double[]>();
		List<Area> owners = new ArrayList<Area>();
		Area current = (Area) world.getEntity(start);
		for (int i = 0; path != null && i < path.size(); i++) {
			if (i == 0 && path.get(i).equals(start)) {
				continue;
			}
			StandardEntity next = world.getEntity(path.get(i));
			Edge edge = current.getEdgeTo(path.get(i));
			// The first hop to a non-area, or to an area without a shared edge, ends the list;
			// waypoints gathered so far are kept.
			if (!(next instanceof Area) || edge == null) {
				log.warn("Not connected: " + current + " to " + path.get(i) + " in " + move);
				break;
			}
			points.add(new double[] { (edge.getStartX() + edge.getEndX()) / 2.0, (edge.getStartY() + edge.getEndY()) / 2.0 });
			owners.add(current = (Area) next);
		}
		// The destination is used only when both its coordinates are non-negative and every hop
		// was connected; for path [start, A, B] that needs two owners. Otherwise the agent heads
		// for the centre of the last area reached.
		if (move.getDestinationX() >= 0 && move.getDestinationY() >= 0 && owners.size() == countAreas(path, start)) {
			points.add(new double[] { move.getDestinationX(), move.getDestinationY() });
		} else {
			points.add(new double[] { current.getX(), current.getY() });
		}
		owners.add(current);

		double x = move.getFromX(), y = move.getFromY();
		Area location = (Area) world.getEntity(start);
		double budget = maxDistance;
		for (int k = 0; k < points.size(); k++) {
			double tx = points.get(k)[0], ty = points.get(k)[1];
			List<int[]> blockades = getBlockades(location, owners.get(k));
			double[] startDistance = new double[blockades.size()];
			for (int b = 0; b < blockades.size(); b++) {
				startDistance[b] = distance(blockades.get(b), x, y);
				// distance gives 0 both inside the polygon and on its edge, so an agent inside or
				// touching a blockade does not move.
				if (startDistance[b] == 0) {
					// 站在blockade里
					return new TrafficSimRes(location.getID(), x, y);
				}
			}
			double len = Math.hypot(tx - x, ty - y);
			// Samples per leg: a 250mm leg with ample budget gives n = 3, testing at 100, 200 and
			// 250mm; a leg of zero length gives none.
			int n = (int) Math.ceil(Math.min(len, budget) / SAMPLE_STEP);
			double fx = x, fy = y;
			for (int s = 1; s <= n; s++) {
				double t = Math.min(s * SAMPLE_STEP, Math.min(len, budget)) / len;
				double px = fx + t * (tx - fx), py = fy + t * (ty - fy);
				for (int b = 0; b < blockades.size(); b++) {
					double d = distance(blockades.get(b), px, py);
					// Only moving nearer counts: a point within agentRadius that is no closer than
					// the start of the leg is allowed, so an agent already beside a blockade can
					// move off.
					if (d < agentRadius && d < startDistance[b]) {
						// The result is the last sample that passed, not the blocked one.
						return new TrafficSimRes(location.getID(), x, y);
					}
				}
				x = px;
				y = py;
			}
			// Running out of budget partway leaves the agent short of the waypoint, still in
			// location; an exact fit enters the next area.
			if (len > budget) {
				break;
			}
			budget -= len;
			location = owners.get(k);
		}
		return new TrafficSimRes(location.getID(), x, y);
	}

	private static int countAreas(List<EntityID> path, EntityID start) {
		if (path == null || path.isEmpty()) {
			return 0;
		}
		return path.get(0).equals(start) ? path.size() - 1 : path.size();
	}

	/** 这一段路上可能碰到的blockade: 所在area和下一个area的 */
	private List<int[]> getBlockades(Area here, Area next) {
		// A set, since both areas may list the same blockade, or be the same area on the last leg.
		Set<EntityID> ids = new HashSet<EntityID>();
		for (Area a : new Area[] { here, next }) {
			if (a.isBlockadesDefined()) {
				ids.addAll(a.getBlockades());
			}
		}
		List<int[]> ret = new ArrayList<int[]>();
		for (EntityID id : ids) {
			StandardEntity se = world.getEntity(id);
			if (se instanceof Blockade && ((Blockade) se).isApexesDefined()) {
				ret.add(((Blockade) se).getApexes());
			}
		}
		return ret;
	}

	/** 点到多边形的距离, 在多边形里为0 */
	private static double distance(int[] apexes, double x, double y) {
		Path2D.Double polygon = new Path2D.Double();
		double min = Double.MAX_VALUE;
		int n = apexes.length / 2;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			if (i == 0) {
				polygon.moveTo(apexes[0], apexes[1]);
			} else {
				polygon.lineTo(apexes[2 * i], apexes[2 * i + 1]);
			}
			// j wraps to 0, which adds the closing edge from the last apex back to the first.
			min = Math.min(min, Line2D.ptSegDist(apexes[2 * i], apexes[2 * i + 1], apexes[2 * j], apexes[2 * j + 1], x, y));
		}
		polygon.closePath();
		return polygon.contains(x, y) ? 0 : min;
	}

	public static class TrafficSimRes {
		private final EntityID location;
		private final double x;
		private final double y;

		public TrafficSimRes(EntityID location, double x, double y) {
			this.location = location;
			this.x = x;
			this.y = y;
		}

		/** @return 移动结束时所在的area */
		public EntityID getLocation() {
			return location;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		@Override
		public String toString() {
			return "TrafficSimRes [location=" + location + ", x=" + x + ", y=" + y + "]";
		}
	}
}
