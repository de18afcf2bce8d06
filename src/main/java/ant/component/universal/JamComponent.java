/*
 * Tracks, for every agent that the map component lists, whether it is buried, stuck in a building,
 * stuck on a road, active or unknown, and re-broadcasts stuck reports by voice. initial must run
 * before update, setImStuck or the getters, because it builds the per-agent records that every
 * other method reads. Each update does four things in order. It applies voice reports and then
 * radio reports that are not older than a record's timestamp. It then applies this agent's own
 * buriedness and marks records Active from current sight and last known locations. Finally it
 * queues voice messages for the most recently updated stuck records of other agents.
 */
package ant.component.universal;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.liaison.RoadCoord;
import ant.liaison.message.IMessage;
import ant.liaison.message.IWho;
import ant.liaison.message.MAgentBuried;
import ant.liaison.message.MStuckInBuilding;
import ant.liaison.message.MStuckInRoad;
import ant.liaison.message.MVoiceAgentBuried;
import ant.liaison.message.MVoiceAgentStuckInBuilding;
import ant.liaison.message.MVoiceAgentStuckInRoad;
import ant.map.component.AntMapBasisComponent;
import ant.utils.CounterSet;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class JamComponent extends AbstractMessageProducerComponent implements
        AntComponent {

	/**
	 * Unknown is the starting state of every record; Active is set once evidence shows the agent
	 * has got free or moved on.
	 */
	public static enum JamState {
		Unknown, Buried, StuckInBuilding, StuckInRoad, Active
	}

	private static final Log log = LogFactory.getLog(JamComponent.class);

	/**
	 * Upper bound on stuck reports queued as voice messages per update.
	 */
	private static final int DELIVER_MESSAGES = 5;
	/**
	 * Distances below are in the same units as entity coordinates; a stuck point closer than this
	 * to this agent counts as within sight.
	 */
	private static final double INSIGHT_RANGE = 5000.0;
	/**
	 * When the stuck agent is in sight, this agent must be closer than this to the stuck point
	 * before the record is cleared.
	 */
	private static final double REACH_DIST = 2000.0;
	/**
	 * A stuck agent last located farther than this from its stuck point is treated as free.
	 */
	private static final double STUCK_IN_ROAD_SKIP_DIST = 40000.0;

	private StandardWorldModel world;
	private AgentContext context;
	/**
	 * One record per agent, filled only in initial; reports about any other ID are logged and
	 * skipped.
	 */
	private Map<EntityID, Jam> jmap;
	private AgentLocationComponent alc;
	private AntMapBasisComponent amb;
	private ChangeSetDetailComponent chs;

	@Override
	public String getComponentName() {
		return JamComponent.class.getName();
	}

	public void initial(AgentContext context, StandardWorldModel world) {
		this.world = world;
		this.context = context;
		jmap = new HashMap<EntityID, Jam>();
		alc = context.getAntComponentKit().getAgentLocationComponent();
		amb = context.getAntComponentKit().getAntMapBasisComponent();
		chs = context.getAntComponentKit().getChangeSetDetailComponent();
		// Agents sharing a starting area get that area's neighbours as believed spawns. For
		// example, if two agents start in one area, its count is 2 > 1, so while Unknown both may
		// appear next door without being marked Active.
		CounterSet<EntityID> loccount = new CounterSet<EntityID>();
		for (Human h : amb.getAgentSet()) {
			loccount.inc(h.getPosition());
			jmap.put(h.getID(), new Jam(h));
		}
		for (Human h : amb.getAgentSet()) {
			if (loccount.count(h.getPosition()) > 1) {
				Area t = (Area) world.getEntity(h.getPosition());
				jmap.get(h.getID()).beliefSpawns.addAll(t.getNeighbours());
			}
		}

	}

	public void update() {

		// A negative timestamp aborts the whole update, so radio handling, self checks and
		// delivery are skipped as well.
		for (IMessage im : context.getAntCommunicationKit()
				.getVoiceReceiveBox()) {
			int time = im.getTimestamp();
			if (time < 0) {
				log.error("Bad Timestamp");
				return;
			}
			if (im instanceof IWho) {

				EntityID who = ((IWho) im).getWho();
				if (who == null || !jmap.containsKey(who)) {
					log.error("Not found : " + who);
					continue;
				}
				Jam jam = jmap.get(who);
				// Equal timestamps overwrite the record. The timestamp is advanced before the type
				// checks, so any IWho message advances it, even one later rejected for a null road
				// coord.
				if (time < jam.lastUpdatedTimestamp)
					continue;
				jam.lastUpdatedTimestamp = time;
				if (im instanceof MVoiceAgentBuried) {
					MVoiceAgentBuried mvab = (MVoiceAgentBuried) im;
					jam.clear(JamState.Buried);
					jam.buriedBuilding = mvab.getBuilding();
					// Being buried replaces the believed spawns with the building, so an
					// Unknown-style location check would use it.
					jam.beliefSpawns.clear();
					jam.beliefSpawns.add(jam.buriedBuilding);
				} else if (im instanceof MVoiceAgentStuckInRoad) {
					MVoiceAgentStuckInRoad mvasr = (MVoiceAgentStuckInRoad) im;
					if (mvasr.getRoadCoord() == null) {
						log.error("Null rood coord:" + mvasr);
						continue;
					}
					jam.clear(JamState.StuckInRoad);
					jam.stuckRoodCoord = mvasr.getRoadCoord();
				} else if (im instanceof MVoiceAgentStuckInBuilding) {
					MVoiceAgentStuckInBuilding mvasb = (MVoiceAgentStuckInBuilding) im;
					jam.clear(JamState.StuckInBuilding);
					jam.stuckBuilding = mvasb.getBuilding();
				}
			}
		}

		for (IMessage im : context.getAntCommunicationKit()
				.getRadioReceiveBox()) {
			int time = im.getTimestamp();
			if (time < 0) {
				log.error("Bad Timestamp");
				return;
			}
			// Radio reports are keyed by sender rather than by IWho, and unlike voice, only
			// recognised message types advance the timestamp.
			EntityID who = im.getSender();
			if (who == null || !jmap.containsKey(who)) {
				log.error("Not found : " + who);
			} else {
				Jam jam = jmap.get(who);
				if (time < jam.lastUpdatedTimestamp)
					continue;

				if (im instanceof MAgentBuried) {
					jam.lastUpdatedTimestamp = time;
					MAgentBuried mab = (MAgentBuried) im;
					jam.clear(JamState.Buried);
					jam.buriedBuilding = mab.getBuriedBuilding();
					jam.beliefSpawns.clear();
					jam.beliefSpawns.add(jam.buriedBuilding);

				} else if (im instanceof MStuckInRoad) {
					jam.lastUpdatedTimestamp = time;
					MStuckInRoad msr = (MStuckInRoad) im;
					if (msr.getRoadCoord() == null) {
						log.error("Null Road Coord: " + msr);
						continue;
					}
					jam.clear(JamState.StuckInRoad);
					jam.stuckRoodCoord = msr.getRoadCoord();
				} else if (im instanceof MStuckInBuilding) {
					jam.lastUpdatedTimestamp = time;
					MStuckInBuilding msb = (MStuckInBuilding) im;
					jam.clear(JamState.StuckInBuilding);
					jam.stuckBuilding = msb.getBuilding();
				}
			}
		}

		// This agent's own buriedness forces Buried at its current position; unlike a buried
		// report, believed spawns are left unchanged.
		if (context.getHuman().isBuriednessDefined()
				&& context.getHuman().getBuriedness() > 0) {
			Jam jam = jmap.get(context.getHuman().getID());
			jam.clear(JamState.Buried);
			jam.buriedBuilding = context.getHuman().getPosition();
			jam.lastUpdatedTimestamp = context.getTimestamp();
		}
		{
			EntityID imhere = context.getHuman().getPosition();
			// Living agents in sight; agents with HP 0 are left out, so a dead agent in view
			// counts as not seen.
			Set<EntityID> ais = new HashSet<EntityID>();
			for (Human h : chs.getAgentsInSight()) {
				if (h.isHPDefined() && h.getHP() == 0) {
					continue;
				}
				ais.add(h.getID());
			}
			// This agent's coordinates, falling back to the centre of its area; they stay 0 if
			// neither is defined.
			int ax = 0;
			int ay = 0;
			{
				Human human = context.getHuman();
				if (human.isXDefined() && human.isYDefined()) {
					ax = human.getX();
					ay = human.getY();
				} else if (human.isPositionDefined()) {
					Area position = (Area) human.getPosition((WorldModel) context
							.getWorld());
					ax = position.getX();
					ay = position.getY();
				}
				int insightRange = ConfigKey.getPerceptionMaxDistance(context
						.getConfig());
				if (insightRange == 0) {
					insightRange = 500;
				} else
					insightRange = (int) (insightRange / 1.5);
			}
			for (Map.Entry<EntityID, Jam> entry : jmap.entrySet()) {
				EntityID stuckwho = entry.getKey();
				Jam jam = entry.getValue();
				EntityID stuckAgentNowWhere = alc
						.getAgentLastLocation(stuckwho);
				boolean active = false;
				// Buried becomes Active when the agent was last located outside the burial
				// building, or when this agent stands in that building and does not see it alive.
				if (jam.state == JamState.Buried) {
					if (!jam.buriedBuilding.equals(stuckAgentNowWhere)) {
						// jam is clear
						active = true;
					} else if (jam.buriedBuilding.equals(imhere)
							&& !ais.contains(stuckwho)) {
						// this URN can't see you
						active = true;
					}
				} else if (jam.state == JamState.StuckInBuilding) {
					if (jam.getStuckBuilding().equals(imhere))
						active = true;
					else {

						AgentLocationComponent.AgentLocationInfo ali = alc
								.getAgentLastLocationInfo(stuckwho);
						// Location info older than the stuck report is ignored. Newer info clears
						// the record once the agent is outside every building connected to the
						// stuck building.
						if (ali.getTimestamp() >= jam.getLastUpdatedTimestamp()) {
							// new info
							StandardEntity se = world.getEntity(jam
									.getStuckBuilding());
							if (se instanceof Building) {
								Building seb = (Building) se;
								HashSet<EntityID> nb = getBuildings(seb);
								// the agent has left the connected buildings
								if (!nb.contains(ali.getLocation()))
									active = true;
							}
						}
					}
				} else if (jam.state == JamState.StuckInRoad) {
					// The agent was last located off its stuck road. Example: with a stuck point
					// at (0,0) and a last location at (50000,0), the distance 50000 exceeds 40000,
					// so the record becomes Active. Otherwise, if this agent is within 5000 of the
					// point, the record becomes Active when the stuck agent is not seen. If it is
					// seen, this agent must also be within 2000; at 3000 the record stays stuck.
					if (!jam.stuckRoodCoord.getRoad().getID()
							.equals(stuckAgentNowWhere)) {
						{
							AgentLocationComponent.AgentLocationInfo ali = alc
									.getAgentLastLocationInfo(stuckwho);
							if (ali.getTimestamp() < jam
									.getLastUpdatedTimestamp()) {
								log.error("Road: ali.getTimestamp() < jam.getLastUpdatedTimestamp()");
							}
							int stuckagentnowx = 0;
							int stuckagentnowy = 0;
							if (ali.isCoordinateDefined()) {
								stuckagentnowx = ali.getX();
								stuckagentnowy = ali.getY();
							} else {
								Area nowa = (Area) world.getEntity(ali
										.getLocation());
								stuckagentnowx = nowa.getX();
								stuckagentnowy = nowa.getY();
							}
							int srx = jam.getStuckRoodCoord().getX();
							int sry = jam.getStuckRoodCoord().getY();
							if (GeoUtils.dist(stuckagentnowx, stuckagentnowy,
									srx, sry) > STUCK_IN_ROAD_SKIP_DIST) {
								// moved far away from where it got stuck
								active = true;
							} else if (GeoUtils.dist(ax, ay, srx, sry) < INSIGHT_RANGE) {
								// the stuck point is within sight
								if (!ais.contains(stuckwho)) {
									active = true;
								} else // seen, but only counts when close enough
									if (GeoUtils.dist(ax, ay, srx, sry) < REACH_DIST) {
										active = true;
									}
							}
						}
					} else if (jam.stuckRoodCoord.getRoad().getID()
							.equals(imhere)
							&& context.getAgentType() == StandardEntityURN.POLICE_FORCE) {
						int srx = jam.getStuckRoodCoord().getX();
						int sry = jam.getStuckRoodCoord().getY();
						if (GeoUtils.dist(ax, ay, srx, sry) < INSIGHT_RANGE) {
							// the stuck point is within sight
							if (!ais.contains(stuckwho)) {
								active = true;
							} else // seen, but only counts when close enough
								if (GeoUtils.dist(ax, ay, srx, sry) < REACH_DIST) {
									active = true;
								}
						}
					}
				} else if (jam.state == JamState.Unknown
						&& !jam.getBeliefSpawns().contains(stuckAgentNowWhere)) {
					active = true;
				}
				if (active) {
					// clear nulls the location fields, and the timestamp becomes the current time.
					jam.clear(JamState.Active);
					jam.lastUpdatedTimestamp = context.getTimestamp();
				}
			}
		}
		deliverMessage();
	}

	private void deliverMessage() {
		// Only stuck records of other agents are re-broadcast; buried, active and unknown records
		// and this agent's own record are skipped.
		List<Jam> jamlist = new ArrayList<Jam>();
		for (Map.Entry<EntityID, Jam> entry : jmap.entrySet()) {
			JamState state = entry.getValue().getState();
			if (state != JamState.StuckInBuilding
					&& state != JamState.StuckInRoad)
				continue;
			if (entry.getKey().equals(context.getAgentID()))
				continue;

			jamlist.add(entry.getValue());
		}
		// Newest first. For example, timestamps 7 and 3 make compare return -4, so the record at 7
		// sorts ahead.
		Collections.sort(jamlist, new Comparator<Jam>() {
			public int compare(Jam o1, Jam o2) {
				return -(o1.lastUpdatedTimestamp - o2.lastUpdatedTimestamp);
			}

		});
		for (int i = 0; i < DELIVER_MESSAGES && jamlist.size() > i; i++) {
			Jam jam = jamlist.get(i);
			IMessage msg = null;
			if (jam.getState() == JamState.StuckInBuilding) {
				msg = new MVoiceAgentStuckInBuilding(jam.who, jam
						.getStuckBuilding());
				// The message keeps the record's timestamp, not the current time, so receivers
				// compare against when the stuck state was reported.
				msg.setTimestamp(jam.getLastUpdatedTimestamp());
			} else if (jam.getState() == JamState.StuckInRoad) {
				msg = new MVoiceAgentStuckInRoad(jam.who, jam.stuckRoodCoord);
				msg.setTimestamp(jam.getLastUpdatedTimestamp());
			}
			if (msg != null)
				addVoiceMessage(msg);
		}
	}

	/**
	 * Records this agent's own stuck state from its current area. A police agent returns without
	 * any change. The timestamp is set even when the area is neither a building nor a road, and
	 * the state is then left as it was.
	 */
	public void setImStuck(boolean isStuck) {
		if (context.getHuman() instanceof PoliceForce) {
			log.error("Police Force is stuck? are you sure");
			return;
		}
		Jam jam = jmap.get(context.getHuman().getID());
		jam.lastUpdatedTimestamp = context.getTimestamp();

		if (isStuck) {
			Area a = (Area) context.getHuman().getPosition(
					(WorldModel) world);

			if (a instanceof Building) {
				jam.state = JamState.StuckInBuilding;
				jam.stuckBuilding = a.getID();
			} else if (a instanceof Road) {
				jam.state = JamState.StuckInRoad;
				jam.stuckRoodCoord = new RoadCoord((Road) a, context
						.getHuman().getX(), context.getHuman().getY());
			} else {
				log.error("Bad position! " + context.getHuman().getPosition());
			}
		} else {
			jam.clear(JamState.Active);
		}
	}

	/**
	 * Returns null for IDs not listed at initial.
	 */
	public Jam getJam(EntityID human) {
		return jmap.get(human);
	}

	/**
	 * Lists agents of the given type whose records are currently Active.
	 */
	public List<EntityID> getActiveAgentsOfType(StandardEntityURN urn) {
		ArrayList<EntityID> rv = new ArrayList<EntityID>();
		for (Jam jam : jmap.values()) {
			if (urn == jam.getUrn() && jam.getState() == JamState.Active)
				rv.add(jam.getWho());
		}
		return rv;
	}

	/**
	 * Walks building-to-building neighbour links from the given building and returns the IDs of
	 * every building reached, including the start. Roads end the walk, and nearBuildings doubles
	 * as the visited set so each building is expanded once.
	 */
	private HashSet<EntityID> getBuildings(Building building) {
		HashSet<Building> nearBuildings = new HashSet<Building>();
		HashSet<Building> traversalBuildings = new HashSet<Building>();
		HashSet<EntityID> ret = new HashSet<EntityID>();

		nearBuildings.add(building);
		traversalBuildings.add(building);
		while (!traversalBuildings.isEmpty()) {
			Iterator<Building> it = traversalBuildings.iterator();
			Building b = it.next();
			it.remove();

			for (EntityID id : b.getNeighbours()) {
				StandardEntity entity = (StandardEntity) world.getEntity(id);
				if (entity instanceof Building) {
					Building nearBuilding = (Building) entity;
					if (nearBuildings.contains(nearBuilding)) {
						continue;
					}

					nearBuildings.add(nearBuilding);
					traversalBuildings.add(nearBuilding);
				}
			}
		}
		for (Building b : nearBuildings) {
			ret.add(b.getID());
		}
		return ret;
	}

	/**
	 * Per-agent record that JamComponent writes directly through package-private fields. After
	 * clear, at most the location field matching the state is set.
	 */
	static public class Jam {
		private StandardEntityURN urn;
		EntityID who;
		JamState state;
		EntityID buriedBuilding;
		EntityID stuckBuilding;
		RoadCoord stuckRoodCoord;
		EntityID spawn;
		Set<EntityID> beliefSpawns;
		/**
		 * Starts at -1 so any report with a timestamp of 0 or more is accepted.
		 */
		int lastUpdatedTimestamp;

		Jam(Human h) {
			this.urn = h.getStandardURN();
			this.who = h.getID();
			this.beliefSpawns = new HashSet<EntityID>();
			this.spawn = h.getPosition();
			beliefSpawns.add(spawn);
			this.state = JamState.Unknown;
			this.lastUpdatedTimestamp = -1;
		}

		/**
		 * Leaves spawn, believed spawns and the timestamp untouched; callers set the timestamp
		 * themselves.
		 */
		void clear(JamState updatedState) {
			buriedBuilding = null;
			stuckBuilding = null;
			stuckRoodCoord = null;
			state = updatedState;
		}

		public JamState getState() {
			return state;
		}

		public EntityID getBuriedBuilding() {
			return buriedBuilding;
		}

		public EntityID getStuckBuilding() {
			return stuckBuilding;
		}

		public RoadCoord getStuckRoodCoord() {
			return stuckRoodCoord;
		}

		public EntityID getSpawn() {
			return spawn;
		}

		public Set<EntityID> getBeliefSpawns() {
			return beliefSpawns;
		}

		public int getLastUpdatedTimestamp() {
			return lastUpdatedTimestamp;
		}

		public StandardEntityURN getUrn() {
			return urn;
		}

		public EntityID getWho() {
			return who;
		}

		public String toString() {
			switch (state) {
			case Active:
				return "Jam [Active]";
			case Buried:
				return "Jam [Buried " + buriedBuilding + "]";
			case StuckInBuilding:
				return "Jam [StuckInBuilding " + stuckBuilding + "]";
			case StuckInRoad:
				// Relies on stuckRoodCoord being set whenever the state is StuckInRoad.
				return "Jam [StuckInRoad " + stuckRoodCoord.getRoad().getID()
						+ "]";
			case Unknown:
				return "Jam [Unknown]";

			}
			log.error("Bad case");
			return "Jam [Unknown]";
		}
	}

}
