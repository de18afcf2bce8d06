/*
 * Models one building wall as a segment and estimates, by casting random rays from it, how many
 * rays first strike a wall of some other building. findHits adds those strikes per building into a
 * shared map.
 */
package ant.component.fb;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 建筑的一面墙, 按长度发射射线求与其他建筑的连接值
 */
public class Wall {

	private static final Log log = LogFactory.getLog(Wall.class);

	/**
	 * Rays per unit of wall length: a wall 1000 long gets ceil(2.5) = 3 rays, and a zero-length
	 * wall gets none.
	 */
	private static final float RAY_RATE = 0.0025f;
	/**
	 * Ray length; walls farther than this along the ray are never hit.
	 */
	private static final int MAX_RAY_DISTANCE = 50000;

	public double length;

	final int rays;
	private final int x1, y1, x2, y2;
	private final FireBuilding owner;

	public Wall(int x1, int y1, int x2, int y2, FireBuilding owner) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.owner = owner;
		this.length = Math.hypot(x2 - x1, y2 - y1);
		this.rays = (int) Math.ceil(length * RAY_RATE);
	}

	/**
	 * 每条射线从墙上的随机点射向随机方向, 最先击中的墙若属于别的建筑就给该建筑记一次
	 * @return the number of rays that hit another building
	 */
	int findHits(List<Wall> candidates, Random random, Map<FireBuilding, Integer> hits) {
		int rv = 0;
		for (int i = 0; i < rays; i++) {
			// The start point is a uniform point on this wall, and the direction is a uniform
			// angle.
			double t = random.nextDouble();
			double angle = random.nextDouble() * 2 * Math.PI;
			double sx = x1 + t * (x2 - x1);
			double sy = y1 + t * (y2 - y1);
			double dx = Math.cos(angle) * MAX_RAY_DISTANCE;
			double dy = Math.sin(angle) * MAX_RAY_DISTANCE;
			Wall closest = null;
			double min = Double.MAX_VALUE;
			// The nearest crossing wins, so walls behind it along the ray are shadowed.
			for (Wall other : candidates) {
				if (other == this) {
					continue;
				}
				double s = other.getHitDistance(sx, sy, dx, dy);
				if (s < min) {
					min = s;
					closest = other;
				}
			}
			// A ray whose nearest hit is a wall of the same building, or that hits nothing, is not
			// counted.
			if (closest != null && closest.owner != owner) {
				rv++;
				Integer count = hits.get(closest.owner);
				hits.put(closest.owner, count == null ? 1 : count + 1);
			}
		}
		return rv;
	}

	/** share of the ray (sx,sy)+s*(dx,dy), 0<s<=1, at which it crosses this wall; MAX_VALUE if it does not */
	private double getHitDistance(double sx, double sy, double dx, double dy) {
		// Solves sx+s*dx = x1+u*ex (and the same in y) for s along the ray and u along the wall,
		// using 2D cross products; den is zero when the two are parallel.
		double ex = x2 - x1;
		double ey = y2 - y1;
		double den = dx * ey - dy * ex;
		if (den == 0) {
			return Double.MAX_VALUE;
		}
		double qx = x1 - sx;
		double qy = y1 - sy;
		double s = (qx * ey - qy * ex) / den;
		double u = (qx * dy - qy * dx) / den;
		// s>0 excludes the ray's own origin; u within 0..1 keeps the crossing on the wall segment.
		return (s > 0 && s <= 1 && u >= 0 && u <= 1) ? s : Double.MAX_VALUE;
	}
}
