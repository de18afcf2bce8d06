/*
 * Offsets a polygon's edges sideways by a fixed distance and rebuilds a polygon from the shifted
 * edges. The Polygon overload detects winding from the corner at the leftmost vertex, the int[]
 * overload takes it from the caller, and both reach the List overload, which drops collinear
 * vertices, shifts each edge with generateLeftPoint and hands the shifted lines to
 * generateApexesMod. That method joins neighbouring lines at their intersection when it stays
 * within 2·dist of the original vertex and otherwise emits two apexes, returning a flat x,y array.
 */
package ant.utils.geo.acc;

import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;
import ant.utils.geo.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccUtils {

	
	private static final Log log = LogFactory.getLog(AccUtils.class);
	/**
	 * Expand a polygon p with a distance d.
	 */
	public static Polygon expandPolygon(Polygon source, int dist) {

		boolean clockwise = true;
		List<Point> vertixes = source.getVertices();

		long res = 0;
		
		
		// Check whether the polygon is clockwise
		int m = 0;
		// Picks the vertex with least x, ties going to least y; such an extreme vertex is convex,
		// so the turn through its neighbours reveals the winding.
		for(int i=1;i<vertixes.size();i++){
			Point q = vertixes.get(i);
			Point pm = vertixes.get(m);
			if(q.x()<pm.x() || (q.x()==pm.x() && q.y()<pm.y())) m = i;
		}
		int n = vertixes.size();
		res = GeoUtils.onWhichSide(vertixes.get((m + n - 1) % n), vertixes.get(m), vertixes.get((m + 1) % n));
			
		// A negative side value is read as clockwise; zero, from collinear neighbours, falls to
		// counterclockwise.
		if (res < 0) {
			clockwise = true;
		} else {
			clockwise = false;
		}

		// The apex array goes through transApexesToEdges, so a result of two points or fewer
		// yields a Polygon with no edges.
		return new Polygon(expandPolygon(vertixes, dist, clockwise));

	}

	/**
	 * Expand a polygon p with a distance d.
	 */
	public static int[] expandPolygon(int[] apexes, int dist, boolean clockwise) {

		List<Point> vertixes = Converter.generatePoints(apexes);
		return expandPolygon(vertixes, dist, clockwise);
	}

	/**
	 * Expand a polygon p with a distance d.
	 */
	public static int[] expandPolygon(List<Point> vertixes, int dist, boolean clockwise) {

		int i = 0;

		// Collect vertices lying on the segment between their neighbours
		ArrayList<Point> rmSet = new ArrayList<Point>();
		// Marks the middle vertex of each consecutive triple that lies on the segment between its
		// neighbours, e.g. (5,0) between (0,0) and (10,0); the two checks below cover the triples
		// that wrap past the end.
		for (int j = 0; j < vertixes.size()-2; j++) {
			Point t0 = vertixes.get(j);
			Point t1 = vertixes.get(j+1);
			Point t2 = vertixes.get(j+2);
			// p1 on the segment(p0,p2).
			if (GeoUtils.isOnSegment(t1.x(), t1.y(),t0.x(), t0.y(), t2.x(), t2.y())) {
				rmSet.add(t1);
			}
		}
		
		// Adjust for the circle
		Point t0 = vertixes.get(vertixes.size()-2);
		Point t1 = vertixes.get(vertixes.size()-1);
		Point t2 = vertixes.get(0);
		if (GeoUtils.isOnSegment(t1.x(), t1.y(),t0.x(), t0.y(), t2.x(), t2.y())) {
			rmSet.add(t1);
		}
		
		// Adjust for the circle
		t0 = vertixes.get(vertixes.size()-1);
		t1 = vertixes.get(0);
		t2 = vertixes.get(1);
		if (GeoUtils.isOnSegment(t1.x(), t1.y(),t0.x(), t0.y(), t2.x(), t2.y())) {
			rmSet.add(t1);
		}
		
		// Copying first keeps the caller's list intact, which matters because the Polygon overload
		// passes the source polygon's cached vertex list.
		vertixes = new ArrayList<Point>(vertixes);
		// removeAll drops every element equal to a marked point, so a repeated coordinate is
		// removed at each occurrence.
		vertixes.removeAll(rmSet);
		
		// Generate expand edges
		List<Line> elines = new ArrayList<Line>();
		// Clockwise input is walked forward and counterclockwise input backward, so both walks
		// share one winding and the left of travel is the same side of the polygon; each branch
		// ends with the edge that closes the ring.
		if (clockwise) {
			for (i = 0; i < vertixes.size() - 1; i++) {
				Point p1 = vertixes.get( i);
				Point p2 = vertixes.get( i + 1);

				int x0 = p2.x() - p1.x();
				int y0 = p2.y() - p1.y();

				Point leftPoint = generateLeftPoint(p1, p2, dist);
				// The shifted edge is the original translated by the offset: (0,0)-(10,0) with
				// left point (0,3) becomes (0,3)-(10,3).
				Line line = new Line(leftPoint, new Point(leftPoint.x() + x0, leftPoint.y() + y0));
				elines.add(line);
			}

			// Adjust for the circle
			Point p1 = vertixes.get(vertixes.size() - 1);
			Point p2 = vertixes.get(0);

			int x0 = p2.x() - p1.x();
			int y0 = p2.y() - p1.y();

			Point leftPoint = generateLeftPoint(p1, p2, dist);
			Line line = new Line(leftPoint, new Point(leftPoint.x() + x0, leftPoint.y() + y0));
			elines.add(line);

		} else {
			// Here elines[k] runs from vertex n-1-k to n-2-k, and the final line runs from vertex
			// 0 to vertex n-1.
			for (i = vertixes.size() - 1; i > 0; i--) {
				Point p1 = vertixes.get(i );
				Point p2 = vertixes.get(i - 1);

				int x0 = p2.x() - p1.x();
				int y0 = p2.y() - p1.y();

				Point leftPoint = generateLeftPoint(p1, p2, dist);
				Line line = new Line(leftPoint, new Point(leftPoint.x() + x0, leftPoint.y() + y0));
				elines.add(line);
			}

			// Adjust for the circle
			Point p1 = vertixes.get( 0);
			Point p2 = vertixes.get(vertixes.size() - 1 );

			int x0 = p2.x() - p1.x();
			int y0 = p2.y() - p1.y();

			Point leftPoint = generateLeftPoint(p1, p2, dist);
			Line line = new Line(leftPoint, new Point(leftPoint.x() + x0, leftPoint.y() + y0));
			elines.add(line);
		}

		// Generate expand polygon apexes
		return generateApexesMod(vertixes, elines, clockwise,dist);

	}

	/**
	 * Returns p1 moved dist units along whichever perpendicular of p1 to p2 onWhichSide reports as
	 * positive, e.g. p1=(0,0), p2=(10,0), dist 3 gives (0,3) if (0,10) is on the positive side,
	 * else (0,-3).
	 */
	private static Point generateLeftPoint(Point p1, Point p2, int dist) {
		// Translate p1 to origin
		int x0 = p2.x() - p1.x();
		int y0 = p2.y() - p1.y();

		int x1 = -y0;
		int y1 = x0;

		int x2 = y0;
		int y2 = -x0;

		Point n1 = new Point(p1.x() + x1, p1.y() + y1);
		Point leftPoint = null;

		// if n1 point to the left,
		if (GeoUtils.onWhichSide(p1, p2, n1) > 0) {

			double len = Math.sqrt(x1 * x1 + y1 * y1);
			// Each component is scaled to length dist and truncated toward zero.
			leftPoint = new Point(p1.x() + (int) (x1 * dist / len), p1.y() + (int) (y1 * dist / len));
		} else {
			double len = Math.sqrt(x2 * x2 + y2 * y2);
			leftPoint = new Point(p1.x() + (int) (x2 * dist / len), p1.y() + (int) (y2 * dist / len));

		}
		return leftPoint;
	}

	/**
	 * Unused; superseded by generateApexesMod().
	 */
	@Deprecated
	private static int[] generateApexes(List<Line> elines, boolean clockwise) {
		ArrayList<Integer> la = new ArrayList<Integer>();
		if (clockwise) {
			for (int i = 0; i < elines.size() - 1; i++) {
				Point p = GeoUtils.getIntersectionPoint(elines.get(i), elines.get(i + 1));

				if (p == null) {
					log.error("p=null");
				}
				la.add(p.x());
				la.add(p.y());
			}

			// Adjust for the circle
			Point p = GeoUtils.getIntersectionPoint(elines.get(elines.size() - 1), elines.get(0));
			la.add(p.x());
			la.add(p.y());
		} else {
			for (int i = elines.size() - 1; i > 0; i--) {
				Point p = GeoUtils.getIntersectionPoint(elines.get(i), elines.get(i - 1));

				if (p == null) {
					log.error("p=null");
				}
				la.add(p.x());
				la.add(p.y());
			}

			// Adjust for the circle
			Point p = GeoUtils.getIntersectionPoint(elines.get(0), elines.get(elines.size() - 1));
			la.add(p.x());
			la.add(p.y());

		}
		int[] apexes = new int[la.size()];

		for (int i = 0; i < la.size(); i++) {
			apexes[i] = la.get(i);
		}
		return apexes;
	}
	/**
	 * Joins consecutive expanded edges.<br/>
	 * If their intersection lies within twice the expansion distance of the original vertex,
	 * the intersection is kept as a single apex.<br/>
	 * Otherwise, or if the edges do not intersect, the end of the first edge and the start
	 * of the second edge are used as apexes.<br/>
	 */
	private static int[] generateApexesMod(List<Point> vertixes,List<Line> elines, boolean clockwise,int dist) {
		ArrayList<Integer> la = new ArrayList<Integer>();
		// Squared threshold (2·dist)² in long, compared with squared distances so no square root
		// is needed; at a right-angle corner the join lies dist·√2 from the vertex (dist 3:
		// squared 18, not above 36) and is kept, while sharp spikes exceed it and get two apexes.
		long r2=4L*((long)dist*(long)dist);
		if (clockwise) {
			// In this branch elines[i] ends at vertex i+1, so each joint is measured from that
			// vertex and the closing joint from vertex 0.
			for (int i = 0; i < elines.size() - 1; i++) {
				Line line1=elines.get(i);
				Line line2=elines.get(i + 1);
				Point p = GeoUtils.getIntersectionPoint(line1,line2);

				// With no intersection from getIntersectionPoint, both line ends are emitted,
				// adding two apexes instead of one.
				if (p == null) {
					la.add(line1.getEnd().getX());
					la.add(line1.getEnd().getY());
					la.add(line2.getOrigin().getX());
					la.add(line2.getOrigin().getY());
				}else{
					Point center=vertixes.get(i+1);
					long dist2=GeoUtils.distSquareL(center, p);
					if(r2>=dist2){
						la.add(p.x());
						la.add(p.y());
					}else{
						la.add(line1.getEnd().getX());
						la.add(line1.getEnd().getY());
						la.add(line2.getOrigin().getX());
						la.add(line2.getOrigin().getY());
					}
				}
				
			}

			// Adjust for the circle
			Line line1=elines.get(elines.size() - 1);
			Line line2=elines.get(0);
			Point p = GeoUtils.getIntersectionPoint(line1,line2);
			
			if (p == null) {
				la.add(line1.getEnd().getX());
				la.add(line1.getEnd().getY());
				la.add(line2.getOrigin().getX());
				la.add(line2.getOrigin().getY());
			}else{
				Point center=vertixes.get( 0);
				long dist2=GeoUtils.distSquareL(center, p);
				if(r2>=dist2){
					la.add(p.x());
					la.add(p.y());
				}else{
					la.add(line1.getEnd().getX());
					la.add(line1.getEnd().getY());
					la.add(line2.getOrigin().getX());
					la.add(line2.getOrigin().getY());
				}
			}
			
		} else {
			// Joints here are visited at vertices n-1-i, i.e. 0 up to n-2, then the closing joint
			// at n-1, so apexes follow the original vertex order.
			for (int i = elines.size() - 1; i > 0; i--) {
				Line line1=elines.get(i);
				Line line2=elines.get(i - 1);
				Point p = GeoUtils.getIntersectionPoint(line1,line2);

				if (p == null) {
					la.add(line1.getEnd().getX());
					la.add(line1.getEnd().getY());
					la.add(line2.getOrigin().getX());
					la.add(line2.getOrigin().getY());
				}else{
					Point center=vertixes.get(vertixes.size()-1-i);
					long dist2=GeoUtils.distSquareL(center, p);
					if(r2>=dist2){
						la.add(p.x());
						la.add(p.y());
					}else{
						la.add(line1.getEnd().getX());
						la.add(line1.getEnd().getY());
						la.add(line2.getOrigin().getX());
						la.add(line2.getOrigin().getY());
					}
				}
				
			}

			// Adjust for the circle
			Line line1=elines.get(0);
			Line line2=elines.get(elines.size() - 1);
			Point p = GeoUtils.getIntersectionPoint(line1,line2);
			
			if (p == null) {
				la.add(line1.getEnd().getX());
				la.add(line1.getEnd().getY());
				la.add(line2.getOrigin().getX());
				la.add(line2.getOrigin().getY());
			}else{
				Point center=vertixes.get(vertixes.size()-1);
				long dist2=GeoUtils.distSquareL(center, p);
				if(r2>=dist2){
					la.add(p.x());
					la.add(p.y());
				}else{
					la.add(line1.getEnd().getX());
					la.add(line1.getEnd().getY());
					la.add(line2.getOrigin().getX());
					la.add(line2.getOrigin().getY());
				}
			}
			

		}
		// The array holds two ints per apex and can be longer than twice the vertex count when
		// corners split.
		int[] apexes = new int[la.size()];

		for (int i = 0; i < la.size(); i++) {
			apexes[i] = la.get(i);
		}
		return apexes;
	}
	
	
	
	

}
