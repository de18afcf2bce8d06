/*
 * Chooses which blockade a police agent should clear next, using what the agent currently sees,
 * its planned move route and the other agents in view. Geometry helpers measure the distance from
 * the agent to a blockade's outline and compare it with the configured clear distance. Filters
 * drop blockades that are out of that range, and small blockades that do not cover their road's
 * center point. The selection methods build candidate sets in a fixed priority order: first
 * blockades that contain an agent, then blockades close to agents, then a set that depends on the
 * clean level. One candidate is then drawn with a generator seeded from the agent's id. The class
 * also finds the nearest refuge by city-graph distance.
 */
package ant.agent.behavior;

import ant.AgentContext;
import ant.ConfigKey;
import ant.component.universal.BuildingWithNoCivilianComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.map.component.AntMapBasisComponent;
import ant.map.component.StaticCityGraphComponent;
import ant.utils.RandomSelector;
import ant.utils.blockade.CleanType;
import ant.utils.blockade.RoadUtils;
import ant.utils.geo.GeoUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.misc.geometry.GeometryTools2D;
import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class PFBehavior extends AntBehavior<PoliceForce> {
	private static final Log log = LogFactory.getLog(PFBehavior.class);

	/**
	 * Distance threshold used by cleverPathBlockadeSelect for "close to an agent";
	 * cleverAroundBlockadeSelect passes its own value of 2000 instead.
	 */
	private static final int CLOST_BLOCK_DISTANCE = 1000;

	/**
	 * Read from config once; a negative value turns off the range limit in isInClearRange, so
	 * every blockade counts as reachable.
	 */
	private int maxClearDistance;
	private Human human;
	private ChangeSetDetailComponent chs;
	private StandardWorldModel world;
	private Random rand;
	private StaticCityGraphComponent city;
	private AntMapBasisComponent amb;
	private BuildingWithNoCivilianComponent bnc;

	public PFBehavior(final AgentContext context) {
		super(context);
		maxClearDistance = ConfigKey.getClearRepairDistance(context.getConfig());
		human = context.getHuman();
		world = context.getWorld();
		// Seeded from the agent's id, so each agent draws its own repeatable sequence of random
		// picks.
		rand = new Random(context.getHuman().getID().getValue() + 1);
		amb = context.getAntComponentKit().getAntMapBasisComponent();
		city = context.getAntComponentKit().getStaticCityGraphComponent();
		chs = context.getAntComponentKit().getChangeSetDetailComponent();		
		bnc = context.getAntComponentKit().getBuildingWithNoCivilianComponent();
	}

	public Random getMyRandom() {
		return rand;
	}

	public int getMaxClearDistance() {
		return maxClearDistance;
	}

	@Override
	public Refuge getNearestRefuge() {
		StandardEntity here = context.getHuman().getPosition((WorldModel) world);
		double min = Double.MAX_VALUE;
		Refuge nearest = null;
		for (Refuge rr: amb.getRefugeSet()) {
			double tmp = city.getDistanceToRefuge((Area)here, rr);
			if (tmp < min) {
				min = tmp;
				nearest = rr;
			}
		}
		return nearest;
	}

	/**
	 * True means the blockade can be ignored: its polygon area is below a fixed threshold and it
	 * does not contain the road's center point. Large blockades, and small ones covering the
	 * center, return false. A road whose blockades are undefined is logged and also gives false.
	 */
	public static boolean isBlockPeddling(Blockade b, Road r) {
		if (!r.isBlockadesDefined()) {
			log.error("Abnormal block state");
			return false;			
		}

		List<Point2D> tmp = GeometryTools2D.vertexArrayToPoints(b.getApexes());
		double a = GeometryTools2D.computeArea(tmp);
		if (a < 392500) {
			if (GeoUtils.inPolygon(b.getApexes(), r.getX(), r.getY())) {
				return false;				
			} else {
				return true;				
			}
		} else {
			return false;
		}
	}

	/**
	 * Finds the distance from the agent to the nearest side of the closed blockade outline,
	 * truncates it to an int, and compares it with maxClearDistance. Example with max 10000: a
	 * distance of 9999.7 becomes 9999, which is in range; 10000.2 becomes 10000, which is out.
	 */
	public boolean isInClearRange(Blockade b) {
		int x = human.getX();
		int y = human.getY();
		List<Line2D> lines = 
				GeometryTools2D.pointsToLines(GeometryTools2D.vertexArrayToPoints(b.getApexes()), true);
		double best = Double.MAX_VALUE;
		Point2D origin = new Point2D(x, y);
		for (Line2D next: lines) {
			Point2D closest = GeometryTools2D.getClosestPointOnSegment(next, origin);
			double d = GeometryTools2D.getDistance(origin, closest);
			if (d < best) {
				best = d;
			}
		}

		int intBest = (int) best;
		if (maxClearDistance >= 0 && intBest >= maxClearDistance) return false;
		return true;
	}

	/**
	 * Minimum distance from the given point to the outline of the blockade, truncated to an integer.
	 */
	public double getMinDistanceToBlockade(int x, int y, Blockade b ) {
		// Passing true closes the polygon, so the side from the last apex back to the first is
		// also measured.
		List<Line2D> lines = 
				GeometryTools2D.pointsToLines(GeometryTools2D.vertexArrayToPoints(b.getApexes()), true);
		double best = Double.MAX_VALUE;
		Point2D origin = new Point2D(x, y);
		for (Line2D next: lines) {
			Point2D closest = GeometryTools2D.getClosestPointOnSegment(next, origin);
			double d = GeometryTools2D.getDistance(origin, closest);
			if (d < best) {
				best = d;
			}
		}

		int intBest = (int) best;
		return intBest;

	}

	/*
	 * (result) false = dirty
	 */
	public static boolean isRoadClean(final StandardWorldModel world, Road r) {
		if (!r.isBlockadesDefined()) {
			return false;
		}

		if (r.getBlockades().isEmpty()) {
			return true;
		}
		
		for (EntityID id: r.getBlockades()) {
			if (isBlockPeddling((Blockade)world.getEntity(id), r)) {
				continue;
			}
			
			return false;
		}
		return true;
	}

	/**
	 * Returns the union of blockades on the agent's current area and on the first seven route
	 * areas, keeping only those that pass canSee and are in clear range. Because the result is a
	 * HashSet, a blockade met twice is stored once. A null or empty route is logged and gives an
	 * empty set.
	 */
	public Set<Blockade> getOnMyPathInsightInRangeBlockadeSubset(List<EntityID> moveRoute) {
		if (moveRoute == null || moveRoute.size() == 0) {
			log.fatal("Illegal Argument, Null Pointer");
			return Collections.emptySet();
		} else {
			Set<Blockade> blocks = new HashSet<Blockade>();
			Area b = (Area)world.getEntity(human.getPosition());
			if (b.isBlockadesDefined()) {
				for (EntityID bid: b.getBlockades()) {
					Blockade bb = (Blockade)world.getEntity(bid);
					if (canSee(bid)) {
						if (isInClearRange(bb)) {
							blocks.add(bb);
						}
					}
				}
			}

			// Both bounds hold: a route of three entries stops after three, and a route of twenty
			// stops after seven.
			for (int i = 0; (i < 7 && moveRoute.size() > i); i++) {
				Area a = (Area)world.getEntity(moveRoute.get(i));
				if (a.isBlockadesDefined()) {
					for (EntityID bid: a.getBlockades()) {
						Blockade bb = (Blockade)world.getEntity(bid);
						if (canSee(bid)) {
							if (isInClearRange(bb)) {
								blocks.add(bb);
							}
						}
					}
				}				
			}	
			return blocks;
		}	
	}

	/**
	 * Blockades in the current sight change set that are also in clear range.
	 */
	public Set<Blockade> getInsightInRangeBlockades() {
		Set<Blockade> ret = new HashSet<Blockade>();
		for (StandardEntity se: chs.getEntitiesInSight(StandardEntityURN.BLOCKADE)) {
			Blockade block = (Blockade)se;
			if (isInClearRange(block)) {
				ret.add(block);
			}
		}
		return ret;
	}

	/**
	 * Same test as getInsightInRangeBlockades, but it stops at the first match and builds no set.
	 */
	public boolean hasInsightInRangeBlockade() {
		for (StandardEntity se: chs.getEntitiesInSight(StandardEntityURN.BLOCKADE)) {
			Blockade block = (Blockade)se;
			if (isInClearRange(block)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when nothing visible is in range; otherwise one blockade drawn with the agent's
	 * own generator.
	 */
	public Blockade getRandomOneOfInsightInRangeBlockade() {
		Set<Blockade> ret = new HashSet<Blockade>();
		for (StandardEntity se: chs.getEntitiesInSight(StandardEntityURN.BLOCKADE)) {
			Blockade block = (Blockade)se;
			if (isInClearRange(block)) {
				ret.add(block);
			}
		}

		if (ret.isEmpty()) return null;

		return RandomSelector.randomSelect(ret, 1, 
				getMyRandom()).iterator().next();
	}

	/**
	 * Removes blockades that isBlockPeddling marks as ignorable. Blockades on non-road areas are
	 * always kept, since the test needs a Road.
	 */
	private void removePadddling(Set<Blockade> input) {
		Iterator<Blockade> iter = input.iterator();
		while (iter.hasNext()) {
			Blockade b = iter.next();
			Area a = (Area)world.getEntity(b.getPosition());
			if (a instanceof Road) {
				Road r = (Road)a;
				if (isBlockPeddling(b, r)) {
					iter.remove();
				}
			}	
		}	
	}

	/**
	 * Keeps only the blockades the agent can reach from where it stands.
	 */
	private void removeCannotCleanReach(Set<Blockade> input) {
		Iterator<Blockade> iter = input.iterator();
		while (iter.hasNext()) {
			if (isInClearRange(iter.next()) == false) { 
				iter.remove();
			}
		}
	}

	/**
	 * Visits every building in sight that is not flagged as having no civilian. For each one it
	 * collects all blockades on neighbouring roads that are also in sight. The clear-range filter
	 * runs once, at the end, over the whole set.
	 */
	private Set<Blockade> getAvailableRoadBlockadeToCivBuilding() {
		Set<Blockade> blks = new HashSet<Blockade>();
		Map<EntityID, StandardEntity> map = chs.getEntitiesInSightMap(StandardEntityURN.ROAD);
		for (StandardEntity se: chs.getEntitiesInSight(StandardEntityURN.BUILDING)) {
			final Building b = (Building)se;
			if (bnc.isBuildingWithNoCivilian(b.getID()))  continue;
			
			EntityID id;
			for (EntityID nei: b.getNeighbours()) {
				Area tmp = (Area)world.getEntity(nei);
				if (tmp instanceof Road) {
					Road r = (Road)tmp;
					if (map.containsKey(r.getID())) {
						if (r.isBlockadesDefined()) {
							for (Iterator<EntityID> itr = r.getBlockades().iterator(); itr.hasNext();) {
								id = itr.next();
								blks.add((Blockade)world.getEntity(id));
							}
						}	
					}	
				}
			}		
		}	

		removeCannotCleanReach(blks);
		return blks;
	}

	/**
	 * For each visible civilian that isInBuildingHumanNeedHelp accepts, takes the first neighbour
	 * of its building that is in sightRoads. Only that one road is used for each civilian, and
	 * only its in-range blockades are added.
	 */
	private Set<Blockade> getAvailableRoadBlockadeToTruthCivBuilding(Set<EntityID> sightRoads) {

		Set<Blockade> blks = new HashSet<Blockade>();
		List<StandardEntity> list = chs.getEntitiesInSight(StandardEntityURN.CIVILIAN);
		for (StandardEntity se: list) {
			if (se instanceof Civilian) {
				final Civilian c = (Civilian)se;
				if (false == isInBuildingHumanNeedHelp(c.getID())) continue;
				Building where = (Building)c.getPosition((WorldModel) world);
				EntityID pickRoadId = null;
				for (EntityID id: where.getNeighbours()) {
					if (sightRoads.contains(id)) {
						pickRoadId = id;
						break;
					}	
				}	
				if (null != pickRoadId) {
					Area tmp = (Area)world.getEntity(pickRoadId);
					if (tmp instanceof Road) {
						Road r = (Road)tmp;
						if (r.isBlockadesDefined()) {
							EntityID id;
							for (Iterator<EntityID> itr = r.getBlockades().iterator(); itr.hasNext();) {
								id = itr.next();
								Blockade tempblk = (Blockade)world.getEntity(id);
								// FIXME: if blockade too much far from for path, ignore
								if (isInClearRange(tempblk)) {
									blks.add(tempblk);
								}
							}

						}
					}		

				}
			}
		}
		return blks;
	}


	/*
	 * (non javadoc)
	 * First blockade on the given moveRoute (partial clean), or null.
	 */
	public Blockade getPathFastestBlockades(List<EntityID> moveRoute) {
		EntityID blkid = RoadUtils.getBlockadeOnPath(context, CleanType.Partial, moveRoute);
		if (blkid == null) return null;
		return (Blockade)world.getEntity(blkid);
	}

	public Set<Blockade> getJamBlockades() {
		return Collections.emptySet();
	}

	/**
	 * Road ids from the current sight, collected into a set for fast membership tests.
	 */
	private static Set<EntityID> getRoadIDsInSight(AgentContext context) {
		ChangeSetDetailComponent csdc = context.getAntComponentKit().getChangeSetDetailComponent();
		Set<EntityID> roadsInSight = new HashSet<EntityID>();
		for (StandardEntity se: csdc.getEntitiesInSight(StandardEntityURN.ROAD)) roadsInSight.add(se.getID());
		return roadsInSight;
	}

	/**
	 * Handles leaving the current area. It draws a segment from the agent to the midpoint of the
	 * edge shared with the first route area, then keeps the in-range blockades on the current area
	 * that RoadUtils.isOnSegment reports on that segment. Example: an edge from (0,0) to
	 * (1000,2000) gives the midpoint (500,1000).
	 */
	private Set<Blockade> getOnPathNormalBlockades(List<EntityID> moveRoute, Set<EntityID> sightRoads) {
		if (moveRoute == null || moveRoute.size() == 0) {
			return Collections.emptySet();
		} else {
			Set<Blockade> retblocks = new HashSet<Blockade>();
			Area mypos = (Area)world.getEntity(human.getPosition());
			Area fstpos = (Area)world.getEntity(moveRoute.get(0));
			// If the route already starts at the agent's area, there is no leaving edge to test,
			// so the result is empty. The result is also empty when the current area's blockades
			// are undefined.
			if (fstpos.getID().equals(mypos.getID()) || (!mypos.isBlockadesDefined())) {
				return retblocks;
			}

			Edge edge = mypos.getEdgeTo(fstpos.getID());
			if (edge != null) {
				int x1 = human.getX(), y1 = human.getY();
				int x2 = (edge.getStartX() + edge.getEndX()) / 2;
				int y2 = (edge.getStartY() + edge.getEndY()) / 2;
				for (EntityID blkid: mypos.getBlockades()) {
					Blockade tempblk = (Blockade)world.getEntity(blkid);
					if (tempblk != null) {
						// FIXME: if blockade too much far from for path, ignore
						if (RoadUtils.isOnSegment(tempblk, x1, y1, x2, y2)) {
							if (isInClearRange(tempblk)) {
								retblocks.add(tempblk);
							}
						}
					}	
				}
				return retblocks;

			} else {
				// Areas with no shared edge are logged and give an empty set.
				log.error("Not Connect: " + mypos + " to " + fstpos + " " + moveRoute);
			}	

			return retblocks;
		}
	}

	/**
	 * Visible, in-range blockades whose polygon contains the position of any agent in sight; these
	 * are the agents that are stuck.
	 */
	public Set<Blockade> getStuckAgentBlockade() {
		Set<Blockade> ret = new HashSet<Blockade>();
		List<Human> list = chs.getAgentsInSight();
		for (StandardEntity se: chs.getEntitiesInSight(StandardEntityURN.BLOCKADE)) {
			Blockade b = (Blockade)se;
			if (isInClearRange(b)) {
				for (Human h: list) {
					int x = h.getX();
					int y = h.getY();
					if (GeoUtils.inPolygon(b.getApexes(), x, y)) {
						ret.add(b);
					}	
				}
			}	
		}
		return ret;
	}

	/**
	 * Like getStuckAgentBlockade, but it tests the distance from each agent to the blockade
	 * outline against the threshold instead of containment.
	 */
	public Set<Blockade> getCloseAgentBlockade(int threshold) {
		Set<Blockade> ret = new HashSet<Blockade>();
		List<Human> list = chs.getAgentsInSight();
		for (StandardEntity se: chs.getEntitiesInSight(StandardEntityURN.BLOCKADE)) {
			Blockade b = (Blockade)se;
			if (isInClearRange(b)) {
				for (Human h: list) {
					int x = h.getX();
					int y = h.getY();
					if (getMinDistanceToBlockade(x, y, b) <= threshold) {
						ret.add(b);
					}
				}
			}	
		}
		return ret;
	}

	/**
	 * Sets how wide the candidate set is. Fastest keeps to the route, Normal adds roads next to
	 * civilians, Almost adds everything in sight but drops ignorable blockades, and All keeps
	 * everything in sight and in range.
	 */
	public enum CleanLevel {
		Fastest,
		Normal,
		Almost,
		All,
	}

	/**
	 * Picks a blockade to clear along the move route.
	 * Blockades trapping agents come first, then (except for Fastest) blockades close to agents,
	 * then a random choice among the candidates of the given clean level.
	 */ 
	public EntityID cleverPathBlockadeSelect(final List<EntityID> moveRoute, CleanLevel level) {
		if (moveRoute == null || moveRoute.size() == 0) {
			log.fatal("Illegal Argument, Null Pointer");
			return null;
		}	
		// Stuck agents take priority at every level, before the route is even examined.
		final Set<Blockade> sab = getStuckAgentBlockade();
		if (!sab.isEmpty()) {
			return RandomSelector.randomSelect(sab, 1, rand).iterator().next().getID();
		}

		final Set<Blockade> blks = new HashSet<Blockade>();
		final Set<EntityID> sightRoads = RoadUtils.getRoadIDsInSight(context);
		// Computed before the switch for all levels, although the Fastest branch never reads it.
		final Set<Blockade> closeAgentBlockades = getCloseAgentBlockade(CLOST_BLOCK_DISTANCE);
		
		switch (level) {
		case Fastest:
		{
			EntityID fbid = RoadUtils.getBlockadeOnPath(context, CleanType.Partial, moveRoute);
			if (fbid != null) blks.add((Blockade)world.getEntity(fbid));
			blks.addAll(getOnPathNormalBlockades(moveRoute, sightRoads));	
			if (blks.isEmpty()) {			
				return null;
			} else {
				return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
			}
		}
		case Normal:
		{
			if (!closeAgentBlockades.isEmpty()) {
				return RandomSelector.randomSelect(closeAgentBlockades, 1, rand).iterator().next().getID();
			}
			
			EntityID nbid = RoadUtils.getBlockadeOnPath(context, CleanType.Partial, moveRoute);
			if (nbid != null) {
				Blockade tempb = (Blockade)world.getEntity(nbid);
				if (!isInClearRange(tempb)) {
					log.error("Not in clear range!!");
				}
				blks.add((Blockade)world.getEntity(nbid));
			}
			blks.addAll(getOnPathNormalBlockades(moveRoute, sightRoads));
			blks.addAll(getAvailableRoadBlockadeToTruthCivBuilding(sightRoads));
			if (blks.isEmpty()) {
				return null;
			} else {
				Blockade retblk = RandomSelector.randomSelect(blks, 1, rand).iterator().next();
				return retblk.getID();
			}	
		}
		case Almost:
		{
			if (!closeAgentBlockades.isEmpty()) {
				return RandomSelector.randomSelect(closeAgentBlockades, 1, rand).iterator().next().getID();
			}
			// The route subset and the in-sight set overlap; the HashSet merges them before
			// ignorable blockades are removed.
			blks.addAll(getOnMyPathInsightInRangeBlockadeSubset(moveRoute));
			blks.addAll(getInsightInRangeBlockades());
			removePadddling(blks);
			if (blks.isEmpty()) {
				return null;
			} else {
				return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
			}
		}

		case All:
		{
			if (!closeAgentBlockades.isEmpty()) {
				return RandomSelector.randomSelect(closeAgentBlockades, 1, rand).iterator().next().getID();
			}
			// Unlike Almost, ignorable blockades are kept here.
			blks.addAll(getInsightInRangeBlockades());
			if (blks.isEmpty()) return null;
			return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
		}
		default:
			return null;
		}
	}
	
	/**
	 * Picks a blockade to clear among those in sight and in clear range, without a route.
	 */
	public EntityID cleverAroundBlockadeSelect(CleanLevel level) {	
		final Set<Blockade> sab = getStuckAgentBlockade();
		if (!sab.isEmpty()) {
			return RandomSelector.randomSelect(sab, 1, rand).iterator().next().getID();
		}
		Set<Blockade> blks = getInsightInRangeBlockades();
		if (blks.isEmpty()) {
			return null;
		}
		
		
		// The early empty check above loses no candidates, because every close-agent blockade is
		// also visible and in range and so already lies in blks.
		final Set<Blockade> closeAgentBlockades = getCloseAgentBlockade(2000);
		if (!closeAgentBlockades.isEmpty()) {
			return RandomSelector.randomSelect(closeAgentBlockades, 1, rand).iterator().next().getID();
		}	
		
		switch(level) {
		case Fastest:
		{
			// Fastest, Normal and Almost all filter the same way here; only All keeps ignorable
			// blockades.
			removePadddling(blks);
			if (blks.isEmpty()) return null;
			return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
		}
		case Normal:
		{
			removePadddling(blks);
			if (blks.isEmpty()) return null;
			return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
		}
		case Almost:
		{
			removePadddling(blks);
			if (blks.isEmpty()) return null;
			return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
		}
		case All:
		{
			if (blks.isEmpty()) return null;
			return RandomSelector.randomSelect(blks, 1, rand).iterator().next().getID();
		}
		default:
			return null;
		}
	}
	
	/**
	 * Runs the full selection for the level and reports whether it found any target.
	 */
	public boolean hasSmartAroundBlockade(CleanLevel level) {
		EntityID id = cleverAroundBlockadeSelect(level);
		if (id != null) {
			return true;		
		} else {
			return false;
		}
	}
	
	
	@Deprecated
	public boolean isNormalClearAllAround(Set<Blockade> rr) {
		for (Blockade b: rr) {
			Road r = (Road)world.getEntity(b.getPosition());
			if (isBlockPeddling(b, r)) {
				// ignored 
				continue;
			}
			// find dirty blockades
			return false;
		}

		return true;
	}

	@Deprecated
	public Blockade getNormalTargetCleanBlockade(Set<Blockade> rr) {
		Set<Blockade> tmp = new HashSet<Blockade>();
		for (Blockade b: rr) {
			Road r = (Road)world.getEntity(b.getPosition());
			if (isBlockPeddling(b, r)) {
				// ignored 
				continue;
			}

			tmp.add(b);
		}

		if (tmp.isEmpty()) {
			return null;
		}

		return RandomSelector.randomSelect(tmp, 1, 
				rand).iterator().next();
	}
}
