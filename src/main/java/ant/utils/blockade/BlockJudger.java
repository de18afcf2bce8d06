/*
 * Decides whether a blockade stops an agent of a given radius from crossing an area, either
 * between two passable edges or from a point to an edge. The edge-to-edge test splits the area's
 * boundary at the two edges into two chains of edges. It reports a block only when the blockade
 * comes within twice the agent radius of both chains. The point-to-edge test builds a corridor of
 * half-width agentRadius from the point to the edge midpoint, and reports a block when the
 * blockade centre lies inside it or a polygon side crosses its long sides. Segment helpers test
 * plain crossings of the blockade outline without any radius.
 */
package ant.utils.blockade;

import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;
import ant.utils.geo.Point;
import ant.utils.geo.Segment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.GeometryTools2D;
import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.worldmodel.EntityID;

public class BlockJudger
{
	private static Log log = LogFactory.getLog(BlockJudger.class);

	/**
	 * Returns true when the blockade, listed on the area, blocks some pair of passable edges.
	 * Pairs are tried only as neighbours in edge-list order: last with second-last, then the last
	 * is dropped. So passable edges A,B,C test (C,B) then (B,A), but never (C,A). Fewer than two
	 * passable edges, an undefined blockade list or a blockade not on the area all give false.
	 */
	public static boolean blockArea(Area area, Blockade blockade, int agentRadius)
	{

		if (area.isBlockadesDefined())
		{
			List<EntityID> list = area.getBlockades();
			if (!list.contains(blockade.getID()))
			{
				return false;
			}
			else
			{
				if (!area.isEdgesDefined())
				{
					log.error("Area edge is undefined.");
					return false;
				}
				else
				{
					List<Edge> edges = area.getEdges();
					List<Edge> passableList = new ArrayList<Edge>();
					for (Edge edge : edges)
					{
						if (edge.isPassable())
						{
							passableList.add(edge);
						}
					}
					if (passableList.size() < 2)
					{
						return false;
					}
					else
					{
						boolean ret = false;
						while (passableList.size() >= 2)
						{
							Edge e1 = passableList.get(passableList.size() - 1);
							Edge e2 = passableList.get(passableList.size() - 2);

							if (checkBlockAreaE2E(area, blockade, e1, e2, agentRadius))
							{
								ret = true;
								break;
							}
							else
							{
								passableList.remove(e1);
								continue;
							}
						}

						return ret;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same preconditions as blockArea but for one chosen pair; a non-passable edge is logged and
	 * answers false rather than being tested.
	 */
	public static boolean blockAreaE2E(Area area, Blockade blockade, Edge e1, Edge e2, int agentRadius)
	{
		if (area.isBlockadesDefined())
		{
			List<EntityID> list = area.getBlockades();
			if (!list.contains(blockade.getID()))
			{
				return false;
			}
			else
			{
				if (!area.isEdgesDefined())
				{
					log.error("Area edge is undefined.");
					return false;
				}
				else
				{
					if (e1.isPassable() && e2.isPassable())
					{
						return checkBlockAreaE2E(area, blockade, e1, e2, agentRadius);
					}
					else
					{
						log.error(e1 + " or " + e2 + " is not passable.");
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Unlike the edge tests, this only requires the area's blockade list to be non-empty, not to
	 * contain this blockade. A start point or target-edge midpoint inside the blockade polygon
	 * counts as blocked before the corridor test runs.
	 */
	public static boolean blockAreaP2E(Area area, Blockade blockade, Point from, Edge to, int agentRadius)
	{
		if (area.isBlockadesDefined())
		{
			List<EntityID> bIds = area.getBlockades();
			if (bIds.size() == 0)
			{
				return false;
			}
			else
			{
				if (blockade.isApexesDefined())
				{
					// 判断agent是否在blockade内或者目标点是否在blockade内。如果在就判定为block
					if (GeoUtils.inPolygon(blockade.getApexes(), from.x(), from.y()))
					{
						return true;
					}
					if (GeoUtils.inPolygon(blockade.getApexes(), (to.getStartX() + to.getEndX()) / 2, (to.getStartY() + to.getEndY()) / 2))
					{
						return true;
					}
				}
				// Reached also when apexes are undefined, in which case the two inside-polygon
				// checks are skipped.
				if (BlockJudger.blockP2E(blockade, from, to, agentRadius))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static boolean blockP2E(Blockade blockade, Point from, Edge to, int agentRadius)
	{
		// midPointOfE1 is the target edge's truncated midpoint and midPointOfE2 is the start
		// point.
		Point midPointOfE1 = new Point((to.getStartX() + to.getEndX()) / 2, (to.getStartY() + to.getEndY()) / 2);
		Point midPointOfE2 = new Point(from.x(), from.y());

		double incx = 0, incy = 0;
		Line2D bline1 = null;
		Line2D bline2 = null;

		// direction is the slope of the perpendicular to the midpoint-to-start line (-dx/dy), and
		// (incx, incy) is an offset of length agentRadius along it, as magnitudes whose signs are
		// fixed below. Example: midpoint (0,0), start (0,100) gives direction -0.0, incx =
		// agentRadius, incy = 0, so the two lines start at (±agentRadius, 0) and run straight up.
		double direction = (double) (midPointOfE2.x() - midPointOfE1.x()) / (double) (midPointOfE1.y() - midPointOfE2.y());
		incx = agentRadius / Math.sqrt(1 + direction * direction);
		double redir = 1 / direction;
		incy = agentRadius / Math.sqrt(1 + redir * redir);

		// A positive slope means the perpendicular offset has x and y of the same sign; otherwise
		// they have opposite signs.
		if (direction > 0)
		{
			{
				double x = midPointOfE1.x() + incx;
				double y = midPointOfE1.y() + incy;
				bline1 = new Line2D(x, y, midPointOfE2.x() - midPointOfE1.x(), midPointOfE2.y() - midPointOfE1.y());
			}
			{
				double x = midPointOfE1.x() - incx;
				double y = midPointOfE1.y() - incy;
				bline2 = new Line2D(x, y, midPointOfE2.x() - midPointOfE1.x(), midPointOfE2.y() - midPointOfE1.y());
			}
		}
		else
		{
			{
				double x = midPointOfE1.x() + incx;
				double y = midPointOfE1.y() - incy;
				bline1 = new Line2D(x, y, midPointOfE2.x() - midPointOfE1.x(), midPointOfE2.y() - midPointOfE1.y());
			}
			{
				double x = midPointOfE1.x() - incx;
				double y = midPointOfE1.y() + incy;
				bline2 = new Line2D(x, y, midPointOfE2.x() - midPointOfE1.x(), midPointOfE2.y() - midPointOfE1.y());
			}
		}

		// cline1 runs along the target edge and cline2 is its parallel through the start point;
		// with bline1 and bline2 they bound a parallelogram corridor 2 * agentRadius wide.
		Line2D cline1 = new Line2D(to.getStart(), to.getEnd());
		Line2D cline2 = new Line2D(from.x(), from.y(), to.getEndX() - to.getStartX(), to.getEndY() - to.getStartY());

		Point2D p11 = GeometryTools2D.getIntersectionPoint(bline1, cline1);
		Point2D p12 = GeometryTools2D.getIntersectionPoint(bline1, cline2);
		Point2D p21 = GeometryTools2D.getIntersectionPoint(bline2, cline1);
		Point2D p22 = GeometryTools2D.getIntersectionPoint(bline2, cline2);

		// A missing intersection, as when the start point lies on the edge's line so the corridor
		// runs parallel to it, yields no corridor and false.
		if (p11 == null || p12 == null || p21 == null || p22 == null)
		{
			return false;
		}
		else
		{
			// boundary1 and boundary2 are the corridor's long sides, each running from the edge
			// line to its parallel through the start point.
			Line2D boundary1 = new Line2D(p11, p12);
			Line2D boundary2 = new Line2D(p21, p22);

			// blockade center judge --- if the blockade center lies between both
			// boundaries and between both crossing lines
			if (GeoUtils.betweenTwoLines((int) boundary1.getOrigin().getX(), (int) boundary1.getOrigin().getY(),
					(int) boundary1.getEndPoint().getX(), (int) boundary1.getEndPoint().getY(), (int) boundary2.getOrigin().getX(),
					(int) boundary2.getOrigin().getY(), (int) boundary2.getEndPoint().getX(), (int) boundary2.getEndPoint().getY(),
					blockade.getX(), blockade.getY())
					&& GeoUtils.betweenTwoLines((int) cline1.getOrigin().getX(), (int) cline1.getOrigin().getY(),
							(int) cline1.getEndPoint().getX(), (int) cline1.getEndPoint().getY(), (int) cline2.getOrigin().getX(),
							(int) cline2.getOrigin().getY(), (int) cline2.getEndPoint().getX(), (int) cline2.getEndPoint().getY(),
							blockade.getX(), blockade.getY()))
			{
				return true;
			}

			// boundary segment judge --- if a boundary segment intersects
			// one of the blockade's segments
			List<Line2D> lines = Converter.generateLine2Ds(blockade.getApexes());
			for (Line2D line : lines)
			{
				if (GeometryTools2D.getSegmentIntersectionPoint(line, boundary1) != null
						|| GeometryTools2D.getSegmentIntersectionPoint(line, boundary2) != null)
				{
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Only the straight segment from (x, y) to the target edge's truncated midpoint is tested,
	 * with no agent radius. Gives false if the blockade is not listed on the area or has no
	 * apexes.
	 */
	public static boolean isOnP2ESegment(Area area, Blockade blockade, int x, int y, Edge to)
	{
		Segment s1 = new Segment(x, y, (to.getStartX() + to.getEndX()) / 2, (to.getStartY() + to.getEndY()) / 2);
		if (area.isBlockadesDefined())
		{
			List<EntityID> bIds = area.getBlockades();
			if (bIds.size() == 0 || !bIds.contains(blockade.getID()))
			{
				return false;
			}
			else
			{

				if (!blockade.isApexesDefined())
					return false;

				List<Segment> ss = Converter.generateSegments(blockade.getApexes());
				for (Segment segment : ss)
				{
					if (GeoUtils.isSegmentIntersect(s1, segment))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Radius-free crossing test between two points; unlike isOnP2ESegment it checks neither area
	 * membership nor whether apexes are defined.
	 */
	public static boolean isOnP2PSegment(Blockade blockade, int fromX, int fromY, int toX, int toY)
	{
		Segment s1 = new Segment(fromX, fromY, toX, toY);
		List<Segment> ss = Converter.generateSegments(blockade.getApexes());
		for (Segment segment : ss)
		{
			if (GeoUtils.isSegmentIntersect(s1, segment))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when both boundary chains between e1 and e2 come closer than 2 *
	 * agentRadius to the blockade; for agentRadius 500, any gap under 1000 on a side closes that
	 * side.
	 */
	private static boolean checkBlockAreaE2E(Area area, Blockade blockade, Edge e1, Edge e2, int agentRadius)
	{
		ArrayList<Edge> sideOne = new ArrayList<Edge>();
		ArrayList<Edge> sideTwo = new ArrayList<Edge>();
		WrappedBlockade b = new WrappedBlockade(blockade);
		// Works on a copy, so removing e1, e2 and the walked edges leaves the area's own edge list
		// untouched.
		ArrayList<Edge> edges = new ArrayList<Edge>(area.getEdges());
		for (int i = 0; i < edges.size(); i++)
		{
			Edge edge = edges.get(i);
			if (edge.equals(e1))
			{
				edges.remove(i);
				// Steps back so the element shifted into index i is not skipped.
				i--;
			}
			else if (edge.equals(e2))
			{
				edges.remove(i);
				i--;
			}
		}

		// Walks from e1's start vertex along edges sharing the current endpoint until an endpoint
		// of e2 is reached. Each used edge is removed, so the second walk cannot reuse it, and a
		// dead end just stops the chain.
		Point2D point = e1.getStart();
		while (!point.equals(e2.getStart()) && !point.equals(e2.getEnd()))
		{
			boolean found = false;
			for (int i = 0; i < edges.size(); i++)
			{
				Edge edge = edges.get(i);
				if (point.equals(edge.getStart()) || point.equals(edge.getEnd()))
				{
					sideOne.add(edge);
					found = true;
					edges.remove(edge);
					if (point.equals(edge.getStart()))
					{
						point = edge.getEnd();
					}
					else
					{
						point = edge.getStart();
					}
					break;
				}
			}
			if (!found)
			{
				break;
			}
		}
		// The second chain starts at e1's other vertex and so runs the other way around the
		// boundary.
		point = e1.getEnd();
		while (!point.equals(e2.getStart()) && !point.equals(e2.getEnd()))
		{
			boolean found = false;
			for (int i = 0; i < edges.size(); i++)
			{
				Edge edge = edges.get(i);
				if (point.equals(edge.getStart()) || point.equals(edge.getEnd()))
				{
					sideTwo.add(edge);
					found = true;
					edges.remove(edge);
					if (point.equals(edge.getStart()))
					{
						point = edge.getEnd();
					}
					else
					{
						point = edge.getStart();
					}
					break;
				}
			}
			if (!found)
			{
				break;
			}
		}

		boolean passSideOne = true;
		// An empty chain means e1 and e2 meet at this vertex, so the blockade's distance to that
		// vertex alone decides the side.
		if (sideOne.size() == 0)
		{
			if (b.getShortestDistanceToPoint(e1.getStart()) < 2 * agentRadius)
			{
				passSideOne = false;
			}
		}
		for (Edge edge : sideOne)
		{
			Line2D segment = b.getShortestSegmetToEdge(edge);
			// Edges for which the blockade yields no shortest segment are ignored and do not close
			// the side.
			if (segment == null)
			{
				continue;
			}
			double distance = GeometryTools2D.getDistance(segment.getOrigin(), segment.getEndPoint());
			if (distance < 2 * agentRadius)
			{
				passSideOne = false;
				break;
			}
		}
		// One open side is enough for the agent to pass, so the second side is not examined.
		if (passSideOne)
		{
			return false;
		}

		boolean passSideTwo = true;
		if (sideTwo.size() == 0)
		{
			if (b.getShortestDistanceToPoint(e1.getEnd()) < 2 * agentRadius)
			{
				passSideTwo = false;
			}
		}
		for (Edge edge : sideTwo)
		{
			Line2D segment = b.getShortestSegmetToEdge(edge);
			if (segment == null)
			{
				continue;
			}
			double distance = GeometryTools2D.getDistance(segment.getOrigin(), segment.getEndPoint());
			if (distance < 2 * agentRadius)
			{
				passSideTwo = false;
				break;
			}
		}
		if (passSideTwo)
		{
			return false;
		}

		return true;
	}

}
