/*
 * Assigns each right element a distinct left element at low total cost; some left elements may
 * stay unmatched. The swap phase also moves a match from a matched left element to an idle one
 * when that is cheaper. The getters return null for an unmatched element or before minMatch runs.
 */
package ant.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A要大于等于B，否则理论不通 1、先贪心彻底匹配B(即[0:n)) 2、该基础上对A做两两调整，
 * 对换后代价之和较小即执行对换，直到无可对换
 * 
 */
public class RLMatch<A, B> {
	private static final Log log = LogFactory.getLog(RLMatch.class);
	private List<A> left;
	private List<B> right;
	private DualisticFunction<A, B> func;
	private Map<A, B> abmap;
	private Map<B, A> bamap;

	public RLMatch(List<A> left, List<B> right, DualisticFunction<A, B> abfunc) {
		this.left = left;
		this.right = right;
		this.func = abfunc;
		abmap = new HashMap<A, B>();
		bamap = new HashMap<B, A>();
		if (this.left.size() < this.right.size())
			throw new RuntimeException("Not LLSize");
	}

	public void minMatch() {
		long _time_st = System.currentTimeMillis();
		List<A> l = new ArrayList<A>();
		List<B> r = new ArrayList<B>();
		for (A a : left)
			l.add(a);
		for (B b : right)
			r.add(b);
		int ln = l.size();
		int rn = r.size();

		// Runs one round per right element, so every right element ends up matched and ln-rn left
		// elements remain free.
		for (int i = 0; i < rn; i++) {
			A ma = null;
			B mb = null;
			double min = Double.MAX_VALUE;
			for (A a : l)
				for (B b : r) {
					double val = func.invoke(a, b);
					if (val < min) {
						min = val;
						ma = a;
						mb = b;
					}
				}
			abmap.put(ma, mb);
			bamap.put(mb, ma);
			l.remove(ma);
			r.remove(mb);
		}

		l = new ArrayList<A>();
		r = new ArrayList<B>();
		for (A a : left)
			l.add(a);
		for (B b : right)
			r.add(b);

		// Every accepted move strictly lowers the total, so the loop ends.
		while (swaponce(l, ln))
			;

		long _time_ed = System.currentTimeMillis();
		log.info("RLMatch.match cost:" + (_time_ed - _time_st)
				+ " milliseconds");
	}

	private boolean swaponce(List<A> l, int n) {
		for (int i = 0; i < n - 1; i++)
			for (int j = i + 1; j < n; j++) {
				A a1 = l.get(i);
				A a2 = l.get(j);
				B b1 = abmap.get(a1);
				B b2 = abmap.get(a2);
				// Two unmatched elements have nothing to trade.
				if (b1 == null && b2 == null)
					continue;
				// Hands b1 to the idle a2 if that is cheaper, which leaves a1 unmatched; bamap
				// follows the move.
				if (b1 != null && b2 == null) {
					double now = func.invoke(a1, b1);
					double swap = func.invoke(a2, b1);
					if (now > swap) {
						abmap.remove(a1);
						abmap.put(a2, b1);
						bamap.put(b1, a2);
						return true;
					}
				} else if (b1 == null && b2 != null) {
					double now = func.invoke(a2, b2);
					double swap = func.invoke(a1, b2);
					if (now > swap) {
						abmap.remove(a2);
						abmap.put(a1, b2);
						bamap.put(b2, a1);
						return true;
					}
				} else {
					double now = func.invoke(a1, b1) + func.invoke(a2, b2);
					double swap = func.invoke(a1, b2) + func.invoke(a2, b1);
					if (now > swap) {
						abmap.put(a1, b2);
						abmap.put(a2, b1);
						bamap.put(b2, a1);
						bamap.put(b1, a2);
						return true;
					}
				}
			}
		return false;
	}

	public B getAmatch(A a) {
		return abmap.get(a);
	}

	public A getBmatch(B b) {
		return bamap.get(b);
	}

	/**
	 * Worked run: greedy gives 0→0, 3→1, 1→2 for a total of 28. Swaps and moves reach 0→1, 2→0,
	 * 3→2 with left 1 idle, for a total of 11. The program prints 1, null, 0, 2.
	 */
	public static void main(String[] args) {
		List<Integer> a = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++)
			a.add(i);
		List<Integer> b = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++)
			b.add(i);

		final int[][] edge = { { 1, 2, 3 }, { 3, 10, 20 }, { 2, 10, 20 },
				{ 7, 7, 7 } };
		RLMatch<Integer, Integer> im = new RLMatch<Integer, Integer>(a, b,
				new DualisticFunction<Integer, Integer>() {
					@Override
					public double invoke(Integer t1, Integer t2) {
						return edge[t1][t2];
					}
				});
		im.minMatch();
		for (int i = 0; i < 4; i++)
			System.out.println(im.getAmatch(i));
	}
}
