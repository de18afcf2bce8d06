/*
 * Map of bounded size that evicts the key with the smallest caller-supplied timestamp once it
 * grows past maxsize. Reads through get refresh a key's timestamp, so the evicted key is the one
 * least recently put or read.
 */
package ant.utils;

import java.util.HashMap;
import java.util.Map;

public class LRUMap<K,V> {
	private int maxsize;
	private HashMap<K,V> map;
	private HashMap<K,Integer>timemap;
	public LRUMap(int maxsize)
	{
		this.maxsize=maxsize;
		map=new HashMap<K,V>(maxsize);
		timemap=new HashMap<K,Integer>(maxsize);
	}
	public boolean contains(K key)
	{
		return map.containsKey(key);
	}
	public void put(K key,V val,int timestamp)
	{
		map.put(key, val);
		//timestamp不能重复
		timemap.put(key, timestamp);
		// Only one key is evicted per put, which is enough because a put adds at most one entry.
		if(map.size()>maxsize)adjust();
	}
	public V get(K key,int timestamp)
	{
		if(map.containsKey(key))
		{
			timemap.put(key, timestamp);
			return map.get(key);
		}
		return null;
	}
	public boolean isEmpty()
	{
		return map.isEmpty();
	}
	public int size()
	{
		return map.size();
	}
	/**
	 * A linear scan over all timestamps, so each eviction costs O(size).
	 */
	private void adjust()
	{
		K pick=null;
		int low=Integer.MAX_VALUE;
		for(Map.Entry<K, Integer>entry:timemap.entrySet())
			if(entry.getValue()<low)
			{
				low=entry.getValue();
				pick=entry.getKey();
			}
		if(pick!=null)
		{
			map.remove(pick);
			timemap.remove(pick);
		}
	}
}
