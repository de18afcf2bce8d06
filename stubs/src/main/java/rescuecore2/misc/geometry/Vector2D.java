// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.misc.geometry;

import java.io.Serializable;

/** A direction with a length. */
public class Vector2D implements Serializable {
	private static final long serialVersionUID = 1L;

	final double dx;
	final double dy;

	public Vector2D(double dx, double dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public Vector2D scale(double f) {
		return new Vector2D(dx * f, dy * f);
	}
}
