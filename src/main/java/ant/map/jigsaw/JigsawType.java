/*
 * Kinds of piece that JigsawObject subclasses report through getType.
 */
package ant.map.jigsaw;

public enum JigsawType {
	Attach,
	Avenue,
	Cross
}
