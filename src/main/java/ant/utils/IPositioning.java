/*
 * Exposes integer x and y coordinates of a positioned object.
 */
package ant.utils;

public interface IPositioning {
	public int getX();
	public int getY();
}
