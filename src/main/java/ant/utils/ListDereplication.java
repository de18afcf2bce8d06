/*
 * Collapses runs of consecutive equal elements, as judged by equals, into one element. For
 * example, [a,a,b,a] becomes [a,b,a]. A null element after the first throws when equals is called
 * on it.
 */
package ant.utils;

import java.util.ArrayList;
import java.util.List;

public class ListDereplication {
	
	public static <E> List<E> dereplication(List<E> input)
	{
		List<E> ret=new ArrayList<E>();
		if(input.isEmpty())
			return ret;
		E last=input.get(0);
		ret.add(last);
		for(int i=1;i<input.size();i++)
		{
			E tmp=input.get(i);
			if(!tmp.equals(last))
			{
				last=tmp;
				ret.add(last);
			}
		}
		return ret;
	}

}
