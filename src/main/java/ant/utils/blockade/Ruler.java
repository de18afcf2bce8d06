/*
 * Euclidean distance between two AWT points, with the fraction cut off.
 */
package ant.utils.blockade;

import java.awt.Point;

public class Ruler
{

	public static int getDistance(Point p1, Point p2)
	{
		return (int) Math.hypot(p1.x - p2.x, p1.y - p2.y);
	}

}
