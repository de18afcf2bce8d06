/*
 * Turns the values carried in agent messages (area, road, building, agent, refuge and civilian
 * IDs, timestamps, HP, damage, road positions, jigsaw numbers, small integers and booleans) into
 * non-negative integers of a known bit width, and turns them back. One nested handler per property
 * kind does the work, and three parallel switches route each MessageProperty to its handler:
 * width, encode and decode. The ID handlers build a sorted table from the world when they are
 * constructed. initial must therefore run before any other call, because the handler fields stay
 * null until then. The road-position handler depends on the road-ID handler, and the two jigsaw
 * handlers look up other components from the agent's kit on first use.
 */
package ant.liaison;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.liaison.exception.DecodingException;
import ant.liaison.exception.EncodingException;
import ant.map.jigsaw.JigsawMainComponent;
import ant.utils.comparator.EntityIDComparator;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Holds one handler instance per property kind for this agent. Exposes width, encode and decode by
 * MessageProperty, plus a check on whether a message's acceptor concerns this agent.
 */
public class MessagePropertyCodecComponent implements AntComponent {
	private static final Log log = LogFactory
			.getLog(MessagePropertyCodecComponent.class);

	/**
	 * Read by ignoreMessage to learn this agent's entity type; the handlers keep their own
	 * reference to it.
	 */
	private AgentContext context;
	private StandardWorldModel world;

	// property encode decode handler
	private AreaIDPropertyHandler areaIDPropertyHandler;
	private RoadIDPropertyHandler roadIDPropertyHandler;
	/**
	 * Packs a road index together with a 4x4 cell number, so its width depends on the road-ID
	 * handler's width.
	 */
	private RoadCoordProeprtyHandler roadCoordPropertyHandler;
	private BuildingIDPropertyHandler buildingIDPropertyHandler;
	private AgentIDPropertyHandler agentIDPropertyHandler;
	private DamagePropertyHandler damagePropertyHandler;
	private HpPropertyHandler hpPropertyHandler;
	private CivilianIDPropertyHandler civilianIDPropertyHandler;
	private RefugeIDPropertyHandler refugeIDPropertyHandler;
	private DTimestampPropertyHandler dtimestampPropertyHandler;
	private FullTimestampPropertyHandler fullTimestampPropertyHandler;
	private JigsawIDPropertyHandler jigsawIDPropertyHandler;
	private ObjectiveJigsawIDPropertyHandler objectiveJigsawIDPropertyHandler;

	@Override
	public String getComponentName() {
		return MessagePropertyCodecComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		areaIDPropertyHandler = new AreaIDPropertyHandler(context);
		roadIDPropertyHandler = new RoadIDPropertyHandler(context);
		buildingIDPropertyHandler = new BuildingIDPropertyHandler(context);
		agentIDPropertyHandler = new AgentIDPropertyHandler(context);
		damagePropertyHandler = new DamagePropertyHandler(context);
		hpPropertyHandler = new HpPropertyHandler(context);
		civilianIDPropertyHandler = new CivilianIDPropertyHandler(context);
		// Must come after roadIDPropertyHandler is built, because this constructor immediately
		// reads the road handler's bit length; passing a null handler would fail there.
		roadCoordPropertyHandler = new RoadCoordProeprtyHandler(context,
				roadIDPropertyHandler);
		refugeIDPropertyHandler = new RefugeIDPropertyHandler(context);
		dtimestampPropertyHandler = new DTimestampPropertyHandler(context);
		fullTimestampPropertyHandler = new FullTimestampPropertyHandler(context);
		jigsawIDPropertyHandler = new JigsawIDPropertyHandler(context);
		objectiveJigsawIDPropertyHandler = new ObjectiveJigsawIDPropertyHandler(context);
	}

	@Override
	public void update() {
	}

	/**
	 * Returns true when the acceptor names a team this agent is not part of. Each team counts both
	 * its mobile agent type and its centre type as members, so a police office accepts PoliceForce
	 * messages just as a police force does.
	 */
	public boolean ignoreMessage(MessageType.MessageAcceptor acceptor) {
		switch (acceptor) {
		case PoliceForce:
			if (context.getAgentType() != StandardEntityURN.POLICE_FORCE
					&& context.getAgentType() != StandardEntityURN.POLICE_OFFICE) {
				return true;
			} else
				return false;
		case FireBridge:
			if (context.getAgentType() != StandardEntityURN.FIRE_BRIGADE
					&& context.getAgentType() != StandardEntityURN.FIRE_STATION) {
				return true;
			} else
				return false;
		case AmbulanceTeam:
			if (context.getAgentType() != StandardEntityURN.AMBULANCE_CENTRE
					&& context.getAgentType() != StandardEntityURN.AMBULANCE_TEAM) {
				return true;
			} else
				return false;
		// Broadcast messages are kept by every agent type.
		case All:
			return false;
		// Any acceptor value not listed above is ignored by everyone.
		default:
			return true;
		}
	}

	/**
	 * Most widths come from the handlers. The ID widths are fixed when the handlers are
	 * constructed, except the jigsaw widths, which can change from 0 once their component is
	 * found. Properties with no case here throw IllegalArgumentException.
	 */
	public int getPropertyBitLength(MessageProperty mp) {
		switch (mp) {
		case CivilianID:
			return civilianIDPropertyHandler.getPropertyBitLength();
		case DTimestamp:
			return this.dtimestampPropertyHandler.getPropertyBitLength();
		case FullTimestamp:
			return this.fullTimestampPropertyHandler.getPropertyBitLength();
		case AreaID:
			return areaIDPropertyHandler.getPropertyBitLength();
		case AgentID:
			return agentIDPropertyHandler.getPropertyBitLength();
		case BuildingID:
			return buildingIDPropertyHandler.getPropertyBitLength();
		case RoadID:
			return roadIDPropertyHandler.getPropertyBitLength();
		case RefugeID:
			return refugeIDPropertyHandler.getPropertyBitLength();
		case Hp:
			return hpPropertyHandler.getPropertyBitLength();
		case Damage:
			return damagePropertyHandler.getPropertyBitLength();
		// These four have fixed widths; encodeInt clamps values to them, so changing a width here
		// also changes the clamp limit.
		case Buriesness:
			return 8;
		case Temperature:
			return 10;// FIXME magic num
		case Fieryness:
			return 4;
		case Boolean:
			return 1;
		case RoadCoord:
			return roadCoordPropertyHandler.getPropertyBitLength();
		case JigsawID:
			return jigsawIDPropertyHandler.getPropertyBitLength();
		case ObjectiveJigsawID:
			return objectiveJigsawIDPropertyHandler.getPropertyBitLength();
		default:
			break;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Every failure is rethrown as an EncodingException: a wrong object type (ClassCastException),
	 * a null unboxing, a handler's IllegalStateException, and even a handler's own
	 * EncodingException, which ends up wrapped a second time.
	 */
	public int encodeProperty(MessageProperty mp, Object obj)
			throws EncodingException {
		try {
			switch (mp) {
			case CivilianID:
				return civilianIDPropertyHandler.encode(obj);
			case AreaID:
				return areaIDPropertyHandler.encode(obj);
			case DTimestamp:
				return this.dtimestampPropertyHandler.encode(obj);
			case FullTimestamp:
				return this.fullTimestampPropertyHandler.encode(obj);
			case AgentID:
				return agentIDPropertyHandler.encode(obj);
			case BuildingID:
				return buildingIDPropertyHandler.encode(obj);
			case RoadID:
				return roadIDPropertyHandler.encode(obj);
			case RefugeID:
				return refugeIDPropertyHandler.encode(obj);
			case Hp:
				return hpPropertyHandler.encode(obj);
			case Damage:
				return damagePropertyHandler.encode(obj);
			// These three share the generic integer path, which rejects negatives and saturates at
			// the width given in getPropertyBitLength.
			case Buriesness:
			case Temperature:
			case Fieryness:
				return encodeInt(mp, obj);
			case Boolean:
				return encodeBoolean(mp, obj);
			case RoadCoord:
				return roadCoordPropertyHandler.encode(obj);
			case JigsawID:
				return jigsawIDPropertyHandler.encode(obj);
			case ObjectiveJigsawID:
				return objectiveJigsawIDPropertyHandler.encode(obj);
			default:
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			throw new EncodingException(e);
		}
	}

	/**
	 * Mirrors encodeProperty: decoding errors, out-of-range indices and unknown properties all
	 * surface as a DecodingException that wraps the cause.
	 */
	public Object decodeProperty(MessageProperty mp, int val)
			throws DecodingException {
		try {
			switch (mp) {
			case CivilianID:
				return civilianIDPropertyHandler.decode(val);
			case DTimestamp:
				return this.dtimestampPropertyHandler.decode(val);
			case FullTimestamp:
				return this.fullTimestampPropertyHandler.decode(val);
			case AreaID:
				return areaIDPropertyHandler.decode(val);
			case AgentID:
				return agentIDPropertyHandler.decode(val);
			case BuildingID:
				return buildingIDPropertyHandler.decode(val);
			case RoadID:
				return roadIDPropertyHandler.decode(val);
			case RefugeID:
				return refugeIDPropertyHandler.decode(val);
			case Hp:
				return hpPropertyHandler.decode(val);
			case Damage:
				return damagePropertyHandler.decode(val);
			case Buriesness:
			case Temperature:
			case Fieryness:
				return decodeInt(mp, val);
			case Boolean:
				return decodeBoolean(mp, val);
			case RoadCoord:
				return roadCoordPropertyHandler.decode(val);
			case JigsawID:
				return jigsawIDPropertyHandler.decode(val);
			case ObjectiveJigsawID:
				return objectiveJigsawIDPropertyHandler.decode(val);
			default:
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			throw new DecodingException(e);
		}
	}

	/**
	 * Unboxing a null obj throws NullPointerException, which encodeProperty wraps as an
	 * EncodingException.
	 */
	private int encodeBoolean(MessageProperty mp, Object obj) {
		boolean b = (Boolean) obj;
		if (b)
			return 1;
		else
			return 0;
	}

	/**
	 * Only the exact values 0 and 1 are accepted, so any other number in a 1-bit field shows a
	 * misaligned read rather than being taken as true.
	 */
	private Boolean decodeBoolean(MessageProperty mp, int val)
			throws DecodingException {
		if (val == 0)
			return false;
		if (val == 1)
			return true;
		throw new DecodingException("Bad boolean val:" + val);
	}

	/**
	 * Example: Temperature has width 10, so the maximum is (1<<10)-1 = 1023; an input of 1500 is
	 * sent as 1023 and 300 goes through unchanged. A value of -1 throws instead of being clamped.
	 */
	private int encodeInt(MessageProperty mp, Object obj)
			throws EncodingException {
		int val = (Integer) obj;
		if (val < 0)
			throw new EncodingException("neg val:" + mp + ":" + obj);

		// values beyond the property's bit range are clamped to its maximum
		int maxVal = (1 << getPropertyBitLength(mp)) - 1;
		if (val > maxVal) {
			val = maxVal;
		}
		return val;
	}

	/**
	 * Passes the value through after a sign check. There is no upper bound check, because a field
	 * read with the right width cannot exceed it.
	 */
	private Integer decodeInt(MessageProperty mp, int val)
			throws DecodingException {
		if (val < 0)
			throw new DecodingException("Neg val for " + mp);
		return val;
	}

	/**
	 * Rounds to the nearest multiple of precision, rounding halves up. Example with precision 100:
	 * 1234 gives remainder 34, falls to 1200 and stays there; 1250 gives remainder 50, which is at
	 * least 100/2, so it goes to 1300. A precision of 0 throws ArithmeticException.
	 */
	public static int round(int value, int precision) {
		int remainder = value % precision;
		value -= remainder;
		// With an odd precision, integer division lowers the threshold. For precision 5 the
		// threshold is 2, so a remainder of 2 already rounds up.
		if (remainder >= precision / 2) {
			value += precision;
		}
		return value;
	}

	/**
	 * Counts the bits needed to write maxVal in binary. Example: 5 (101) shifts three times to 0,
	 * giving 3; 8 (1000) gives 4. A negative argument throws IllegalArgumentException, so a
	 * handler with zero entities that calls getBitLength(count - 1) fails in its constructor.
	 */
	public static int getBitLength(int maxVal) {
		int len = 0;
		if (maxVal < 0) {
			throw new IllegalArgumentException();
		}
		// Zero would otherwise leave the loop at once with length 0; a field needs at least one
		// bit even if only index 0 exists.
		if (maxVal >= 0 && maxVal <= 1)
			return 1;
		while (maxVal != 0) {
			len++;
			maxVal = maxVal >> 1;
		}
		return len;
	}

	/**
	 * The shared contract for one property kind: encode maps a value to an int meant to fit in
	 * getPropertyBitLength() bits, and decode maps it back. Handlers keep the agent context for
	 * world and configuration access.
	 */
	private static abstract class PropertyHandler {
		protected AgentContext context;

		public PropertyHandler(AgentContext context) {
			this.context = context;
		}

		public abstract int encode(Object obj) throws EncodingException;

		public abstract Object decode(int val) throws DecodingException;

		public abstract int getPropertyBitLength();
	}

	/**
	 * Numbers every area entity (ordinary buildings, centres, refuges and roads) with a dense
	 * index from 0 to n-1, so that an area fits in getBitLength(n-1) bits.
	 */
	private static class AreaIDPropertyHandler extends PropertyHandler {

		private List<EntityID> areaLabelList;
		private HashMap<EntityID, Integer> areaLabelMap;
		private int areaCount;
		private int areaIDPropertyBitLength;
		private StandardWorldModel world;

		public AreaIDPropertyHandler(AgentContext context) {
			super(context);
			this.world = context.getWorld();
			this.areaLabelList = new ArrayList<EntityID>();
			this.areaLabelMap = new HashMap<EntityID, Integer>();

			// The set drops any entity that getEntitiesOfType returns more than once across the
			// listed types.
			HashSet<Area> areaSet = new HashSet<Area>();
			for (StandardEntity e : world
					.getEntitiesOfType(StandardEntityURN.BUILDING,
							StandardEntityURN.AMBULANCE_CENTRE,
							StandardEntityURN.FIRE_STATION,
							StandardEntityURN.POLICE_OFFICE,
							StandardEntityURN.REFUGE, StandardEntityURN.ROAD)) {
				areaSet.add((Area) e);
			}
			for (Area area : areaSet) {
				areaLabelList.add(area.getID());
			}

			// Sorting with EntityIDComparator makes each index depend only on which IDs exist, not
			// on HashSet iteration order. Two handlers built from the same entities therefore
			// agree on every index.
			Collections.sort(areaLabelList, new EntityIDComparator());
			this.areaLabelList = Collections.unmodifiableList(areaLabelList);

			// The map is the reverse of the list: areaLabelMap.get(list.get(i)) == i for every i.
			for (int i = 0; i < areaLabelList.size(); i++) {
				areaLabelMap.put(areaLabelList.get(i), i);
			}
			areaCount = areaSet.size();
			// The width covers the highest index. Example: 1000 areas give a maximum index of 999,
			// which needs 10 bits.
			areaIDPropertyBitLength = getBitLength(areaCount - 1);
		}

		/**
		 * A null or unknown ID is not in the map and ends in an EncodingException; a non-EntityID
		 * object fails the cast first.
		 */
		public int encode(Object obj) throws EncodingException {
			EntityID id = (EntityID) obj;
			if (areaLabelMap.containsKey(id)) {
				return areaLabelMap.get(id);
			} else {
				throw new EncodingException("Nou found areaID");
			}
		}

		/**
		 * Any index outside 0..size-1 is rejected, including values a too-wide field could carry.
		 */
		public Object decode(int val) throws DecodingException {
			if (0 <= val && val < areaLabelList.size()) {
				return areaLabelList.get(val);
			} else {
				throw new DecodingException("AreaID out of range:" + val
						+ " areaCount:" + areaCount + " size:"
						+ areaLabelList.size());
			}
		}

		public int getPropertyBitLength() {
			return areaIDPropertyBitLength;
		}

	}

	/**
	 * Same scheme as the area table but over roads only. A road's index here differs from its
	 * index in the area table, so the two encodings must not be mixed.
	 */
	private static class RoadIDPropertyHandler extends PropertyHandler {
		private List<EntityID> roadLabelList;
		private HashMap<EntityID, Integer> roadLabelMap;
		private int roadCount;
		private int roadIDPropertyBitLength;
		private StandardWorldModel world;

		public RoadIDPropertyHandler(AgentContext context) {
			super(context);
			this.world = context.getWorld();
			this.roadLabelList = new ArrayList<EntityID>();
			this.roadLabelMap = new HashMap<EntityID, Integer>();

			HashSet<Road> roadSet = new HashSet<Road>();

			for (StandardEntity e : world
					.getEntitiesOfType(StandardEntityURN.ROAD)) {
				roadSet.add((Road) e);
			}

			for (Road area : roadSet) {
				roadLabelList.add(area.getID());
			}

			Collections.sort(roadLabelList, new EntityIDComparator());
			this.roadLabelList = Collections.unmodifiableList(roadLabelList);

			for (int i = 0; i < roadLabelList.size(); i++) {
				roadLabelMap.put(roadLabelList.get(i), i);
			}
			roadCount = roadSet.size();
			// With no roads, getBitLength(-1) throws, so construction requires at least one road.
			roadIDPropertyBitLength = getBitLength(roadCount - 1);
		}

		public int encode(Object obj) throws EncodingException {
			EntityID id = (EntityID) obj;
			if (roadLabelMap.containsKey(id)) {
				return roadLabelMap.get(id);
			} else {
				throw new EncodingException("Nou found areaID");
			}
		}

		public Object decode(int val) throws DecodingException {
			if (0 <= val && val < roadLabelList.size()) {
				return roadLabelList.get(val);
			} else {
				throw new DecodingException("AreaID out of range:" + val);
			}
		}

		public int getPropertyBitLength() {
			return roadIDPropertyBitLength;
		}

	}

	/**
	 * Packs a point on a road as roadIndex * 16 + cell. The cell numbers 0..15 come from a 4x4
	 * grid laid over the road's bounding box. Only the cell survives the round trip: decode
	 * returns that cell's centre, not the original point.
	 */
	private static class RoadCoordProeprtyHandler extends PropertyHandler {
		private int roadCoordPropertyBitLength;
		private RoadIDPropertyHandler rph;
		private StandardWorldModel world;

		public RoadCoordProeprtyHandler(AgentContext context,
				RoadIDPropertyHandler rph) {
			super(context);
			this.rph = rph;
			this.world = context.getWorld();
			// Four bits for the cell number, which holds the 16 values 0..15, plus the road index
			// width.
			this.roadCoordPropertyBitLength = 4 + rph.getPropertyBitLength();
		}

		/**
		 * Worked example: bounds x 0..400 and y 0..200 give dx=100 and dy=50. The point (250, 60)
		 * falls in i=2 and j=1, so e = 2*4+1 = 9. With road index 7 the result is 7*16+9 = 121.
		 */
		public int encode(Object obj) throws EncodingException {
			RoadCoord rc = (RoadCoord) obj;
			int x = rc.getX();
			int y = rc.getY();

			Rectangle rect = rc.getRoad().getShape().getBounds();
			double minx = rect.getMinX();
			double miny = rect.getMinY();
			double maxx = rect.getMaxX();
			double maxy = rect.getMaxY();
			double dx = (maxx - minx) / 4.0D;
			double dy = (maxy - miny) / 4.0D;

			boolean b = false;
			int i = 0, j = 0;
			// The loop scans column i, then row j, and stops at the first cell whose closed bounds
			// contain the point. A point on a shared edge therefore goes to the lower-numbered
			// cell.
			for (i = 0; i < 4; i++) {
				for (j = 0; j < 4; j++) {
					double t_minx = minx + i * dx;
					double t_miny = miny + j * dy;
					double t_maxx = t_minx + dx;
					double t_maxy = t_miny + dy;

					if (x >= t_minx && x <= t_maxx && y >= t_miny
							&& y <= t_maxy) {
						b = true;
						break;
					}
				}
				if (b)
					break;
			}

			// now i j is good

			int e = i * 4 + j;

			// An EncodingException from this call propagates when the road is not in the road
			// table.
			int id = rph.encode(rc.getRoad().getID());
			// Multiplying by 16 is the same as shifting left by the 4 cell bits counted in the
			// width.
			int ret = id * 16 + e;
			return ret;
		}

		/**
		 * Example: 121 splits into road index 121/16 = 7 and cell 121%16 = 9, giving i=2 and j=1.
		 * For the bounds above, the result is the cell centre (250, 75).
		 */
		public Object decode(int val) throws DecodingException {
			int id = val / 16;
			int e = val % 16;
			int i = e / 4;
			int j = e % 4;

			EntityID rid = (EntityID) rph.decode(id);
			Road r = (Road) world.getEntity(rid);
			Rectangle rect = r.getShape().getBounds();
			double minx = rect.getMinX();
			double miny = rect.getMinY();
			double maxx = rect.getMaxX();
			double maxy = rect.getMaxY();
			double dx = (maxx - minx) / 4.0D;
			double dy = (maxy - miny) / 4.0D;

			// Adding half a cell puts the point at the cell's centre, the midpoint of every
			// position that encodes to this cell.
			int x = (int) (minx + i * dx + (dx / 2.0D));
			int y = (int) (miny + j * dy + (dy / 2.0D));
			return new RoadCoord(r, x, y);

		}

		public int getPropertyBitLength() {
			return roadCoordPropertyBitLength;
		}

	}

	/**
	 * Same table scheme over buildings, centres and refuges, with roads left out. Its indices are
	 * independent of the area and refuge tables.
	 */
	private static class BuildingIDPropertyHandler extends PropertyHandler {
		private List<EntityID> buildingLabelList;
		private HashMap<EntityID, Integer> buildingLabelMap;
		private int buildingCount;
		private int buildingIDPropertyBitLength;
		private StandardWorldModel world;

		public BuildingIDPropertyHandler(AgentContext context) {
			super(context);
			this.world = context.getWorld();
			this.buildingLabelList = new ArrayList<EntityID>();
			this.buildingLabelMap = new HashMap<EntityID, Integer>();

			HashSet<Building> buildingSet = new HashSet<Building>();

			for (StandardEntity e : world
					.getEntitiesOfType(StandardEntityURN.BUILDING,
							StandardEntityURN.AMBULANCE_CENTRE,
							StandardEntityURN.FIRE_STATION,
							StandardEntityURN.POLICE_OFFICE,
							StandardEntityURN.REFUGE)) {
				buildingSet.add((Building) e);
			}
			for (Building b : buildingSet) {
				buildingLabelList.add(b.getID());
			}

			Collections.sort(buildingLabelList, new EntityIDComparator());
			this.buildingLabelList = Collections
					.unmodifiableList(buildingLabelList);

			for (int i = 0; i < buildingLabelList.size(); i++) {
				buildingLabelMap.put(buildingLabelList.get(i), i);
			}
			buildingCount = buildingSet.size();
			// With no building entities, getBitLength(-1) throws during construction.
			buildingIDPropertyBitLength = getBitLength(buildingCount - 1);
		}

		public int encode(Object obj) throws EncodingException {
			EntityID id = (EntityID) obj;
			if (buildingLabelMap.containsKey(id)) {
				return buildingLabelMap.get(id);
			} else {
				throw new EncodingException("Nou found buildingID:" + id);
			}
		}

		public Object decode(int val) throws DecodingException {
			if (0 <= val && val < buildingLabelList.size()) {
				return buildingLabelList.get(val);
			} else {
				throw new DecodingException("BuildingID out of range:" + val);
			}
		}

		public int getPropertyBitLength() {
			return buildingIDPropertyBitLength;
		}

	}

	/**
	 * Indexes only the mobile agents (police forces, fire brigades and ambulance teams). Centres
	 * have no index here, and encoding one throws EncodingException.
	 */
	private static class AgentIDPropertyHandler extends PropertyHandler {
		private List<EntityID> agentLabelList;
		private HashMap<EntityID, Integer> agentLabelMap;
		private int agentCount;
		private int agentIDPropertyBitLength;
		private StandardWorldModel world;

		public AgentIDPropertyHandler(AgentContext context) {
			super(context);
			this.world = context.getWorld();

			Set<Human> agentSet = new HashSet<Human>();
			for (StandardEntity e : world.getEntitiesOfType(
					StandardEntityURN.POLICE_FORCE,
					StandardEntityURN.FIRE_BRIGADE,
					StandardEntityURN.AMBULANCE_TEAM)) {
				agentSet.add((Human) e);
			}
			// The set is only read from this point on; the sorted list, not the set, fixes the
			// indices.
			agentSet = Collections.unmodifiableSet(agentSet);

			this.agentLabelList = new ArrayList<EntityID>();
			this.agentLabelMap = new HashMap<EntityID, Integer>();

			for (Human human : agentSet) {
				agentLabelList.add(human.getID());
			}

			Collections.sort(agentLabelList, new EntityIDComparator());
			this.agentLabelList = Collections.unmodifiableList(agentLabelList);

			for (int i = 0; i < agentLabelList.size(); i++) {
				agentLabelMap.put(agentLabelList.get(i), i);
			}

			agentCount = agentSet.size();
			agentIDPropertyBitLength = getBitLength(agentCount - 1);
		}

		public int encode(Object obj) throws EncodingException {
			EntityID id = (EntityID) obj;
			if (agentLabelMap.containsKey(id)) {
				return agentLabelMap.get(id);
			} else {
				throw new EncodingException("Nou found agentID");
			}
		}

		public Object decode(int val) throws DecodingException {
			if (0 <= val && val < agentLabelList.size())
				return agentLabelList.get(val);
			else {
				throw new DecodingException("AgentID out of range:" + val);
			}
		}

		public int getPropertyBitLength() {
			return this.agentIDPropertyBitLength;
		}

	}

	/**
	 * Indexes refuges on their own. This gives a narrower field than BuildingID when only refuges
	 * can appear.
	 */
	private static class RefugeIDPropertyHandler extends PropertyHandler {

		private List<EntityID> refugeLabelList;
		private HashMap<EntityID, Integer> refugeLabelMap;
		private int refugeCount;
		private int refugeIDPropertyBitLength;
		private StandardWorldModel world;

		public RefugeIDPropertyHandler(AgentContext context) {
			super(context);
			this.world = context.getWorld();
			this.refugeLabelList = new ArrayList<EntityID>();
			this.refugeLabelMap = new HashMap<EntityID, Integer>();

			HashSet<Refuge> refugeSet = new HashSet<Refuge>();

			for (StandardEntity e : world
					.getEntitiesOfType(StandardEntityURN.REFUGE)) {
				refugeSet.add((Refuge) e);
			}

			for (Refuge r : refugeSet) {
				refugeLabelList.add(r.getID());
			}

			Collections.sort(refugeLabelList, new EntityIDComparator());
			this.refugeLabelList = Collections.unmodifiableList(refugeLabelList);

			for (int i = 0; i < refugeLabelList.size(); i++) {
				refugeLabelMap.put(refugeLabelList.get(i), i);
			}
			refugeCount = refugeSet.size();
			// A map without refuges still needs a 1-bit field, and this branch avoids
			// getBitLength(-1), which would throw. Every encode then fails because the map is
			// empty.
			if (refugeCount == 0) {
				this.refugeIDPropertyBitLength = 1;
			} else {
				this.refugeIDPropertyBitLength = getBitLength(refugeCount - 1);
			}
		}

		public int encode(Object obj) throws EncodingException {
			EntityID id = (EntityID) obj;
			if (refugeLabelMap.containsKey(id)) {
				return refugeLabelMap.get(id);
			} else {
				throw new EncodingException("Nou found refugeID");
			}
		}

		public Object decode(int val) throws DecodingException {
			if (0 <= val && val < refugeLabelList.size()) {
				return refugeLabelList.get(val);
			} else {
				throw new DecodingException("AreaID out of range:" + val);
			}
		}

		public int getPropertyBitLength() {
			return refugeIDPropertyBitLength;
		}
	}

	/**
	 * Sends the raw entity ID number instead of a table index. Civilians are not indexed from the
	 * world, so any ID within the width can be carried.
	 */
	private static class CivilianIDPropertyHandler extends PropertyHandler {
		private int civilianIDPropertyBitLength = 18;// 256K

		public CivilianIDPropertyHandler(AgentContext context) {
			super(context);
		}

		public int encode(Object obj) throws EncodingException {
			EntityID id = (EntityID) obj;
			// With 18 bits the limit is 262143. A larger ID throws IllegalStateException, which
			// encodeProperty rewraps as an EncodingException.
			int maxVal = (1 << getPropertyBitLength()) - 1;
			if (id.getValue() > maxVal) {
				throw new IllegalStateException("CivilianID out of range:" + id);
			}
			return id.getValue();
		}

		/**
		 * Builds a fresh EntityID from the number, so the result is not tied to any entity known
		 * in the local world.
		 */
		public Object decode(int val) throws DecodingException {
			if (val < 0) {
				throw new DecodingException("Neg civid:" + val);
			}
			return new EntityID(val);
		}

		public int getPropertyBitLength() {
			return civilianIDPropertyBitLength;
		}

	}

	/**
	 * Holds a time difference in 7 bits, values 0..127. Larger differences saturate, so 200 is
	 * sent as 127, and a decoded 127 means 127 or more.
	 */
	private static class DTimestampPropertyHandler extends PropertyHandler {

		public DTimestampPropertyHandler(AgentContext context) {
			super(context);
		}

		public int encode(Object obj) throws EncodingException {
			int d = (Integer) obj;
			if (d < 0) {
				throw new EncodingException("Neg dtime");
			}
			if (d >= 128) {
				return 127;
			} else
				return d;
		}

		/**
		 * No check here; a 7-bit read can only give 0..127.
		 */
		public Object decode(int val) throws DecodingException {
			return val;
		}

		public int getPropertyBitLength() {
			return 7;
		}
	}

	/**
	 * Holds an absolute time in 10 bits, values 0..1023. Unlike the difference form, an
	 * out-of-range value throws instead of being clamped.
	 */
	private static class FullTimestampPropertyHandler extends PropertyHandler {

		public FullTimestampPropertyHandler(AgentContext context) {
			super(context);
		}

		public int encode(Object obj) throws EncodingException {
			int d = (Integer) obj;
			if (d < 0 || d >= 1024) {
				throw new EncodingException("Out of bound timestamp");
			} else
				return d;
		}

		public Object decode(int val) throws DecodingException {
			return val;
		}

		public int getPropertyBitLength() {
			return 10;
		}
	}

	/**
	 * Sends damage in steps of the configured perception precision. Values are clamped to
	 * maxDamage and rounded to the nearest step, so decode gives back a multiple of the precision.
	 */
	private static class DamagePropertyHandler extends PropertyHandler {
		private static final Log log = LogFactory
				.getLog(DamagePropertyHandler.class);
		private int damagePropertyBitLength;
		private int perceptionPrecisionDamage;
		private int maxDamage = 1000;

		public DamagePropertyHandler(AgentContext context) {
			super(context);
			// A precision of 0 makes round throw ArithmeticException, so the configuration must
			// give a positive value.
			perceptionPrecisionDamage = ConfigKey
					.getPerceptionPrecisionDamage(context.getConfig());
			// The width covers the largest step count. Example: precision 10 gives round(1000,10)
			// = 1000, then 100 steps, then getBitLength(100) = 7 bits.
			int temp = MessagePropertyCodecComponent.round(maxDamage,
					perceptionPrecisionDamage);
			damagePropertyBitLength = MessagePropertyCodecComponent
					.getBitLength(temp / perceptionPrecisionDamage);

		}

		@Override
		public int encode(Object obj) throws EncodingException {
			// Values above the maximum are logged and clamped, while negatives throw. The clamp
			// has to come first so that the step count stays within the width.
			int damage = (Integer) obj;
			if (damage > maxDamage) {
				log.warn("Damage out of range:" + damage);
				damage = maxDamage;
			}
			if (damage < 0) {
				throw new IllegalStateException("Damage out of range:" + damage);
			}

			// Example with precision 10: damage 37 rounds to 40 and is sent as 4; decode returns
			// 4*10 = 40.
			int temp = MessagePropertyCodecComponent.round(damage,
					perceptionPrecisionDamage);
			return temp / perceptionPrecisionDamage;
		}

		@Override
		public Object decode(int val) throws DecodingException {
			return val * perceptionPrecisionDamage;
		}

		@Override
		public int getPropertyBitLength() {
			return damagePropertyBitLength;
		}

	}

	/**
	 * Same step scheme as damage, with a maximum of 10000. Example: precision 1000 gives 10 steps
	 * and 4 bits; hp 7600 has remainder 600, which is at least 500, so it rounds to 8000 and is
	 * sent as 8.
	 */
	private static class HpPropertyHandler extends PropertyHandler {
		private static final Log log = LogFactory
				.getLog(HpPropertyHandler.class);
		private int hpPropertyBitLength;
		private int perceptionPrecisionHp;
		private int maxHP = 10000;

		public HpPropertyHandler(AgentContext context) {
			super(context);
			perceptionPrecisionHp = ConfigKey.getPerceptionPrecisionHp(context
					.getConfig());
			// The configured precision must be non-zero, or round throws ArithmeticException here.
			int temp = MessagePropertyCodecComponent.round(maxHP,
					perceptionPrecisionHp);
			hpPropertyBitLength = MessagePropertyCodecComponent
					.getBitLength(temp / perceptionPrecisionHp);
		}

		@Override
		public int encode(Object obj) throws EncodingException {
			int hp = (Integer) obj;
			if (hp > maxHP) {
				log.warn("Hp out of range:" + hp);
				hp = maxHP;
			}
			if (hp < 0) {
				throw new IllegalStateException("Hp out of range:" + hp);
			}
			// The clamp above keeps the rounded value at or below round(maxHP), so the step count
			// fits the width computed in the constructor.
			int temp = MessagePropertyCodecComponent.round(hp,
					perceptionPrecisionHp);
			return temp / perceptionPrecisionHp;
		}

		@Override
		public Object decode(int val) throws DecodingException {
			return val * perceptionPrecisionHp;
		}

		@Override
		public int getPropertyBitLength() {
			return hpPropertyBitLength;
		}

	}

	/**
	 * Carries a jigsaw number as is. Its width comes from the total jigsaw count of
	 * JigsawMainComponent, which is looked up from the component kit on first use rather than in
	 * the constructor.
	 */
	private static class JigsawIDPropertyHandler extends PropertyHandler	{

		private Integer jigsawCount = null ;
		private JigsawMainComponent jmc = null ;
		private int jbl = 0 ;
		
		public JigsawIDPropertyHandler(AgentContext context) {
			super(context);
		}

		/**
		 * While the kit returns null, jmc stays null and jbl stays 0, so the lookup is tried again
		 * on every later call. Once found, the count and width are fixed.
		 */
		private void lazyInit()	{
			if (this.jmc == null )	{
				this.jmc = (JigsawMainComponent)this.context.getAntComponentKit().getAntComponent(JigsawMainComponent.class) ;
				if (this.jmc != null){
					this.jigsawCount = jmc.getTotalJigsaws() ;
					this.jbl = BitCodecUtils.upperBitLength(this.jigsawCount) ;
				}
			}
		}
		
		@Override
		public int encode(Object obj) throws EncodingException {
			this.lazyInit() ;
			// The integer goes out unchanged; lazyInit here only ensures the width has been
			// resolved.
			return (Integer) obj;
		}

		@Override
		public Object decode(int val) throws DecodingException {
			return val ;
		}

		@Override
		public int getPropertyBitLength() {
			this.lazyInit() ;
			return this.jbl ;
		}

	}

	/**
	 * Carries an objective-jigsaw number as is. Its width comes from
	 * ObjectiveJigsawMetaComponent's count, resolved lazily in the same way as the jigsaw handler.
	 */
	private static class ObjectiveJigsawIDPropertyHandler extends PropertyHandler {
		private ObjectiveJigsawMetaComponent ojmc = null ; 
		private int count ;
		private int jbl ;
		
		public ObjectiveJigsawIDPropertyHandler(AgentContext context) {
			super(context);
		}

		@Override
		public int encode(Object obj) throws EncodingException {
			this.lazyInit() ;
			// Returns the number unchanged; a null obj fails at unboxing and is wrapped by
			// encodeProperty.
			return (Integer) obj;
		}

		@Override
		public Object decode(int val) throws DecodingException {
			return val ;
		}

		@Override
		public int getPropertyBitLength() {
			this.lazyInit() ;
			return this.jbl ;
		}
		
		/**
		 * Until the component is found, count and jbl keep their default 0, so
		 * getPropertyBitLength reports 0 bits and the lookup repeats on each call.
		 */
		private void lazyInit() {
			if (this.ojmc == null ) {
				this.ojmc = (ObjectiveJigsawMetaComponent)context.getAntComponentKit().getAntComponent(ObjectiveJigsawMetaComponent.class) ;
				if (this.ojmc != null ) {
					this.count = this.ojmc.getObjectiveJigsawCount() ;
					this.jbl = BitCodecUtils.upperBitLength(this.count) ;
				}
			}			
		}

	}
}
