/*
 * Exposes integer x and y coordinates of an item on a plane.
 */
package ant.utils.geo.convexhull;

public interface Planarizable {

	public int x();

	public int y();

}
