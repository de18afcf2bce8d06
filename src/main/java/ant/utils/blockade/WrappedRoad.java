/*
 * Wraps a Road with the Blockade entities on it and with enlarged outlines of those blockades. The
 * blockade list is either passed in or resolved from a world model through the road's blockade
 * IDs: at once in the world constructor, or on the first getBlockEntities call. getExpBlockades
 * builds one expanded Polygon per blockade in that list and caches the result.
 */
package ant.utils.blockade;

import ant.utils.geo.Polygon;
import ant.utils.geo.acc.AccUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class WrappedRoad extends Road {

	private static Log log = LogFactory.getLog(WrappedRoad.class);

	/**
	 * Null only when a constructor was given null. getBlockEntities then fills it from world,
	 * which those constructors leave null, so the list ends up empty.
	 */
	private List<Blockade> blockEntities = null;

	private StandardWorldModel world = null;

	private List<Polygon> expBlockades = null;

	public WrappedRoad(EntityID id, List<Blockade> blockEntities) {
		super(id);
		this.blockEntities = blockEntities;
	}

	public WrappedRoad(Road r, List<Blockade> blockEntities) {
		super(r);
		this.blockEntities = blockEntities;
	}

	/**
	 * Each ID in the road's blockade list must map to a Blockade in world, or the cast fails.
	 */
	public WrappedRoad(Road r, StandardWorldModel world) {
		super(r);
		this.world = world;
		this.blockEntities = new ArrayList<Blockade>();
		if (r.isBlockadesDefined()) {
			List<EntityID> bIds = r.getBlockades();
			for (EntityID next : bIds) {
				Blockade blockade = (Blockade) world.getEntity(next);
				blockEntities.add(blockade);
			}
		}
	}

	public List<Blockade> getBlockEntities() {
		if (blockEntities == null) {
			blockEntities = new ArrayList<Blockade>();
			if (this.isBlockadesDefined() && world != null) {
				List<EntityID> bIds = this.getBlockades();
				for (EntityID next : bIds) {
					Blockade blockade = (Blockade) world.getEntity(next);
					blockEntities.add(blockade);
				}
			}
		}
		return blockEntities;
	}

	/**
	 * Each blockade's apexes are expanded by 500 through AccUtils.expandPolygon. The list is built
	 * once and reused on later calls.
	 */
	public List<Polygon> getExpBlockades() {
		if (expBlockades == null) {
			expBlockades = new ArrayList<Polygon>();
			for (Blockade block : this.getBlockEntities()) {
				expBlockades.add(new Polygon(AccUtils.expandPolygon(block
						.getApexes(), 500, true)));
			}
		}
		return expBlockades;
	}

	@Override
	public String toString() {
		return super.toString();

	}

}
