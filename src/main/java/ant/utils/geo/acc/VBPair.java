/*
 * Pairs a vertex Point with a blockade Polygon; only the polygon can be replaced after
 * construction, through setBlockade, and toString prints the pair as {vertex,blockade}.
 */
package ant.utils.geo.acc;

import ant.utils.geo.Point;
import ant.utils.geo.Polygon;

/**
 * Visible Blockade Pair
 * 
 */
public class VBPair {
	
	private Point vertex;
	private Polygon blockade;

	public VBPair(Point vertex, Polygon blockade) {
		super();
		this.vertex = vertex;
		this.blockade = blockade;
	}

	public Point vertex() {
		return vertex;
	}

	public Polygon blokade() {
		return blockade;
	}
	
	public void setBlockade(Polygon blockade) {
		this.blockade = blockade;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{").append(vertex).append(",").append(blockade).append("}")
				.toString();
	}
	

}
