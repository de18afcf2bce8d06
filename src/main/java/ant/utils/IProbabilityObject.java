/*
 * Exposes a single float probability value of an object.
 */
package ant.utils;

public interface IProbabilityObject {
	public float getProbability();
}
