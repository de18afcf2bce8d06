package ant.utils;

import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * in the util class, we can select some objects from source set. The {@code Random} given is
 * used for generating random choice, make sure the random used won't same in everytime.<br>
 * This class designed for some method which can select option randomly, for example, we 
 * need to select a object from collection for some purpose into invoking any select method
 * in this class
 * @see java.util.Random Random
 */
public final class RandomSelector {
	private static final Log log = LogFactory.getLog(RandomSelector.class);
	
	/**
	 * Growth factor for the scan range. Each round that finds nothing multiplies the range by
	 * sqrt(2), so it doubles every two rounds (100 -> ~141 -> 200).
	 */
	public static final double MULTI_SCALE=Math.sqrt(2);
	
	/**
	 * randomly select several objects from the given set, and return them in a new set
	 * @param set the source set for selecting objects;
	 * @param selects the number of objects need
	 * @param rand the random generator
	 * @return a set contains the selected objects
	 * @param <E> the Type of the objects to be selected
	 */
	public static <E>Set<E> randomSelect(Set<E> set, int selects, Random rand){
		// Asking for more objects than the set holds is rejected. Zero or a negative count returns
		// an empty set.
		if(selects > set.size()){
			throw new IllegalArgumentException();
		}
		
		Set<E> ret=new HashSet<E>();
		ArrayList<E> list = new ArrayList<E>();
		
		for(E id:set){
			list.add(id);
		}
		
		int end=list.size();
		// This is a partial Fisher-Yates shuffle. The picked slot is overwritten by the last live
		// element and the live region shrinks, so no object is drawn twice and each draw is
		// uniform over the objects still left.
		for(int i=0,pick;i<selects;i++){
			pick = rand.nextInt(end);
			E id = list.get(pick);
			ret.add(id);
			list.set(pick, list.get(end-1));
			end--;
		}
		
		return ret;
	}
	
	/**
	 * randomly select one objects from the set of {@code IPositioning} , and return it. But need to ensure
	 * there are objects in some range, otherwise expand the range.
	 * @param data the objects needed to be selected. It must be {@link IPositioning}, because we must
	 * calculate the distance here.
	 * @param bx - the x value of base point
	 * @param by - the y value of base point
	 * @param rand - the random generator
	 * @param from - the initial scan range
	 * @return a object selected randomly
	 * @param <E> the Type of the objects to be selected
	 */
	public static <E extends IPositioning> E multirangeSelect(Set<E> data, int bx, int by, Random rand, int from){
		// Empty data returns null. Without this check the scan loop below could never end.
		if(data.size()==0){
			return null;
		}
		
		double i = from;
		
		// The candidate set is kept across rounds. The range only grows, so anything found earlier
		// still qualifies.
		Set<E> candidate=new HashSet<E>();
		
		for(;;){
			for(E a:data){
				// The test is strict: an object at exactly distance i only joins in a later round.
				if(GeoUtils.manhattanDistance(a,bx,by)<i){
					candidate.add(a);
				}
			}
			if(candidate.isEmpty()){
				i*=MULTI_SCALE;
				continue;
			}
			
			// The pick is uniform among everything inside the first range that holds at least one
			// object.
			return randomSelect(candidate,1,rand).iterator().next();
		}
	}	
	
	/**
	 * <i>Note:</i> it will return a set of objects, not only one
	 * @see RandomSelector#multirangeSelect(Set, int, int, Random, int)
	 * @param maxselects the number of objects to be selected
	 * @param <E> the Type of the objects to be selected
	 */
	public static <E extends IPositioning> Set<E> multirangeSelect(Set<E> data, int bx, int by, int maxselects, Random rand, int from){
		// Empty data returns null, not an empty set.
		if(data.size()==0){
			return null;
		}
		
		double i = from;
		
		Set<E> candidate=new HashSet<E>();
		Set<E> ret=new HashSet<E>();
		
		for(;;){
			for(E a:data){
				if(GeoUtils.manhattanDistance(a,bx,by)<i){
					candidate.add(a);
				}
			}
			// The candidate set still holds objects already in ret. A random draw can repeat them,
			// so ret may grow by less than need, and the next round makes up the shortfall.
			if(!candidate.isEmpty()){
				int need=maxselects-ret.size();
				if(candidate.size()<=need){
					ret.addAll(candidate);
				}else{
					ret.addAll(randomSelect(candidate, need, rand));
				}
			}
			// The loop stops when the quota is met or every object is taken. If maxselects exceeds
			// data.size(), it ends only once ret holds all of data.
			if(ret.size()==maxselects || ret.size()==data.size()){
				return ret;
			}
			i*=MULTI_SCALE;
		}		
	}
	
	/**
	 * <i>Note:</i> compare to {@link RandomSelector#multirangeSelect(Set, int, int, Random, int)},
	 * we eliminate the {@code IPositioning} limitation and select from {@code Area} objects
	 * @see RandomSelector#multirangeSelect(Set, int, int, Random, int)
	 * @param <E> the Type of the objects to be selected
	 */
	public static <E extends Area> E multirangeAreaSelect(Set<E> data, int bx, int by, Random rand, int from){
		// This behaves like the IPositioning version, but the distance is measured to Area
		// objects.
		if(data.size()==0){
			return null;
		}
		
		double i = from;
		
		Set<E> candidate=new HashSet<E>();
		
		for(;;){
			for(E a:data){
				if(GeoUtils.manhattanDistance(a,bx,by)<i){
					candidate.add(a);
				}
			}
			if(candidate.isEmpty()){
				i*=MULTI_SCALE;
				continue;
			}
			
			return randomSelect(candidate,1,rand).iterator().next();
		}
	}	
	
	/**
	 * find the closest object to the given base point
	 * @param bx - the x-value of base point
	 * @param by - the y-value of base point
	 * @param queries - the set of objects to be selected
	 * @param world - the {@link StandardWorldModel}
	 * @return the closest object
	 */
	public static EntityID closestSelect(int bx, int by, Set<EntityID> queries, StandardWorldModel world){
		// The result is null for empty input, and also when no entity could be looked up.
		if(queries.isEmpty()){
			return null;
		}
		
		EntityID pick=null;
		double min=Double.MAX_VALUE;
		for(EntityID id:queries){
			try{
				Area t=(Area)world.getEntity(id);
				double dist=GeoUtils.manhattanDistance(t,bx,by);
				if(dist<min){
					min=dist;
					pick=id;
				}
			}catch(Exception e){
				log.error(e);
				continue;
			}
		}
		return pick;
	}

}
