/*
 * Turns what the police agent learns each cycle into spots inside objective jigsaws, and keeps a
 * road graph whose weights favour roads already cleared. The component fetches its sibling
 * components in initial, seeds every road as unclear and adds refuge spots once. After that, each
 * update refreshes all jigsaws and drops finished jam spots before adding new spots. Spots come
 * from spawn positions, high-scoring jigsaws, jammed agents, radio reports, civilians in buildings
 * and crowded mid-level jigsaws. Roads reported by the belief-clear listeners or passed through on
 * recent agent trails get their graph edges cheapened once and are marked clean in their avenue
 * jigsaw. getFastestMoveRoute searches that weighted graph.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.pf.spot.AbstractSpot;
import ant.component.pf.spot.AbstractSpotJam;
import ant.component.pf.spot.SpotAgentSpawn;
import ant.component.pf.spot.SpotBuildingExploration;
import ant.component.pf.spot.SpotBuildingObserving;
import ant.component.pf.spot.SpotCivInBuilding;
import ant.component.pf.spot.SpotHighlyJigsawArrive;
import ant.component.pf.spot.SpotJamAgentBuried;
import ant.component.pf.spot.SpotJamStuckInBuilding;
import ant.component.pf.spot.SpotJamStuckInRoad;
import ant.component.pf.spot.SpotLevel;
import ant.component.pf.spot.SpotRefuge;
import ant.component.pf.spot.SpotSuperiorExploration;
import ant.component.universal.BeliefClearComponent;
import ant.component.universal.BeliefClearListener;
import ant.component.universal.BeliefTrailComponent;
import ant.component.universal.BeliefTrailComponent.BeliefTrail;
import ant.component.universal.HumanInfoComponent;
import ant.component.universal.JamComponent;
import ant.component.universal.JamComponent.Jam;
import ant.component.universal.JamComponent.JamState;
import ant.liaison.channel.assign.ChannelAssignResult.BandwidthLevel;
import ant.liaison.message.IMessage;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MTargeBuildingUnreachable;
import ant.map.component.StaticCityGraphComponent;
import ant.map.jigsaw.JigsawType;
import ant.map.objects.LabeledArea;
import ant.map.objects.LabeledGraph;
import ant.map.objects.Route;
import ant.map.objects.StandardGraphEdge;
import ant.map.search.StandardLabeledSPFASearch;
import ant.utils.civilian.CivilianInfo;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveJigsawSystemComponent implements AntComponent {
	private static final Log log = LogFactory.getLog(ObjectiveJigsawSystemComponent.class);
	/**
	 * Maximum number of trailing trail entries examined per agent in updateAvenueClean.
	 */
	private final static int TRACE_LEN = 15;
	/**
	 * Factor applied to every edge of a road the first time it is seen cleared, so a weight of 100
	 * becomes 40 and later searches prefer that road.
	 */
	private final static double TARGET_CLEAR_PENALTY = 0.4;
	/**
	 * Number of Mid-level spots a jigsaw needs before it gets a highly-jigsaw-arrive spot.
	 */
	private final static int MIDUP_SPOT_COUNT = 3;
	/**
	 * A spawn spot is added only when fewer than this many police forces are closer to the spawn
	 * area than this agent.
	 */
	private final static int SPAWN_LIMITS = 4;

	// checktime % updateScore
	private final static int SUPERIOR_CHECKTIME = 25;
	/**
	 * Superior checks start at this timestamp and then repeat every SUPERIOR_CHECKTIME cycles,
	 * giving 50, 75, 100 and so on.
	 */
	private final static int SUPERIOR_STARTTIME = 50;

	private StandardWorldModel world;
	private AgentContext context;

	private BeliefClearComponent bcc;
	private BeliefTrailComponent btc;
	private ObjectiveJigsawMetaComponent ojmc;
	private ObjectiveMiscComponent omc;
	private JamComponent jamc;
	private HumanInfoComponent hic;

	/**
	 * One live jam spot per agent ID; an agent gets no new jam spot until update removes its
	 * current one once it is done.
	 */
	private Map<EntityID, AbstractSpotJam> jamSpotMap;

	private Set<Human> agentset;
	private Set<Human> pfset;
	private StaticCityGraphComponent scg;
	/**
	 * Shared with the search algorithm, so weight changes made by graphvisit affect every later
	 * route search.
	 */
	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph;
	private StandardLabeledSPFASearch algorithm;

	/**
	 * Roads not yet seen cleared or passed through; each road leaves the set at most once, which
	 * keeps the weight penalty from compounding.
	 */
	private HashSet<EntityID> unclearRoadSet;

	@Override
	public String getComponentName() {
		return ObjectiveJigsawSystemComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		btc = (BeliefTrailComponent) context.getAntComponentKit().getAntComponent(BeliefTrailComponent.class);
		bcc = context.getAntComponentKit().getBeliefClearComponent();
		ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);
		omc = (ObjectiveMiscComponent) context.getAntComponentKit().getAntComponent(ObjectiveMiscComponent.class);
		jamc = (JamComponent) context.getAntComponentKit().getAntComponent(JamComponent.class);
		hic = context.getAntComponentKit().getHumanInfoComponent();
		scg = this.context.getAntComponentKit().getStaticCityGraphComponent();

		agentset = context.getAntComponentKit().getAntMapBasisComponent().getAgentSet();
		pfset = context.getAntComponentKit().getAntMapBasisComponent().getPfSet();

		jamSpotMap = new HashMap<EntityID, AbstractSpotJam>();

		// The first listener runs the full road processing. The second listener below only reaches
		// graphvisit, and that does nothing once processRoad has already removed the road from
		// unclearRoadSet.
		if (bcc != null) {
			bcc.addBeleifClearListener(new BeliefClearListener() {
				@Override
				public void beliefClear(Road r) {
					processRoad(r);
				}
			});
		}

		// move stuffs
		graph = scg.createGraph();
		algorithm = new StandardLabeledSPFASearch(graph);

		bcc.addBeleifClearListener(new BeliefClearListener() {

			@Override
			public void beliefClear(Road r) {

				graphvisit(r);

			}

		});

		// Every road starts out unclear and is removed as it is seen cleared.
		unclearRoadSet = new HashSet<EntityID>();
		for (Road r : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			unclearRoadSet.add(r.getID());
		}

		// Refuges are fixed, so their spots are added only once, after the jigsaw meta component
		// is available.
		updateRefugeSpot();
	}

	@Override
	public void update() {
		// Jigsaws are refreshed first so that the isDone checks and the spot-creating steps below
		// see current state.
		for (ObjectiveJigsaw aoj : ojmc.getObjectiveJigsaws()) {
			aoj.triggerUpdate();
		}
		// Pruning finished jam spots here lets updateJamSpot create a fresh spot for the same
		// agent in this cycle.
		Iterator<Map.Entry<EntityID, AbstractSpotJam>> iter = jamSpotMap.entrySet().iterator();
		while (iter.hasNext()) {
			if (iter.next().getValue().isDone()) {
				iter.remove();
			}
		}

		try {

			// Spawn spots are made only once, two cycles after the configured ignore time.
			if (context.getTimestamp() == (ConfigKey.getIgnoreTime(context.getConfig()) + 2)) {
				updateSpawnSpot();
			}
			updateSuperior();
			updateJamSpot();
			updateObservingAndExplorationSpot();
			updateAvenueClean();
			updateMidUp();
		} catch (Exception e) {
			// Any exception skips the remaining update steps for this cycle only.
			log.error(e);
		}
	}

	/**
	 * Adds the arrival spot at most once per jigsaw, as long as isHighlySpoted turns true after it
	 * is added.
	 */
	private void updateMidUp() {
		for (ObjectiveJigsaw oj : ojmc.getObjectiveJigsaws()) {
			if (!oj.isHighlySpoted()) {
				if (oj.getLevelSpotCount(SpotLevel.Mid) >= MIDUP_SPOT_COUNT) {
					oj.addSpot(new SpotHighlyJigsawArrive(context, oj));
				}
			}
		}
	}

	/**
	 * Turns unreachable-building radio reports and newly reported civilians in buildings into
	 * spots. Buildings already visited by an active police force are skipped in both cases. A spot
	 * whose location maps to no jigsaw is only logged and dropped.
	 */
	private void updateObservingAndExplorationSpot() {
		for (IMessage im : context.getAntCommunicationKit().getRadioReceiveBox()) {
			AbstractSpot ajs = null;
			if (im instanceof MTargeBuildingUnreachable) {
				Building b = (Building) world.getEntity(((MTargeBuildingUnreachable) im).getTarget());

				if (!omc.getActivePoliceForceVisitedBuildingSet().contains(b.getID())) {
					ajs = new SpotBuildingObserving(context, b, im.getTimestamp());
				}
			} else if (im instanceof MRescueUnreachable) {
				Building b = (Building) world.getEntity(((MRescueUnreachable) im).getLoaction());

				if (!omc.getActivePoliceForceVisitedBuildingSet().contains(b.getID())) {
					ajs = new SpotBuildingExploration(context, b);
				}
			}

			if (ajs != null) {
				ObjectiveJigsaw aoj = ojmc.getExMappingObjectiveJigsaw(ajs.getWhere());
				if (aoj != null) {
					aoj.addSpot(ajs);
				} else {
					log.error(new StringBuilder().append("Bad objective Jigsaw:").append(aoj).append(" Spot:")
							.append(ajs).toString());
				}
			}
		}

		{
			// Civilians standing on non-building positions produce no spot.
			for (CivilianInfo item : hic.getCivIncNow()) {
				StandardEntity se = (StandardEntity) world.getEntity(item.getPosition());
				if (se instanceof Building) {
					Building b = (Building) se;
					AbstractSpot ajs = null;

					if (!omc.getActivePoliceForceVisitedBuildingSet().contains(b.getID())) {
						ajs = new SpotCivInBuilding(context, b, item.getID());
					}

					if (ajs != null) {
						ObjectiveJigsaw aoj = ojmc.getExMappingObjectiveJigsaw(ajs.getWhere());
						if (aoj != null) {
							aoj.addSpot(ajs);
						} else {
							log.error(new StringBuilder().append("Bad objective Jigsaw:").append(aoj).append(" Spot:")
									.append(ajs).toString());
						}
					}
				}
			}
		}
	}

	/**
	 * For agents that already have a jam spot this only logs inconsistencies. Other agents get a
	 * spot matched to their jam state, and a buried agent gets one only when its building has not
	 * been visited by an active police force.
	 */
	private void updateJamSpot() {
		for (Human h : agentset) {
			if (jamSpotMap.containsKey(h.getID())) {
				AbstractSpotJam asj = jamSpotMap.get(h.getID());
				Jam trjam = jamc.getJam(h.getID());
				if (asj.isDone()) {
					log.error(new StringBuilder().append("Done ASJ:").append(asj).append(" but in jsm").toString());
					continue;
				}
				if (asj.getWhere() == null) {
					log.error(new StringBuilder().append("Null where : ").append(asj).toString());
				}
			} else {
				Jam jam = jamc.getJam(h.getID());
				AbstractSpotJam asj = null;
				if (jam.getState() == JamState.Buried || jam.getState() == JamState.StuckInBuilding
						|| jam.getState() == JamState.StuckInRoad) {
					try {
						if (jam.getState() == JamState.Buried) { // Building
							if (!omc.getActivePoliceForceVisitedBuildingSet().contains(jam.getBuriedBuilding())) {
								asj = new SpotJamAgentBuried(context, h.getID());
							}

						} else if (jam.getState() == JamState.StuckInBuilding) {
							asj = new SpotJamStuckInBuilding(context, h.getID());
						} else if (jam.getState() == JamState.StuckInRoad) { // Road
							asj = new SpotJamStuckInRoad(context, h.getID());
						}
					} catch (Exception e) {
						e.printStackTrace();
						log.error(e);
					}

				}
				if (asj != null) {
					ObjectiveJigsaw aoj = ojmc.getExMappingObjectiveJigsaw(asj.getWhere());
					if (aoj != null) {
						aoj.addSpot(asj);
						// Recorded only when a jigsaw accepts the spot; if none does, the agent is
						// retried on the next update.
						jamSpotMap.put(h.getID(), asj);
					} else {
						log.error(new StringBuilder().append("Bad objective Jigsaw:").append(aoj).append(" Spot:")
								.append(asj).toString());
					}
				}
			}
		}
	}

	private void updateRefugeSpot() {
		for (Refuge ref : context.getAntComponentKit().getAntMapBasisComponent().getRefugeSet()) {
			ObjectiveJigsaw item = ojmc.getExMappingObjectiveJigsaw(ref.getID());
			if (item != null) {
				item.addSpot(new SpotRefuge(context, ref));
			}
		}
	}

	/**
	 * Runs only when bandwidth is better than Poor. Of all jigsaws, it picks the one with the
	 * highest strictly positive update score and gives it a superior exploration spot. On ties the
	 * first jigsaw found wins, and if no score is above zero nothing is added.
	 */
	private void updateSuperior() {
		BandwidthLevel bwl = context.getAntCommunicationKit().getBandwidthLevel();

		if (bwl == BandwidthLevel.None || bwl == BandwidthLevel.Poor || bwl == BandwidthLevel.Unknown)
			return;
		if (context.getTimestamp() >= SUPERIOR_STARTTIME && context.getTimestamp() % SUPERIOR_CHECKTIME == 0) {
			// Pick
			{
				double maxscore = 0;
				ObjectiveJigsaw pick = null;

				for (ObjectiveJigsaw oj : ojmc.getObjectiveJigsaws()) {
					if (oj.getInfoStat().getUpdateScore() > maxscore) {
						maxscore = oj.getInfoStat().getUpdateScore();
						pick = oj;
					}
				}
				if (pick != null) {
					pick.addSpot(new SpotSuperiorExploration(context, pick));
				}

			}
		}
	}

	/**
	 * This is the complement of updateSuperior: it acts only under None, Poor or Unknown
	 * bandwidth. Police forces already on a road are skipped.
	 */
	private void updateSpawnSpot() {
		BandwidthLevel bwl = context.getAntCommunicationKit().getBandwidthLevel();
		if (bwl != BandwidthLevel.None && bwl != BandwidthLevel.Poor && bwl != BandwidthLevel.Unknown)
			return;
		for (Human h : agentset) {

			if (!h.isPositionDefined())
				continue;
			EntityID where = h.getPosition();
			if (h instanceof PoliceForce) {
				if (world.getEntity(where) instanceof Road) {
					continue;
				}
			}

			if (isNaiveNearestN(where, SPAWN_LIMITS)) {
				ObjectiveJigsaw item = ojmc.getExMappingObjectiveJigsaw(where);
				if (item != null) {
					item.addSpot(new SpotAgentSpawn(context, h.getID(), where));
				}
			}
		}

	}

	/**
	 * Counts police forces whose area is strictly closer, by Manhattan distance, to where than
	 * this agent is. With n = 4, three closer forces give true and four give false; ties are not
	 * counted.
	 */
	private boolean isNaiveNearestN(EntityID where, int n) {
		int cnt = 0;
		Area areaw = (Area) world.getEntity(where);
		double mydist = GeoUtils.manhattanDistance(areaw, (Area) context.getHuman().getPosition(world));
		for (Human h : pfset) {
			double otherdist = GeoUtils.manhattanDistance(areaw, (Area) h.getPosition(world));
			if (otherdist < mydist) {
				cnt++;
			}
		}
		if (cnt < n)
			return true;
		return false;
	}

	/**
	 * For each agent it takes the last trail, falling back to the one before if the last is
	 * invalid, and keeps at most its last TRACE_LEN entries. For example, a trail of 20 entries
	 * yields entries 5 through 19, while one of 8 entries is used whole.
	 */
	private void updateAvenueClean() {
		try {
			if (btc == null)
				return;
			for (Human h : agentset) {
				List<BeliefTrail> list = btc.getTrails(h.getID());

				if (list.isEmpty())
					continue;
				BeliefTrail trail = list.get(list.size() - 1);
				if (trail.isInvalid() && list.size() >= 2) {
					trail = list.get(list.size() - 2);
				}
				if (trail.isInvalid())
					continue;
				List<EntityID> traillist = trail.getTrail();
				int to = traillist.size();
				int from = to - TRACE_LEN;
				if (from < 0)
					from = 0;
				List<EntityID> tmp = traillist.subList(from, to);
				processSubTrail(tmp);

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	/**
	 * Slides a three-entry window over the trail and treats the middle entry as a road the agent
	 * drove through, so the first and last entries are never processed. Windows with any repeated
	 * ID are skipped. A building in the middle stops the scan for the rest of this trail.
	 */
	private void processSubTrail(List<EntityID> list) {
		int size = list.size();
		if (list.size() < 2)
			return;

		for (int i = 1; i < size - 1; i++) {
			EntityID loc0 = list.get(i - 1);
			EntityID loc1 = list.get(i);
			EntityID loc2 = list.get(i + 1);
			if (loc0.equals(loc1) || loc1.equals(loc2) || loc0.equals(loc2)) {
				if (loc0.equals(loc1) || loc1.equals(loc2)) {
					log.error("Dereplication Error");
				}
				continue;
			}
			Area a0 = (Area) world.getEntity(loc0);
			Area a1 = (Area) world.getEntity(loc1);
			Area a2 = (Area) world.getEntity(loc2);
			boolean isb0 = a0 instanceof Building;
			boolean isb1 = a1 instanceof Building;
			boolean isb2 = a2 instanceof Building;
			if (isb1)
			{
				return;
			}
			try {
				Road target = (Road) a1;
				processRoad(target);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Called both from the belief-clear listener and for roads on agent trails. If the road
	 * belongs to an avenue jigsaw, it is also recorded as clean there.
	 */
	private void processRoad(Road target) {
		graphvisit(target);
		ObjectiveJigsaw oj = ojmc.getAbstractObjectiveJigsaw(target.getID());
		if (oj != null && oj.getJigsawType() == JigsawType.Avenue) {
			((ObjectiveJigsawAvenue) oj).getInfoStat().setRoadClean(target.getID());
		}
	}

	private void graphvisit(Road se) {
		if (unclearRoadSet.contains(se.getID())) {
			unclearRoadSet.remove(se.getID());
			LabeledArea to = scg.getLabeledAreaMap().get(se.getID());
			for (StandardGraphEdge<LabeledArea> edge : graph.edgesOf(to)) {
				edge.setWeight(edge.getWeight() * TARGET_CLEAR_PENALTY);
			}
		}
	}

	/**
	 * Returns true until the road has been seen cleared or passed through.
	 */
	public boolean isUnclear(EntityID id) {
		return unclearRoadSet.contains(id);
	}

	/**
	 * Returns null when no route exists. For a route of several areas, such as A, B, C, the
	 * starting area is dropped and B, C is returned; a one-area route is returned as is.
	 */
	public List<EntityID> getFastestMoveRoute(EntityID from, EntityID to) {
		LabeledArea labelFrom = scg.getLabeledAreaMap().get(from);
		LabeledArea labelTo = scg.getLabeledAreaMap().get(to);
		Route<LabeledArea> data = algorithm.spSearch(labelFrom, labelTo);
		if (data == null)
			return null;
		List<EntityID> r = new ArrayList<EntityID>();
		if (data.getRoute().size() > 1) {

			for (int i = 1; i < data.getRoute().size(); i++) {
				r.add(data.getRoute().get(i).getID());
			}
			return r;
		}
		for (int i = 0; i < data.getRoute().size(); i++) {
			r.add(data.getRoute().get(i).getID());
		}
		return r;
	}
}
