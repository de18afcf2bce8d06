package ant.utils.geo;

/**
 * An axis-aligned rectangle (x,y = the corner with the smallest coordinates).
 */
public class Rectangle extends java.awt.Rectangle {

	private static final long serialVersionUID = 1L;

	public Rectangle(int x, int y, int width, int height) {
		super(x, y, width, height);
	}
}
