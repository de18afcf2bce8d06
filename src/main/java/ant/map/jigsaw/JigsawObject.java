/*
 * Groups a non-empty set of map areas into one numbered piece, recording their IDs, counting the
 * roads among them and the total number of areas. The constructor computes everything once: the
 * averaged position comes first, because picking the center area measures each area against that
 * average. Equality and hashing depend only on the jigsaw ID and the runtime class. Subclasses
 * supply the type and can record attachments through addAttach.
 */
package ant.map.jigsaw;

import ant.utils.IPositioning;
import ant.utils.geo.GeoUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Road;
import rescuecore2.worldmodel.EntityID;

public abstract class JigsawObject implements IPositioning {
	private static final Log log=LogFactory.getLog(JigsawObject.class);
	private int x, y;
	private Area center;
	private int jigsawID;
	private Set<JigsawAttach> attaches;
	private Set<Area> rawAreas;
	protected Set<EntityID> rawAreaIDs;
	private int roadCount=0;
	private int jigsawSize=0;

	public JigsawObject(int jigsawID, Set<Area> raw)
	{
		// An empty set would make calcXY divide by zero and leave the center null, so it is
		// rejected up front.
		if(raw.size()==0)
		{
			throw new IllegalArgumentException();
		}
		this.jigsawID=jigsawID;
		this.attaches=new HashSet<JigsawAttach>();
		this.rawAreas=new HashSet<Area>();
		this.rawAreaIDs=new HashSet<EntityID>();
		roadCount=0;
		for (Area a : raw) {
			rawAreas.add(a);
			rawAreaIDs.add(a.getID());
			jigsawSize++;
			if(a instanceof Road) roadCount++;
		}
		calcXY(raw);
		calcCenter(raw);
	}

	private void calcXY(Set<Area> raw) {
		long sumx=0;
		long sumy=0;
		for (Area a : raw) {
			// Coordinates are summed as long so that many large int coordinates do not overflow
			// before the division.
			sumx += a.getX()+0L;
			sumy += a.getY()+0L;
		}
		// Integer division truncates, so x values of 10 and 15 average to 12.
		x=(int)(sumx/raw.size());
		y=(int)(sumy/raw.size());
	}
	
	// the center is the area closest (manhattan) to the averaged position
	private void calcCenter(Set<Area> raw)
	{
		double dist=Double.MAX_VALUE;
		Area pick = null;
		for (Area a : raw) {
			double temp=GeoUtils.manhattanDistance(a, x, y);
			// The strict comparison keeps the first area met in set iteration order when two areas
			// are equally close.
			if(temp<dist)
			{
				dist=temp;
				pick=a;
			}
		}
		center=pick;
	}

	@Override
	public final int getX() {
		return x;
	}

	@Override
	public final int getY() {
		return y;
	}

	public final int getJigsawID() {
		return jigsawID;
	}

	public final Set<JigsawAttach> getAttaches() {
		return attaches;
	}
	
	protected void addAttach(JigsawAttach attach){
		attaches.add(attach);
	}
	
	public final Area getCenter() {
		return center;
	}
	
	public final int getRoadCount()
	{
		return roadCount;
	}
	
	public final int getJigsawSize()
	{
		return jigsawSize;
	}
	
	public abstract JigsawType getType();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only the jigsaw ID, matching equals.
		result = prime * result + jigsawID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Pieces of different subclasses are never equal, even when they share an ID.
		if (getClass() != obj.getClass())
			return false;
		JigsawObject other = (JigsawObject) obj;
		if (jigsawID != other.jigsawID)
			return false;
		return true;
	}
	
	public final boolean contains(Area a)
	{
		return this.rawAreaIDs.contains(a.getID());
	}
	
	public final boolean contains(EntityID id)
	{
		return this.rawAreaIDs.contains(id);
	}
	
	public final Set<Area> getObjects()
	{
		return this.rawAreas;
	}
}
