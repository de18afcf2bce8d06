/*
 * Heap element giving the double key that FastHeap orders by.
 */
package ant.utils;

public interface FastHeapNode extends LabeledObject{
	public abstract double getValue();
}
