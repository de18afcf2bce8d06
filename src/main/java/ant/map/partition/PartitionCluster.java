package ant.map.partition;

import ant.utils.IPositioning;
import ant.utils.geo.GeoUtils;

import rescuecore2.standard.entities.Area;

/**
 * One k-means cluster: the areas assigned in the current round are summed up by addArea,
 * convCalc moves the centre to their centroid and starts a new round.
 */
public class PartitionCluster implements IPositioning {

	private int id;

	/** the centre */
	protected int x, y;

	/** the number of areas assigned in the current round */
	protected int count;

	private long sumX, sumY;

	public PartitionCluster(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	/**
	 * Assigns an area to this cluster for the current round.
	 */
	public void addArea(Area a) {
		sumX += a.getX();
		sumY += a.getY();
		count++;
	}

	public int count() {
		return count;
	}

	/**
	 * 重心計算: moves the centre to the centroid of the areas of this round and starts the next round.
	 * 
	 * @return how far the centre moved (0 when no area was assigned)
	 */
	public double convCalc() {
		if (count == 0) {
			return 0.0;
		}
		int nx = (int) (sumX / count);
		int ny = (int) (sumY / count);
		double moved = GeoUtils.dist(x, y, nx, ny);
		x = nx;
		y = ny;
		sumX = sumY = 0;
		count = 0;
		return moved;
	}
}
