/*
 * Array-backed binary min-heap ordered by each node's value. A locator array indexed by the node's
 * label gives the node's heap slot, which allows decadj to re-sift one node after its value drops.
 * Slot 0 is unused and the root sits at slot 1. Labels must lie in [0, maxSize) and may appear
 * only once at a time.
 */
package ant.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FastHeap{

	private static final Log log=LogFactory.getLog(FastHeap.class);
	/**
	 * Label to heap slot, or -1 while that label is absent.
	 */
	private int[] locator;
	private int size;
	private int maxSize;
	private FastHeapNode[] heap;
	
	//0号位置哨兵
	public FastHeap(int maxSize)
	{
		super();
		this.maxSize=maxSize;
		this.size=0;
		this.locator=new int[maxSize+1];
		this.heap= new FastHeapNode[maxSize+1];
		for(int i=0;i<=maxSize;i++)
		{
			this.locator[i]=-1;
			this.heap[i]=null;
		}
	}

	public void add(FastHeapNode node)
	{
		if(size>=maxSize)
			throw new IllegalStateException("Out of capacity");
		if(node.getLabel()>=maxSize|| node.getLabel()<0)
			throw new IllegalArgumentException("Bad label");
		// A duplicate label is rejected, so locator keeps one slot per label.
		if(locator[node.getLabel()]==-1)
		{
			size++;
			locator[node.getLabel()]=size;
			heap[size]=node;
			up();
		}
		else
		{
			log.error(node+" already in heap");
			throw new IllegalStateException("Already in heap");
		}
		
	}
	public FastHeapNode pop()
	{
		if(size>0)
		{
			FastHeapNode ret=heap[1];
			// The popped label is freed first; the last node is then moved to the root and its
			// locator entry updated before sifting down.
			locator[ret.getLabel()]=-1;
			if(size!=1)
			{
				heap[1]=heap[size];
				locator[heap[1].getLabel()]=1;
			}
			heap[size]=null;
			size--;
			if(size!=0)down();
			return ret;
		}
		return null;
	}
	public FastHeapNode top()
	{
		if(size>0)
			return heap[1];
		return null;
	}
	
	public boolean isEmpty()
	{
		if(size==0) return true;
		return false;
	}
	
	public int size()
	{
		return size;
	}
	
	public void clear()
	{
		for(int i=0;i<=maxSize;i++)
		{
			heap[i]=null;
			locator[i]=-1;
		}
		size=0;
	}
	
	public int getMaxSize()
	{
		return maxSize;
	}
	
	/**
	 * Sifts the newest node up toward the root, writing each moved node's new slot into locator.
	 * Example: adding 5 then 3 lifts 3 to slot 1 and drops 5 to slot 2.
	 */
	private void up()
	{
		int i=size,j;
		FastHeapNode x=heap[i];
		j=i>>>1;
		while((j>0)&&(x.getValue()<heap[j].getValue()))
		{
			heap[i]=heap[j];
			locator[heap[i].getLabel()]=i;
			i=j;
			j=i>>>1;
		}
		heap[i]=x;
		locator[x.getLabel()]=i;
	}
	private void up(int loc)
	{
		int i=loc,j;
		FastHeapNode x=heap[i];
		j=i>>>1;
		while((j>0)&&(x.getValue()<heap[j].getValue()))
		{
			heap[i]=heap[j];
			locator[heap[i].getLabel()]=i;
			i=j;
			j=i>>>1;
		}
		heap[i]=x;
		locator[x.getLabel()]=i;
	}
	/**
	 * Sinks the root node, always following the smaller child so the min-heap order holds below
	 * it.
	 */
	private void down()
	{
		int i=1,j,k;
		FastHeapNode x=heap[1];
		j=i<<1;
		k=j+1;
		if(k<=size&& heap[k].getValue()<heap[j].getValue())j=k;
		while(j<=size && x.getValue()>(heap[j].getValue()))
		{
			heap[i]=heap[j];
			locator[heap[i].getLabel()]=i;
			i=j;
			j=i<<1;
			k=j+1;
			if(k<=size && heap[k].getValue()< heap[j].getValue())j=k;
		}
		heap[i]=x;
		locator[x.getLabel()]=i;
	}
	/**
	 * Decrease-key: the caller lowers a queued node's value and then calls this to sift it up from
	 * its current slot; an increased value is not moved down.
	 */
	public void decadj(FastHeapNode node)
	{
		int loc=locator[node.getLabel()];
		up(loc);
	}
}
