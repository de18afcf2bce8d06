/*
 * Static geometry helpers that turn edges, areas and entities into java.awt points, lines and
 * rectangles in world coordinates.
 */
package ant.utils.blockade;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import rescuecore2.misc.Pair;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class Locator
{

	/**
	 * Integer midpoint, truncated by integer division; edge (0,0)-(3,5) gives (1,2).
	 */
	public static Point getCenter(Edge edge)
	{
		int x = (edge.getStartX() + edge.getEndX()) / 2;
		int y = (edge.getStartY() + edge.getEndY()) / 2;
		Point p = new Point(x, y);
		return p;
	}

	/**
	 * Uses the area's stored x and y, not a value computed from its edges.
	 */
	public static Point getCenter(Area area)
	{
		int x = area.getX();
		int y = area.getY();
		Point p = new Point(x, y);
		return p;
	}

	public static Line2D getLine(Edge edge)
	{
		int x = edge.getStartX();
		int y = edge.getStartY();
		Point p1 = new Point(x, y);
		x = edge.getEndX();
		y = edge.getEndY();
		Point p2 = new Point(x, y);
		Line2D line = new Line2D.Double(p1, p2);
		return line;
	}

	/**
	 * Moves target along the ray from reference by extension, scaling the offset by (d +
	 * extension) / d, where d is Ruler's distance. With reference (0,0), target (30,40), d = 50
	 * and extension 10, r = 1.2 and the result is (36,48). A negative extension pulls the point
	 * back toward reference.
	 */
	public static Point getExtensionPoint(Point reference, Point target, int extension)
	{
		int d = Ruler.getDistance(reference, target);
		double r = (double) (d + extension) / (double) d;
		int dx = target.x - reference.x;
		int dy = target.y - reference.y;
		int x = (int) (reference.x + r * dx);
		int y = (int) (reference.y + r * dy);
		Point p = new Point(x, y);
		return p;
	}

	/**
	 * Returns null when the entity has no known location.
	 */
	public static Point getPosition(StandardEntity entity, StandardWorldModel model)
	{
		Pair<Integer, Integer> pair = entity.getLocation(model);
		if (pair == null)
		{
			return null;
		}
		Point p = new Point(pair.first(), pair.second());
		return p;
	}

	public static Point getPosition(EntityID id, StandardWorldModel model)
	{
		StandardEntity entity = model.getEntity(id);
		Point p = getPosition(entity, model);
		return p;
	}

	/**
	 * Square of side 2000 centred on the human's position, converted to integer bounds.
	 */
	public static Rectangle getBounds(Human human, StandardWorldModel model) {
		double s = 1000.0;
		Point p = getPosition(human, model);
		Rectangle2D rect = new Rectangle2D.Double(p.x - s, p.y - s, s * 2.0, s * 2.0);
		return rect.getBounds();
	}

}
