/*
 * Keeps, for every agent in the map's agent set, a history of where that agent was, ordered by
 * timestamp and merged from radio and voice location messages and from agents in sight. Each
 * update clears the per-cycle records, merges messages, then merges sightings. When there is no
 * radio, it then queues up to five last-known location messages by voice. AgentLocationInfo is the
 * history entry, and LocationMsgComparator ranks the voice candidates. initial must run before
 * update or any query.
 */
package ant.component.universal;

import ant.AbstractAntCommunicationKit;
import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.liaison.message.IAgentLocationMessage;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentRoadCorLocation;
import ant.liaison.message.MStuckInRoad;
import ant.liaison.message.MVoiceAgentStuckInRoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 位置记录策略： 1.如果收到了新的位置消息，进行更新。 2.记录变化请求，如果能看到该Agent，记录消息中的信息
 */
public class AgentLocationComponent extends AbstractMessageProducerComponent {
	/**
	 * Cap on location messages queued by voice in one cycle; a longer candidate list is sorted by
	 * LocationMsgComparator and cut to this many.
	 */
	private final static int VOICE_LOCATION_MSG_MAX_SIZE = 5;
	/**
	 * Scores a message higher the older it is and the farther its road coordinate lies from this
	 * agent's current area, so an ascending sort puts fresh, nearby messages first.
	 */
	private static class LocationMsgComparator implements Comparator<MAgentRoadCorLocation> {
		//TIME_COEFFICIENT为每个时间戳差异应该乘的系数，以作为时间与距离进行比较，使两者保持一个分力均衡的过渡
		private final static int TIME_COEFFICIENT = 20;
		private final static double DIS_COEFFICIENT = 50000.0;

		private AgentContext context;
		private int lastUseTime;
		private Area here;
		private StandardWorldModel world;

		public LocationMsgComparator(AgentContext context) {
			this.context = context;
			this.world = context.getWorld();
			this.lastUseTime = -1;
		}

		@Override
		public int compare(MAgentRoadCorLocation o1, MAgentRoadCorLocation o2) {
			return getValue(o1) - getValue(o2);
		}

		/**
		 * Example: a message three cycles old whose coordinate lies 100000 from the current area's
		 * centre scores 3*20 + 100000/50000 = 62. The distance part is a double added into an int,
		 * so its fraction is dropped.
		 */
		private int getValue(MAgentRoadCorLocation msg) {
			int rv = 0;
			int dt = context.getTimestamp() - msg.getTimestamp();
			rv += dt * TIME_COEFFICIENT;
			double dis = getDistance(msg.getRoadCoord().getX(), msg.getRoadCoord().getY());
			rv += dis / DIS_COEFFICIENT;
			return rv;
		}

		private double getDistance(int x, int y) {
			return Math.hypot(x - getAgentCurrentPosition().getX(), y - getAgentCurrentPosition().getY());
		}

		/**
		 * The cast assumes the agent's position entity is an Area.
		 */
		private Area getAgentCurrentPosition() {
			if (lastUseTime != context.getTimestamp()) {
				here = (Area) context.getHuman().getPosition(world);
			}
			return here;
		}
	}

	private static Log log = LogFactory.getLog(AgentLocationComponent.class);

	private AgentContext context;

	private AbstractAntCommunicationKit ack;

	private ChangeSetDetailComponent csd;

	private Set<Human> agents;

	/**
	 * Per-agent history in ascending timestamp order, one entry per timestamp. It is seeded in
	 * initial, and entries are only added or swapped, so a seeded agent's list is never empty.
	 */
	private HashMap<EntityID, LinkedList<AgentLocationInfo>> agentLocations;

	/**
	 * Infos inserted during the current update; infos that replaced an equal-timestamp entry are
	 * not recorded here.
	 */
	private Set<AgentLocationInfo> updatedAgentLocationInfoSet;
	/**
	 * Per-agent, timestamp-ordered lists of only the infos inserted during the current update;
	 * update clears them but keeps the keys.
	 */
	private HashMap<EntityID, LinkedList<AgentLocationInfo>> updatedAgentLocations;

	private LocationMsgComparator cmp;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		ack = context.getAntCommunicationKit();
		csd = context.getAntComponentKit().getChangeSetDetailComponent();
		agents = context.getAntComponentKit().getAntMapBasisComponent().getAgentSet();
		cmp = new LocationMsgComparator(context);
		agentLocations = new HashMap<EntityID, LinkedList<AgentLocationInfo>>();
		updatedAgentLocations = new HashMap<EntityID, LinkedList<AgentLocationInfo>>();
		for (Human agent : agents) {
			LinkedList<AgentLocationInfo> list = new LinkedList<AgentLocationInfo>();
			// Seed built from the agent's state in the world model at timestamp 0, which lets the
			// last and initial location getters read the list without an emptiness check.
			list.add(new AgentLocationInfo(agent, 0));
			agentLocations.put(agent.getID(), list);

			LinkedList<AgentLocationInfo> updateList = new LinkedList<AgentLocationInfo>();
			updatedAgentLocations.put(agent.getID(), updateList);
		}
		updatedAgentLocationInfoSet = new HashSet<AgentLocationComponent.AgentLocationInfo>();
		updatedAgentCurrentLocationInfoSet = new HashSet<AgentLocationComponent.AgentLocationInfo>();
	}

	@Override
	public void update() {
		this.updatedAgentLocationInfoSet.clear();
		this.updatedAgentCurrentLocationInfoSet.clear();
		for (List<AgentLocationInfo> list : this.updatedAgentLocations.values()) {
			list.clear();
		}
		// Merging messages before sightings lets a same-timestamp sighting replace a message info.
		// In the opposite order the sighting would be kept anyway.
		updateFromMessage();
		updateFromChangeSet();

		sendLocationMessages();
	}

	/**
	 * Candidates are each agent's newest info that came from an MAgentRoadCorLocation whose
	 * fire-seen-around flag is false.
	 */
	private void sendLocationMessages() {
		if(context.getAntCommunicationKit().isNoRadio()) {
			List<MAgentRoadCorLocation> list = new ArrayList<MAgentRoadCorLocation>();
			for(Human h : agents) {
				AgentLocationInfo info = getAgentLastLocationInfo(h.getID());
				if(info != null && info.isCoordinateDefined() && info.isFireSeenAroundMsgDefined) {
					MAgentRoadCorLocation msg = info.getMsg();
					if(!msg.isFireSeenAround())
						list.add(msg);
				}
			}
			// With five or more candidates, the five lowest scores are kept; with fewer, all are
			// sent unsorted.
			if(list.size() >= VOICE_LOCATION_MSG_MAX_SIZE) {
				Collections.sort(list, cmp);
				list = list.subList(0, VOICE_LOCATION_MSG_MAX_SIZE);
			}
			for(MAgentRoadCorLocation msg : list) {
				addVoiceMessage(msg);
			}
		}
	}

	private void updateFromMessage() {
		for (IMessage msg : ack.getRadioReceiveBox()) {
			if (msg instanceof IAgentLocationMessage) {
				AgentLocationInfo newInfo = new AgentLocationInfo((IAgentLocationMessage)msg);
				updateInfo(msg.getSender(), newInfo);
			}
		}
		for (IMessage msg : ack.getVoiceReceiveBox()) {
			if (msg instanceof IAgentLocationMessage) {
				AgentLocationInfo newInfo = new AgentLocationInfo((IAgentLocationMessage)msg);
				updateInfo(msg.getSender(), newInfo);
			}
		}

	}

	private void updateFromChangeSet() {
		for (Human h : csd.getAgentsInSight()) {
			AgentLocationInfo newInfo = new AgentLocationInfo(h, context.getTimestamp());
			updateInfo(h.getID(), newInfo);
		}
	}

	/**
	 * Walks back from the newest entry to the first one older than newInfo. Example: timestamps
	 * 0,5,8 and a new info at 6: 8 gives dt -2 and the walk goes on; 5 gives dt 1, so next() steps
	 * over 5 and add places 6 between 5 and 8. An equal timestamp either replaces the entry or
	 * drops newInfo. Reaching the head with no older entry puts newInfo first.
	 */
	private void updateInfo(EntityID agentID, AgentLocationInfo newInfo) {
		LinkedList<AgentLocationInfo> infos = agentLocations.get(agentID);
		LinkedList<AgentLocationInfo> updatedInfos = updatedAgentLocations.get(agentID);
		if(infos == null) {
			log.info("agentID:"+agentID);
		}
		//find a position which insert
		if (infos.size() == 0) {
			infos.add(newInfo);
			this.updatedAgentLocationInfoSet.add(newInfo);
			addNewInfoToUpdatedLocationInfos(updatedInfos, newInfo);
		} else {
			ListIterator<AgentLocationInfo> it = infos.listIterator(infos.size());
			while (it.hasPrevious()) {
				AgentLocationInfo info = it.previous();
				int dt = newInfo.getTimestamp() - info.getTimestamp();
				if (dt > 0) {
					it.next();
					it.add(newInfo);
					updatedAgentLocationInfoSet.add(newInfo);
					// Only inserts after an older entry reach this set, not front inserts or
					// inserts into an empty list.
					updatedAgentCurrentLocationInfoSet.add(newInfo);
					addNewInfoToUpdatedLocationInfos(updatedInfos, newInfo);
					break;
				} else if (dt == 0) {
					// remove then add swaps the entry in place; the replacing info goes into no
					// per-cycle record.
					if (info.shouldReplace(newInfo)) {
						it.remove();
						it.add(newInfo);
						it.previous();
						break;
					}
					break;
				}
				if (!it.hasPrevious()) {
					it.add(newInfo);
					updatedAgentLocationInfoSet.add(newInfo);
					addNewInfoToUpdatedLocationInfos(updatedInfos, newInfo);
					break;
				}
			}
		}
	}

	/**
	 * Same backward ordered insertion as updateInfo, on the per-cycle list. An equal timestamp is
	 * only logged, and the info is not added.
	 */
	private void addNewInfoToUpdatedLocationInfos(LinkedList<AgentLocationInfo> updatedInfos, AgentLocationInfo newInfo) {
		if (updatedInfos.size() == 0) {
			updatedInfos.add(newInfo);
		} else {
			ListIterator<AgentLocationInfo> it = updatedInfos.listIterator(updatedInfos.size());
			while (it.hasPrevious()) {
				AgentLocationInfo info = it.previous();
				int dt = newInfo.getTimestamp() - info.getTimestamp();
				if (dt > 0) {
					it.next();
					it.add(newInfo);
					break;
				} else if (dt == 0) {
					log.error("dt == 0!");
					break;
				}
				if (!it.hasPrevious()) {
					it.add(newInfo);
					break;
				}
			}
		}
	}

	public List<AgentLocationInfo> getAgentLocationInfos(EntityID agentID) {
		return agentLocations.get(agentID);
	}
	
	public List<AgentLocationInfo> getUpdatedAgentLocationInfos(EntityID agentID) {
		return updatedAgentLocations.get(agentID);
	}

	public AgentLocationInfo getAgentLastLocationInfo(EntityID agentID) {
		LinkedList<AgentLocationInfo> infos = agentLocations.get(agentID);
		return infos.getLast();
	}

	public EntityID getAgentLastLocation(EntityID agentID) {
		return getAgentLastLocationInfo(agentID).getLocation();
	}

	/**
	 * Head of the history, the smallest timestamp. It is the timestamp-0 seed unless an older info
	 * was inserted before it, since a sighting-sourced seed is never replaced.
	 */
	public EntityID getAgentInitialLocation(EntityID agentID) {
		LinkedList<AgentLocationInfo> infos = agentLocations.get(agentID);
		return infos.get(0).getLocation();
	}

	public Map<EntityID, EntityID> getAgentsLastLocation() {
		Map<EntityID, EntityID> ret = new HashMap<EntityID, EntityID>();
		for (Human agent : agents) {
			ret.put(agent.getID(), getAgentLastLocationInfo(agent.getID()).getLocation());
		}
		return ret;
	}

	public Set<AgentLocationInfo> getUpdatedAgentLocationInfoSet() {
		return updatedAgentLocationInfoSet;
	}
	
	/**
	 * Infos from the current update that were inserted after an older entry of the same agent.
	 */
	private HashSet<AgentLocationInfo> updatedAgentCurrentLocationInfoSet;
	public Set<AgentLocationInfo> getUpdatedAgentCurrentLocationInfoSet() {
		return updatedAgentCurrentLocationInfoSet;
	}

	/**
	 * Scans newest to oldest for exactly this timestamp, with no fallback to an earlier entry.
	 * Returns null for an unknown agent or an unmatched timestamp.
	 */
	public AgentLocationInfo getAgentLocationInfo(EntityID agentID, int timestamp) {
		LinkedList<AgentLocationInfo> infos = agentLocations.get(agentID);
		if (infos != null) {
			for (int i = infos.size() - 1; i >= 0; i--) {
				AgentLocationInfo info = infos.get(i);
				if (info.getTimestamp() == timestamp) {
					return info;
				}
			}
			return null;
		}
		return null;
	}

	public EntityID getAgentLocation(EntityID agentID, int timestamp) {
		AgentLocationInfo info = getAgentLocationInfo(agentID, timestamp);
		if (info != null) {
			return info.getLocation();
		}
		return null;
	}
	
	/**
	 * Uses an info's own coordinates when present, else the centre of its recorded area. For
	 * example, (0,0) and (3,4) give 7.
	 */
	public double manhattanDistance(AgentLocationInfo o1, AgentLocationInfo o2) {
		int x1;
		int y1;
		//fetch infos coordinate
		if (o1.isCoordinateDefined()) {
			x1 = o1.getX();
			y1 = o1.getY();
		} else {
			Area location = (Area)context.getWorld().getEntity(o1.getLocation());
			x1 = location.getX();
			y1 = location.getY();
		}
		int x2;
		int y2;
		if (o2.isCoordinateDefined()) {
			x2 = o2.getX();
			y2 = o2.getY();
		} else {
			Area location = (Area)context.getWorld().getEntity(o2.getLocation());
			x2 = location.getX();
			y2 = location.getY();
		}
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}

	/**
	 * One location report: its timestamp, its area, whether it came from a message or from sight,
	 * and optionally exact coordinates and the road-coordinate message.
	 */
	public static class AgentLocationInfo {
		private final static int INVALID_VALUE = -1;
		private int timestamp;
		private EntityID location;
		private UpdateSource updateSource;

		private boolean isCoordinateDefined;
		private int x;
		private int y;

		private boolean isFireSeenAroundMsgDefined;
		private MAgentRoadCorLocation msg;
		
		private EntityID agentID;

		public AgentLocationInfo(IAgentLocationMessage msg) {
			agentID = msg.getSender();
			location = msg.getLocation();
			timestamp = msg.getTimestamp();
			updateSource = UpdateSource.Message;
			// Only MAgentRoadCorLocation keeps the message and marks the fire-seen-around flag
			// available. The two stuck-in-road kinds give coordinates only. Other kinds leave x
			// and y at -1 with no coordinates.
			if (msg instanceof MAgentRoadCorLocation) {
				MAgentRoadCorLocation arc = (MAgentRoadCorLocation)msg;
				x = arc.getX();
				y = arc.getY();
				isCoordinateDefined = true;
				isFireSeenAroundMsgDefined = true;
				this.msg = arc;
			} else if (msg instanceof MStuckInRoad) {
				MStuckInRoad sr = (MStuckInRoad)msg;
				x = sr.getRoadCoord().getX();
				y = sr.getRoadCoord().getY();
				isCoordinateDefined = true;
			} else if (msg instanceof MVoiceAgentStuckInRoad) {
				MVoiceAgentStuckInRoad vsr = (MVoiceAgentStuckInRoad)msg;
				x = vsr.getRoadCoord().getX();
				y = vsr.getRoadCoord().getY();
				isCoordinateDefined = true;
			} else {
				x = INVALID_VALUE;
				y = INVALID_VALUE;
				isCoordinateDefined = false;
			}
		}

		/**
		 * A sighting always has coordinates but never a stored message.
		 */
		public AgentLocationInfo(Human agent, int time) {
			agentID = agent.getID();
			location = agent.getPosition();
			x = agent.getX();
			y = agent.getY();
			timestamp = time;
			updateSource = UpdateSource.ChangeSet;
			isCoordinateDefined = true;
		}

		public EntityID getLocation() {
			return location;
		}
		
		public boolean isFireSeenAroundMsgDefined() {
			return isFireSeenAroundMsgDefined;
		}
		/**
		 * Throws IllegalAccessError unless built from an MAgentRoadCorLocation.
		 */
		public MAgentRoadCorLocation getMsg() {
			if(isFireSeenAroundMsgDefined)
				return msg;
			throw new IllegalAccessError();
		}

		public boolean isCoordinateDefined() {
			return isCoordinateDefined;
		}

		/**
		 * Throws IllegalAccessError without recorded coordinates, so callers check
		 * isCoordinateDefined first, as manhattanDistance does.
		 */
		public int getX() {
			if (isCoordinateDefined) {
				return x;
			}
			throw new IllegalAccessError();
		}

		public int getY() {
			if (isCoordinateDefined) {
				return y;
			}
			throw new IllegalAccessError();
		}

		public UpdateSource getUpdateSource() {
			return updateSource;
		}

		public int getTimestamp() {
			return timestamp;
		}

		public EntityID getAgentID() {
			return agentID;
		}

		/**
		 * True when other should take this entry's place. A sighting is never replaced. A message
		 * is replaced by any sighting, and by another message only when it lacks coordinates and
		 * the other has them.
		 */
		public boolean shouldReplace(AgentLocationInfo other) {
			if (timestamp != other.timestamp) {
				log.error("this.timestamp != other.timestamp!");
				return false;
			}
			if (this.getUpdateSource() == UpdateSource.ChangeSet) {
				if (other.getUpdateSource() == UpdateSource.ChangeSet) {
					log.error("this.getUpdateSource() == UpdateSource.ChangeSet,other.getUpdateSource() == UpdateSource.ChangeSet!");
				}
				return false;
			} else if (this.getUpdateSource() == UpdateSource.Message) {
				if (other.getUpdateSource() == UpdateSource.ChangeSet) {
					return true;
				} else {
					if (isCoordinateDefined) {
						return false;
					} else {
						return other.isCoordinateDefined;
					}
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return updateSource == UpdateSource.ChangeSet ? "C:" + location + "@" + timestamp : "M:" + location
					+ "@" + timestamp;
		}
	}
}
