/*
 * Counts occurrences per element on top of a LazyMap whose createValue supplies 0 for new entries.
 */
package ant.utils;

import java.util.Map;

public class CounterSet <E>{
	private Map<E,Integer> inner=new LazyMap<E,Integer>(){

		@Override
		public Integer createValue() {
			return 0;
		}
	};
	
	public boolean contains(E e)
	{
		return inner.containsKey(e);
	}
	
	public int count(E e)
	{
		// Checking the key first lets an absent element read as 0 without adding an entry.
		if(!inner.containsKey(e)) return 0;
		return inner.get(e);
	}
	
	public void inc(E e)
	{
		inner.put(e, inner.get(e)+1);
	}
	
	/**
	 * Resets the count but keeps the key, so contains still returns true afterwards; clear removes
	 * every key.
	 */
	public void clearItem(E e)
	{
		inner.put(e, 0);
	}
	
	public void clear()
	{
		inner.clear();
	}

	/**
	 * Returns the live inner map, so edits through it change the counts.
	 */
	public Map<E, Integer> getMap() {
		return inner;
	}
}
