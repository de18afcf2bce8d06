/*
 * Picks a map key at random with chance proportional to its non-negative weight. Each weight is
 * scaled to a share of Integer.MAX_VALUE, and a random ticket is walked down the shares.
 */
package ant.utils;

import java.util.Map;
import java.util.Random;

public class NormWeightedRandomSelector {
	private static final int T=Integer.MAX_VALUE;
	//MAP value非负
	public static<E>E probabilitySelect(Map<E,Double> input,Random rand)
	{
		Double sum=0.0;
		for(Map.Entry<E, Double>entry:input.entrySet())
			sum+=entry.getValue();
		// An infinite total makes every share meaningless, so one key is picked through
		// RandomSelector instead.
		if(sum.isInfinite())
		{
			return RandomSelector.randomSelect(input.keySet(), 1,rand).iterator().next();
		}
		int rr=rand.nextInt(Integer.MAX_VALUE);
		for(Map.Entry<E, Double>entry:input.entrySet())
		{
			// Example: weights {x:1, y:3} give x a share of 536870911, so any ticket up to that
			// picks x.
			int temp=(int) ((entry.getValue())*T/sum);
			if(temp>=rr)return entry.getKey();
			else rr-=temp;
		}
		// Reached when truncation leaves the ticket above the summed shares.
		return RandomSelector.randomSelect(input.keySet(), 1,rand).iterator().next();
	}
}
