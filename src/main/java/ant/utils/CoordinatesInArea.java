/*
 * Produces candidate standing points inside an area. A building yields only its centre. A road
 * yields one point per apex and then one per edge midpoint, each moved 20% of the way toward the
 * road's centre. Any other Area subtype yields an empty list.
 */
package ant.utils;

import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;

public class CoordinatesInArea {

	private static final boolean APEX_ON = true;
	private static final boolean EDGE_ON = true;
	/**
	 * Weight kept on the boundary point; the rest goes to the centre, so 1.0 would stay on the
	 * boundary and 0 would collapse to the centre.
	 */
	private static double POSITION_XY_TO_CENTER = 0.8;

	public static List<Point> getPositionCoordinate(Area position) {
		ArrayList<Point> rv = new ArrayList<Point>();
		if (position instanceof Building) {
			rv.add(new Point(position.getX(), position.getY()));
		} else if (position instanceof Road) {
			getRoadPositionCoordinate((Road) position, rv);
		}
		return rv;
	}

	private static void getRoadPositionCoordinate(Road position,
			List<Point> coordinateList) {
		if (APEX_ON)
			getRoadPositionCoordinateBasedOnApex(position, coordinateList);
		if (EDGE_ON)
			getRoadPositionCoordinateBasedOnEdge(position, coordinateList);
	}

	private static void getRoadPositionCoordinateBasedOnApex(Road position,
			List<Point> coordinateList) {
		// The apex array holds x,y pairs; stepping by 2 with the length-1 bound never reads past a
		// trailing unpaired value.
		for (int i = 0; i < position.getApexList().length - 1; i += 2) {
			// Example: apex (100,0) with centre (0,0) gives (80,0).
			Point point = new Point(
					(int) (position.getApexList()[i] * POSITION_XY_TO_CENTER + position
							.getX()
							* (1.0 - POSITION_XY_TO_CENTER)),
					(int) (position.getApexList()[i + 1]
							* POSITION_XY_TO_CENTER + position.getY()
							* (1.0 - POSITION_XY_TO_CENTER)));
			coordinateList.add(point);
		}
	}

	private static void getRoadPositionCoordinateBasedOnEdge(Road position,
			List<Point> coordinateList) {
		for (Edge edge : position.getEdges()) {
			// The edge midpoint is blended with the centre using the same 0.8/0.2 weights as the
			// apex points.
			Point point = new Point(
					(int) ((edge.getStartX() + edge.getEndX()) / 2 * POSITION_XY_TO_CENTER + position
							.getX() * (1.0 - POSITION_XY_TO_CENTER)),
					(int) ((edge.getStartY() + edge.getEndY()) / 2 * POSITION_XY_TO_CENTER + position
							.getY() * (1.0 - POSITION_XY_TO_CENTER)));
			coordinateList.add(point);
		}
	}

}
