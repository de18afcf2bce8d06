/*
 * One-argument function that maps its input to a double.
 */
package ant.utils;

public interface IUnitaryFunction<T> {
	public double invoke(T p);
}
