/*
 * Integer label used by FastHeap as an index into its locator array.
 */
package ant.utils;

public interface LabeledObject {
	public int getLabel();
}
