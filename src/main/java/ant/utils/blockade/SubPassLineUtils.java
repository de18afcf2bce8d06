/*
 * Maps each passable edge of a road to a pass-line segment paired with that edge. With no
 * blockades the segment covers the whole edge. Otherwise the edge is sampled at SAMPLING
 * positions, and each sample's vertical segment is tested against the road's blockades. The row of
 * crossing flags is then turned into the pass segment.
 */
package ant.utils.blockade;

import ant.utils.Pair;
import ant.utils.geo.Converter;
import ant.utils.geo.Segment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class SubPassLineUtils
{

	/**
	 * Number of sample positions per passable edge; it also sizes the samplingcross array.
	 */
	private static final int SAMPLING = 16;

	public static Set<Pair<Edge, Segment>> getSubPassLine(Road r, StandardWorldModel world){
		Set<Pair<Edge, Segment>> ss = new HashSet<Pair<Edge, Segment>>();

		// no block
		if(!r.isBlockadesDefined() || r.getBlockades().size() == 0){
			for(Edge e : r.getEdges()){
				if(e.isPassable())
					ss.add(new Pair<Edge, Segment>(e, Converter.generateSegment(e)));
			}
			return ss;
		}

		//has blocked.
		List<Blockade> blks = genblocks(r.getBlockades(), world);
		for(Edge e : r.getEdges()){
			if(e.isPassable()){
				// sampling on edge
				Segment edgeline = Converter.generateSegment(e);

				// sampling on vertical line: detect if cross any blk
				boolean[] samplingcross = new boolean[SAMPLING];
				for(int i = 0 ; i < SAMPLING ; i++){

					Segment vertical = genvertical(edgeline, i);
					samplingcross[i] = cross(vertical, blks);
				}

				// generate pass line
				Segment pass = genpass(edgeline, samplingcross);

				ss.add(new Pair<Edge, Segment>(e, pass));
			}
		}
		return ss;
	}

	private static Segment genpass(Segment edgeline, boolean[] samplingcross)
	{
		// TODO 获得穿行线
		return null;
	}

	private static boolean cross(Segment vertical, List<Blockade> blks)
	{
		// TODO 判断vertical是否跟blocks相交
		return false;
	}

	private static Segment genvertical(Segment edgeline, int i)
	{
		// TODO 在edgeline上, 取对应i位置的垂线段.
		return null;
	}


	/**
	 * Casts each looked-up entity to Blockade, keeping the input order.
	 */
	private static List<Blockade> genblocks(List<EntityID> input, StandardWorldModel world)
	{
		List<Blockade> output = new ArrayList<Blockade>();
		for(EntityID id : input){
			output.add((Blockade) world.getEntity(id));
		}

		return output;
	}
}
