/*
 * Decides whether a target can be reached from a start while keeping around polygon obstacles.
 * Each obstacle is first passed through AccUtils.expandPolygon with exdist. The private search
 * then runs breadth-first over obstacle vertices and links two points when the segment between
 * them does not properly cross any obstacle edge. The segment variant first turns each segment
 * into candidate points and tries every start/end pair. The boundary polygon is used only to drop
 * obstacle vertices, never to test start or target.
 */
package ant.utils.geo.acc;

import ant.utils.geo.GeoUtils;
import ant.utils.geo.Line;
import ant.utils.geo.Point;
import ant.utils.geo.Polygon;
import ant.utils.geo.Segment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VGraph {

	public static boolean isAccessible(Segment start, Segment target,
			List<Polygon> blockadeslist, Polygon boundary,int exdist) {
		List<Polygon> blockades = new ArrayList<>();
		for (Polygon p : blockadeslist) {
			blockades.add(AccUtils.expandPolygon(p, exdist));
		}
		
		Set<Point> starts = new HashSet<Point>();
		Set<Point> ends = new HashSet<Point>();
		boolean noIntersectStart = true;
		boolean noIntersectTarget = true;
		// Collects, for each obstacle edge the start or target segment crosses, the crossing
		// point, unless that point falls inside another obstacle where it could not be stood on.
		Iterator it = blockades.iterator();
		while(it.hasNext()) {
			Polygon blockade = (Polygon) it.next();
			List<Segment> edges = blockade.getEdges();
			Iterator edgeIt = edges.iterator();
			while(edgeIt.hasNext()) {
				Segment edge = (Segment) edgeIt.next();
				if (GeoUtils.isSegmentIntersect(edge, start)) {
					noIntersectStart = false;
						Point p = GeoUtils.getIntersectionPoint(new Line(edge.getOrigin(),edge.getEnd()), new Line(start.getOrigin(),start.getEnd()));
						if (p!=null) {
							Iterator<Polygon> it2 = blockades.iterator();
							while(it2.hasNext()) {
								Polygon other = it2.next();
								if (!other.equals(blockade)) {
									if (GeoUtils.inPolygon(other.getApexes(), p.getX(), p.getY())) {
										p = null;
										break;
									}
								}
							}
							if (p!=null) {
								starts.add(p);
							}
						}
				}
				if (GeoUtils.isSegmentIntersect(edge, target)) {
					noIntersectTarget = false;
						Point p = GeoUtils.getIntersectionPoint(new Line(edge.getOrigin(),edge.getEnd()), new Line(target.getOrigin(),target.getEnd()));
						if (p!=null) {
							Iterator<Polygon> it2 = blockades.iterator();
							while(it2.hasNext()) {
								Polygon other = it2.next();
								if (!other.equals(blockade)) {
									if (GeoUtils.inPolygon(other.getApexes(), p.getX(), p.getY())) {
										p = null;
										break;
									}
								}
							}
							if (p!=null) {
								ends.add(p);
							}
						}
				}
			}
			
		} 
		
		// The start segment touches no obstacle, so it is rejected if its first endpoint lies in
		// an obstacle; otherwise its midpoint is used, e.g. (0,0)-(10,4) gives (5,2).
		if (noIntersectStart) {
			Iterator<Polygon> it2 = blockades.iterator();
			boolean inside = false;
			while(it2.hasNext()) {
				Polygon b = it2.next();
				if (GeoUtils.inPolygon(b.getApexes(), start.getX1(), start.getY1())) {
					inside = true;
					break;
				}
			}
			if (inside) {
				return false;
			}
			starts.add(new Point(((start.getX1()+start.getX2())/2), (start.getY1()+start.getY2())/2));
		}
		
		if (noIntersectTarget) {
			Iterator<Polygon> it2 = blockades.iterator();
			boolean inside = false;
			while(it2.hasNext()) {
				Polygon b = it2.next();
				if (GeoUtils.inPolygon(b.getApexes(), target.getX1(), target.getY1())) {
					inside = true;
					break;
				}
			}
			if (inside) {
				return false;
			}
			ends.add(new Point(((target.getX1()+target.getX2())/2), (target.getY1()+target.getY2())/2));
		}
		
		// Either set can end up empty when every crossing point lies inside another obstacle.
		if (starts.size()==0||ends.size()==0) {
			return false;
		}
		
		Iterator<Point> eit = ends.iterator();
		Iterator<Point> sit = starts.iterator();
		// The private search is called with check false, since these points come from edge
		// crossings or an already-tested midpoint. The end iterator is reset after each start;
		// without the reset only the first start would be paired with any end.
		while(sit.hasNext()) {
			Point start2 = sit.next();
			while(eit.hasNext()) {
				Point end2 = eit.next();
				if (isAccessible(start2, end2, blockades, boundary,false)) {
					return true;
				}
			}
			eit = ends.iterator();
		}
		
		return false;
	}
	
	
	/**
	 * Grows the obstacles, then runs the search with the inside-obstacle check on start and target
	 * enabled.
	 */
	public static boolean isAccessible(Point start, Point target,
			List<Polygon> blockadeslist, Polygon boundary,int exdist) {
		List<Polygon> blockades = new ArrayList<>();
		for (Polygon p : blockadeslist) {
			blockades.add(AccUtils.expandPolygon(p, exdist));
		}
		return isAccessible(start, target, blockades, boundary, true);
	}
	
	
	/**
	 * When check is true, start or target strictly inside an obstacle (not on its edge) gives
	 * false at once. unaccessedSet holds the nodes not yet reached, each tied to the polygon it
	 * belongs to.
	 */
	private static boolean isAccessible(Point start, Point target,
			List<Polygon> blockades , Polygon boundary,boolean check) {
		
		if (check) {
			// control that start and end points out side of blockades
			Iterator it = blockades.iterator();
			while (it.hasNext()) {
				Polygon blockade = (Polygon) it.next();
				if (GeoUtils.inPolygonNotOnEdge(blockade.getApexes(), start.getX(), start.getY()))
					return false;
				if (GeoUtils.inPolygonNotOnEdge(blockade.getApexes(), target.getX(), target.getY()))
					return false;
			}

		}
		


		HashSet<VBPair> unaccessedSet = new HashSet<VBPair>();

		// Create set of vertices
		Iterator it = blockades.iterator();
		while (it.hasNext()) {
			Polygon blockade = (Polygon) it.next();
			List<Point> vertixes = blockade.getVertices();

			Iterator it2 = vertixes.iterator();
			while (it2.hasNext()) {
				Point point = (Point) it2.next();
				unaccessedSet.add(new VBPair(point, blockade));
			}
		}

		// remove vertices out of boundary from vertixes set
		it = unaccessedSet.iterator();
		while (it.hasNext()) {
			VBPair vBpair = (VBPair) it.next();
			if (!GeoUtils.inPolygon(boundary.getApexes(), vBpair.vertex().x(),
					vBpair.vertex().y())) {
				it.remove();
			}
		}

		// remove vertices some polygon's inside
		it = unaccessedSet.iterator();
		while (it.hasNext()) {
			VBPair vBpair = (VBPair) it.next();
			Polygon self = vBpair.blokade();
			Iterator it2 = blockades.iterator();
			while (it2.hasNext()) {
				Polygon blockade = (Polygon) it2.next();
				if (blockade.equals(self)) {
					continue;
				}
				if (GeoUtils.inPolygon(blockade.getApexes(), vBpair.vertex().x(),vBpair.vertex().y())) {
					it.remove();
					break;
				}
			}
		}

		// The target has no polygon yet; one is looked up when it is first checked.
		VBPair targetPair = new VBPair(target, null);
		it = unaccessedSet.iterator();
		while (it.hasNext()) {
			VBPair vBpair = (VBPair) it.next();
		}
		unaccessedSet.add(targetPair);

		ArrayList<VBPair> toExpand = new ArrayList<VBPair>();
		toExpand.add(new VBPair(start, null));

		// The loop ends when the target is queued or nothing is left to expand. A node leaves
		// unaccessedSet when it is queued, so each node is expanded at most once and the loop
		// terminates.
		while (toExpand.contains(targetPair) == false) {
			if (toExpand.isEmpty()) {
				break;
			}

			// Taking index 0 and removing it afterwards makes the queue first-in first-out, so the
			// search is breadth-first; it answers reachability only, not path length.
			VBPair expanding = toExpand.get(0);

			// The start point is given the first obstacle that inPolygon reports as containing it,
			// so the same-polygon rules below also apply to it.
			if (expanding.blokade() == null) {
				Iterator it2 = blockades.iterator();
				while (it2.hasNext()) {
					Polygon blockade = (Polygon) it2.next();
					if (GeoUtils.inPolygon(blockade.getApexes(),expanding.vertex().getX(), expanding.vertex().getY())) {
						expanding.setBlockade(blockade);
						break;
					}
				}
			}

			// search all accessible vertixes
			// accessible if no intersect other edges
			it = unaccessedSet.iterator();
			while (it.hasNext()) {
				VBPair checkPoint = (VBPair) it.next();
				Polygon blockade = checkPoint.blokade();
				
				if (blockade == null) {
					Iterator it2 = blockades.iterator();
					while (it2.hasNext()) {
						Polygon b = (Polygon) it2.next();
						if (GeoUtils.inPolygon(b.getApexes(),checkPoint.vertex().getX(), checkPoint.vertex().getY())) {
							checkPoint.setBlockade(b);
							blockade = checkPoint.blokade();
							break;
						}
					}
				}
				
				// onBlockade means the expanding point lies in the candidate's polygon.
				// onBlockadePass means the link is near-parallel to an edge of that polygon that
				// holds either point.
				boolean onBlockade = false;
				boolean onBlockadePass = false;
				if (blockade!=null) {
					// control if these two points on same polygon edge
					
					if (GeoUtils.inPolygon(blockade.getApexes(), expanding.vertex().getX(), expanding.vertex().getY())) {
						onBlockade = true;
					} 
					List<Segment> edges = blockade.getEdges();
					Iterator it2 = edges.iterator();
					while (it2.hasNext()) {
						Segment edge = (Segment) it2.next();
						if (edge.contains(expanding.vertex())||edge.contains(checkPoint.vertex())) {
							Segment other = new Segment(expanding.vertex(), checkPoint.vertex());
							if (GeoUtils.nearParallel(edge, other)) {
								onBlockadePass = true;
								break;
							}
						}
					}
					
				}
				

				
				// if no intersect any polygon accept
				// if on same polygon it must run along its edge
				// else check other polygons, not satisfied if crossed
				Segment toCheck = new Segment(expanding.vertex(), checkPoint.vertex());
				boolean cont = true;
				Iterator it2 = blockades.iterator();
				while (it2.hasNext()) {
					Polygon otherBlockade = (Polygon) it2.next();
					// The polygon shared by both points is skipped here. Its edges would meet the
					// link at the shared vertices, and the along-edge test after this loop stands
					// in for them.
					if (otherBlockade.equals(blockade)) {
						if (otherBlockade.equals(expanding.blokade())) {
							continue;
						}
					}
					List<Segment> edges = otherBlockade.getEdges();
					Iterator it3 = edges.iterator();
					while (it3.hasNext()) {
						Segment blockline = (Segment) it3.next();
						if (GeoUtils.isSegmentIntersect(blockline, toCheck)) {
							// A crossing is ignored when it touches an edge endpoint exactly or an
							// endpoint of the link lies on the edge. Only a proper crossing blocks
							// the link.
							if (blockline.getOrigin().equals(toCheck.getOrigin())
									|| blockline.getEnd().equals(toCheck.getOrigin())
									|| blockline.getOrigin().equals(toCheck.getEnd())
									|| blockline.getEnd().equals(
											toCheck.getEnd())) {
								// edge vertex
							} else if (blockline.contains(toCheck.getOrigin())
									|| blockline.contains(toCheck.getEnd())) {
								// on edge second check
							} else {
								cont = false;
								break;
							}
						}
					}
				}
				if (cont) {
					// Between two points of the same polygon, the link is accepted only if it runs
					// along one of its edges. Otherwise it could cut through the polygon's
					// interior without crossing its edges.
					if (onBlockade) {
						if(onBlockadePass) {
							toExpand.add(checkPoint);
							it.remove();
						}
					} else {
						toExpand.add(checkPoint);
						it.remove();
					}
				}
			}
			toExpand.remove(expanding);			
		}

		if (toExpand.contains(targetPair)) {
			return true;
		}
		return false;
	}

}
