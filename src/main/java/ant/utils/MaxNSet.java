/*
 * Keeps the N largest items under the comparator, held in a min-heap so the smallest kept item
 * sits at the root.
 */
package ant.utils;

import java.util.Collection;
import java.util.Comparator;

//小顶堆，保留最大的N个元素
public class MaxNSet<T> {
	
	protected Object[] heap;
	protected int size;
	protected int N;
	
	protected Comparator<? super T>comparator=null;
	
	public MaxNSet(int N,Comparator<? super T>comparator)
	{
		super();
		this.N=N;
		this.comparator=comparator;
		this.heap=new Object[N+1];
		for(int i=0;i<=N;i++)
			heap[i]=null;
		//0位置为哨兵
		this.heap[0]=null;
		size=0;
	}
	
	@SuppressWarnings("unchecked")
	public void add(T t)
	{
		if(size>=N)
		{
			// When full, a newcomer replaces the root only if it is strictly greater. Example with
			// N=2: adding 5, 1, 7 gives 7 replacing 1, leaving {5,7}.
			if(comparator.compare(t,(T) heap[1])>0)
			{
				heap[1]=t;
				down();
			}
		}
		else
		{
			size++;
			heap[size]=t;
			up();
		}
	}
	
	public void add(Collection<T> container)
	{
		for(T t:container)
			add(t);
	}
	
	
	@SuppressWarnings("unchecked")
	public T pop()
	{
		if(size>0)
		{
			Object ret=heap[1];
			heap[1]=heap[size];
			heap[size]=null;
			size--;
			// Pop always yields the smallest kept item.
			down();
			return (T) ret;
		}
		return null;
	}
	
	public int size()
	{
		return size;
	}
	
	public boolean isEmpty()
	{
		if(size==0) return true;
		return false;
	}
	
	public void clear()
	{
		for(int i=0;i<=size;i++)
			heap[i]=null;
		size=0;
	}
	
	@SuppressWarnings("unchecked")
	protected void up()
	{
		int i=size,j;
		Object obj=heap[i];
		j=i>>>1;
		while((j>0)&&(comparator.compare((T)obj, (T)heap[j])<0))
		{
			heap[i]=heap[j];
			i=j;
			j=i>>>1;
		}
		heap[i]=obj;
	}
	
	@SuppressWarnings("unchecked")
	protected void down()
	{
		int i=1,j,k;
		Object obj=heap[1];
		j=i<<1;
		k=j+1;
		if(k<=size&&comparator.compare((T) heap[k], (T)heap[j])<0)j=k;
		while(j<=size&&comparator.compare((T) obj, (T)heap[j])>0)
		{
			heap[i]=heap[j];
			i=j;
			j=i<<1;
			k=j+1;
			while(k<=size&&comparator.compare((T) heap[k],(T)heap[j])<0)
			{
				j=k;
			}
		}
		heap[i]=obj;
	}
	//将堆中全部元素取出，按由大到小顺序
	public Object[] toSortedSet()
	{
		int x=size;
		if(size>=N) x=N; 
		Object[]ret=new Object[x];
		for(int i=x-1;i>=0;i--)
		{
			ret[i]=pop();
		}
		return ret;
	}
}
