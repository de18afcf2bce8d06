/*
 * Two-argument function returning a double, the same shape as DualisticFunction.
 */
package ant.utils;

public interface IBivariateFunction<T1,T2> {
	public double invoke(T1 p1,T2 p2);
}
