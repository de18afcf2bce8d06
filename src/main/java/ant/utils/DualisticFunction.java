package ant.utils;

/**
 * Scores a pair as a double; the matchers treat it as a cost to minimise.
 */
public interface DualisticFunction<T1,T2> {
	public double invoke(T1 p1,T2 p2);
}
