/*
 * Keeps one fire-state record per building and merges updates into it each cycle, first from radio
 * and voice messages and then from the buildings currently in sight. initial creates a record for
 * every building of the map basis. update must then run once per cycle before readers call
 * getBuildingCondition or getCurrentUpdatedConditions. Messages are applied first and the change
 * set last, so what the agent sees directly overwrites reported values. Records missing from the
 * map are created on demand, and each record decides by message time whether incoming data
 * replaces its state, adjusts it or is ignored.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.liaison.message.IBuildingFire;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentRoadCorLocation;
import ant.liaison.message.MBuildingBurning;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityConstants;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/*
 * 负责Building状态的更新
 * 各元素的update源包括changeset、message
 * 包含方法getBuildingCondition 入参buildingId
 */
public class BuildingConditionComponent implements AntComponent{
	private static Log log = LogFactory.getLog(BuildingConditionComponent.class);

	private AgentContext context;
	private ChangeSetDetailComponent csd;
	private LineOfSightPerceptionComponent los;
	private int ignoreTime;

	/**
	 * Keyed by building ID; filled for every map building in initial and grown when a message or
	 * the change set names a building without a record.
	 */
	private Map<EntityID, BuildingCondition> buildings;
	/**
	 * Holds only the records changed in the current cycle; it is cleared at the start of each
	 * update and returned as is, so callers see it emptied on the next cycle. Because records
	 * compare equal by building, a building updated by several sources appears once.
	 */
	private Set<BuildingCondition> currentUpdatedConditions;
	private boolean needPrintLog;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.csd = context.getAntComponentKit().getChangeSetDetailComponent();
		this.los = (LineOfSightPerceptionComponent)context.getAntComponentKit().getAntComponent(LineOfSightPerceptionComponent.class);
		this.ignoreTime = ConfigKey.getIgnoreTime(context.getConfig());

		this.buildings = new HashMap<EntityID, BuildingCondition>();
		for (Building b : context.getAntComponentKit().getAntMapBasisComponent().getBuildingSet()) {
			this.buildings.put(b.getID(), new BuildingCondition(b));
		}

		this.currentUpdatedConditions = new HashSet<BuildingCondition>();
	}

	@Override
	public void update() {
		long sTime = System.currentTimeMillis();
		currentUpdatedConditions.clear();

		//首先通过接收的消息进行state的update
		updateFromMessage(context.getAntCommunicationKit().getRadioReceiveBox());
		updateFromMessage(context.getAntCommunicationKit().getVoiceReceiveBox());
		//再通过changeset进行state的update
		for (StandardEntity entity : csd.getEntitiesInSight(StandardEntityURN.BUILDING,
				StandardEntityURN.AMBULANCE_CENTRE, StandardEntityURN.FIRE_STATION,
				StandardEntityURN.POLICE_OFFICE, StandardEntityURN.REFUGE)) {
			Building b = (Building)entity;
			BuildingCondition condition = buildings.get(b.getID());
			// A building in sight but absent from the map is logged and given a fresh record so
			// the update still lands.
			if (condition == null) {
				log.error("Can't get condition for " + b);
				condition = new BuildingCondition(b);
				buildings.put(b.getID(), condition);
			}
			// Change-set data overwrites the record without a time check, so any message applied
			// above for this building is replaced by what is seen now.
			if (condition.update(b, context.getTimestamp())) {
				currentUpdatedConditions.add(condition);
			}
		}

		long dTime = System.currentTimeMillis() - sTime;
		// Flags a cycle slower than 200 milliseconds; the flag is recomputed on every call, so it
		// reflects only the latest update.
		if (dTime > 200) {
			needPrintLog = true;
		}
		else {
			needPrintLog = false;
		}
	}
	
	public boolean needPrintLog() {
		return needPrintLog;
	}

	/**
	 * Applies three message kinds in arrival order: a full burning state, an on/off-fire flag for
	 * one location, and other agents' positions, which clear fire for the buildings visible from
	 * there. Any other message type is ignored.
	 */
	private void updateFromMessage(Set<IMessage> messages) {
		for (IMessage msg : messages) {
			//接收到消息为建筑物状态更新
			if (msg instanceof MBuildingBurning) {
				MBuildingBurning bb = (MBuildingBurning) msg;
				BuildingCondition condition = buildings.get(bb.getBuilding());
				if (condition == null) {
					log.error("Can't get condition for " + bb);
					StandardEntity entity = (StandardEntity) this.context.getWorld().getEntity(bb.getBuilding());
					// A burning message whose ID is not a building is logged and skipped, and no
					// record is created for it.
					if ((entity == null) || !(entity instanceof Building)) {
						log.error(bb.getBuilding()+" is not id of building!");
						continue;
					}
					condition = new BuildingCondition((Building) entity);
					buildings.put(bb.getBuilding(), condition);
				}
				if (condition.update(bb)) {
					currentUpdatedConditions.add(condition);
				}
				continue;
			}
			//接收到消息为建筑物是否着火的信息
			if (msg instanceof IBuildingFire) {
				IBuildingFire mf = (IBuildingFire)msg;
				EntityID b = mf.getLocation();
				BuildingCondition condition = buildings.get(b);
				if (condition == null) {
					log.error("Can't get condition for " + b);
					condition = new BuildingCondition((Building) this.context.getWorld().getEntity(b));
					buildings.put(b, condition);
				}
				// The flag takes effect only if it is newer than the record's latest timestamp;
				// see updateWhetherOnFire.
				if (condition.updateWhetherOnFire(mf.getTimestamp(), mf.isBuildingOnFire())) {
					currentUpdatedConditions.add(condition);
				}
				continue;
			}
			//其他智能体的位置消息：周围未见火时，将其可见的建筑标记为未着火
			if ((msg instanceof MAgentRoadCorLocation) && (this.context.getAgentType() != StandardEntityURN.AMBULANCE_TEAM)
					&& (!msg.getSender().equals(context.getAgentID()))) {
				// Reached only for agents other than ambulance teams and for messages from another
				// agent; a sender that reports fire around it is skipped at once.
				MAgentRoadCorLocation arc = (MAgentRoadCorLocation)msg;
				if (arc.isFireSeenAround()) {
					continue;
				}
				// Recomputes, from the sender's coordinates, which buildings are visible there;
				// only entries whose value is at least 2 are marked as not on fire, using the
				// message time.
				Map<Building, Integer> seenBuildings = this.los.findVisibleBuildings(arc.getX(), arc.getY(), false);
				Iterator<Map.Entry<Building, Integer>> it = seenBuildings.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Building, Integer> entry = it.next();
					if (entry.getValue().intValue() >= 2) {
						Building b = entry.getKey();
						BuildingCondition condition = buildings.get(b.getID());
						if (condition == null) {
							log.error("Can't get condition for " + b);
							condition = new BuildingCondition(b);
							buildings.put(b.getID(), condition);
						}
						if (condition.updateWhetherOnFire(arc.getTimestamp(), false)) {
							currentUpdatedConditions.add(condition);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for an ID that never had a record.
	 */
	public BuildingCondition getBuildingCondition(EntityID id) {
		return buildings.get(id);
	}

	public Set<BuildingCondition> getCurrentUpdatedConditions() {
		return currentUpdatedConditions;
	}

	/*
	 * 封装的建筑物状态类（内部类）
	 * 属性包括：更新时间，着火时间，更新来源，温度，火势等级，建筑物自身属性
	 * 注：获取属性方式getXXX，判定方式isXXX（均返回布尔值）
	 */
	public static class BuildingCondition {
		/**
		 * Marks a time, temperature or fieryness that no source has supplied yet.
		 */
		public static final int INVALID_VALUE = -1;
		/**
		 * Stages outside the active fire stages and water damage; an unknown state also counts as
		 * safe in isSafeToEnter.
		 */
		private static final EnumSet<StandardEntityConstants.Fieryness> SAFE_TO_ENTER = EnumSet.of(StandardEntityConstants.Fieryness.UNBURNT,
				StandardEntityConstants.Fieryness.MINOR_DAMAGE,
				StandardEntityConstants.Fieryness.MODERATE_DAMAGE,
				StandardEntityConstants.Fieryness.SEVERE_DAMAGE,
				StandardEntityConstants.Fieryness.BURNT_OUT);
		/**
		 * Only the undamaged and lightly or moderately damaged stages.
		 */
		private static final EnumSet<StandardEntityConstants.Fieryness> WORTH_SEARCH = EnumSet.of(StandardEntityConstants.Fieryness.UNBURNT,
				StandardEntityConstants.Fieryness.MINOR_DAMAGE,
				StandardEntityConstants.Fieryness.MODERATE_DAMAGE);
		/**
		 * Stages that can only follow a fire: the burning stages and every damage stage after
		 * them.
		 */
		private static final EnumSet<StandardEntityConstants.Fieryness> EVER_ON_FIRE = EnumSet.of(StandardEntityConstants.Fieryness.HEATING,
				StandardEntityConstants.Fieryness.BURNING,
				StandardEntityConstants.Fieryness.INFERNO,
				StandardEntityConstants.Fieryness.MINOR_DAMAGE,
				StandardEntityConstants.Fieryness.MODERATE_DAMAGE,
				StandardEntityConstants.Fieryness.SEVERE_DAMAGE,
				StandardEntityConstants.Fieryness.BURNT_OUT);
		/**
		 * Damage stages left by a fire that was put out, excluding burnt out.
		 */
		private static final EnumSet<StandardEntityConstants.Fieryness> EXTINGUISHED = EnumSet.of(StandardEntityConstants.Fieryness.MINOR_DAMAGE,
				StandardEntityConstants.Fieryness.MODERATE_DAMAGE,
				StandardEntityConstants.Fieryness.SEVERE_DAMAGE);
		/**
		 * Temperatures written when a state is inferred rather than reported.
		 */
		private static final int DEFAULT_FIRESEENAROUND_TEMPERATURE = 0;
		private static final int DEFAULT_HEATING_TEMPERTURE = 100;
		private static final int DEFAULT_BURNING_TEMPERTURE = 200;
		private static final int DEFAULT_INFERNO_TEMPERTURE = 150;
		private static final int DEFAULT_ON_FIRE_TEMPERATURE = 120;

		/**
		 * Time of the newest data of any kind, including bare on/off-fire flags; a burning message
		 * replaces the whole state only when its time exceeds this.
		 */
		private int timestamp;

		/**
		 * Time of the newest full state from the change set or a burning message. Flags do not
		 * advance it, so it can lag timestamp, which lets an older burning message still be
		 * merged.
		 */
		private int dataUpdateTime;

		/**
		 * First timestamp at which the state fell in EVER_ON_FIRE; set once and never cleared.
		 */
		private int ignitionTime;

		private UpdateSource updateSource;

		private int temperature;

		private int fieryness;

		private Building building;

		/**
		 * Sticky flag, set once any update leaves a temperature above zero.
		 */
		private boolean isNoZeroTemperatureEver;
		public BuildingCondition(Building b)
		{
			this.building = b;
			this.timestamp = INVALID_VALUE;
			this.dataUpdateTime = INVALID_VALUE;
			this.ignitionTime = INVALID_VALUE;
			this.temperature = INVALID_VALUE;
			this.fieryness = INVALID_VALUE;
			this.updateSource = null;
			this.isNoZeroTemperatureEver = false;
		}
		/**
		 * Replaces the whole state from the change set without comparing times, turning an
		 * undefined temperature or fieryness into INVALID_VALUE. Returns false only when given a
		 * different building.
		 */
		private boolean update(Building b,int time) {
			if (!this.building.equals(b)) {
				log.error("Invalid Building Condition Update! (" + b + " != " + this.building + ")");
				return false;
			}

			this.updateSource = UpdateSource.ChangeSet;
			this.timestamp = time;
			this.dataUpdateTime = time;
			this.temperature = (b.isTemperatureDefined()) ? b.getTemperature() : INVALID_VALUE;
			this.fieryness = (b.isFierynessDefined()) ? b.getFieryness() : INVALID_VALUE;


			if ((isEverOnFire()) && (this.ignitionTime == INVALID_VALUE)) {
				this.ignitionTime = this.timestamp;
			}

			if (this.temperature > 0) {
				this.isNoZeroTemperatureEver = true;
			}

			return true;
		}

		/**
		 * Merges a burning message in one of three ways, chosen by its time. A message newer than
		 * timestamp replaces the state; one newer only than dataUpdateTime adjusts it; any other
		 * is dropped and false is returned.
		 */
		private boolean update(MBuildingBurning msg) {
			if (!(this.building.getID().equals(msg.getBuilding()))) {
				log.error("Invalid Building Condition Update! (" + msg.getBuilding() + " != " + this.building.getID() + ")");
				return false;
			}

			int msgTime = msg.getTimestamp();
			if (msgTime > this.timestamp)
			{
				this.timestamp = msgTime;
				this.dataUpdateTime = msgTime;
				this.updateSource = UpdateSource.Message;

				// Negative message values mean not supplied and are stored as INVALID_VALUE.
				this.temperature = (msg.getTemperature() >= 0) ? msg.getTemperature() : INVALID_VALUE;
				this.fieryness = (msg.getFieryness() >= 0) ? msg.getFieryness() : INVALID_VALUE;


				if ((isEverOnFire()) && (this.ignitionTime == INVALID_VALUE)) {
					this.ignitionTime = this.timestamp;
				}

				if (this.temperature > 0) {
					this.isNoZeroTemperatureEver = true;
				}

				return true;
			}

			// The message is older than a later flag but newer than the last full state, so the
			// flag's on/off-fire verdict is kept and only the stage level is taken from the
			// message.
			if (msgTime > this.dataUpdateTime) {
				this.updateSource = UpdateSource.Message;
				this.dataUpdateTime = msgTime;
				int msgTemperature = msg.getTemperature();
				int msgFieryness = msg.getFieryness();
				StandardEntityConstants.Fieryness msgFierynessEnum = (msgFieryness >= 0) ? StandardEntityConstants.Fieryness.values()[msgFieryness] : null;

				// Still on fire per the flag: a non-burning stage from the message is shifted to
				// the matching fire stage, such as MODERATE_DAMAGE to BURNING, while a burning
				// stage is accepted together with its temperature.
				if (isOnFire())
				{
					if ((msgFierynessEnum != null) && !(Building.BURNING.contains(msgFierynessEnum))) {
						switch (msgFierynessEnum) {
							case UNBURNT:
							case WATER_DAMAGE:
							case MINOR_DAMAGE:
								msgFieryness = StandardEntityConstants.Fieryness.HEATING.ordinal();
								msgTemperature = DEFAULT_HEATING_TEMPERTURE;
								break;
							case MODERATE_DAMAGE:
								msgFieryness = StandardEntityConstants.Fieryness.BURNING.ordinal();
								msgTemperature = DEFAULT_BURNING_TEMPERTURE;
								break;
							case SEVERE_DAMAGE:
								msgFieryness = StandardEntityConstants.Fieryness.INFERNO.ordinal();
								msgTemperature = DEFAULT_INFERNO_TEMPERTURE;
								break;
							default:
								log.error("conflict building state!");
							}
					}
					else
					{
						this.temperature = (msgTemperature >= 0) ? msgTemperature : INVALID_VALUE;
					}
				}
				else if (Building.BURNING.contains(msgFierynessEnum))
				{
					// Not on fire per the flag, but the message reports a fire stage, so it is
					// mapped to the matching damage stage. Example: with timestamp 10 from a flag
					// and dataUpdateTime 8, a message at time 9 with BURNING is stored as
					// MODERATE_DAMAGE, and dataUpdateTime becomes 9.
					switch (msgFierynessEnum) {
						case HEATING:
							msgFieryness = StandardEntityConstants.Fieryness.MINOR_DAMAGE.ordinal();
							break;
						case BURNING:
							msgFieryness = StandardEntityConstants.Fieryness.MODERATE_DAMAGE.ordinal();
							break;
						case INFERNO:
							msgFieryness = StandardEntityConstants.Fieryness.SEVERE_DAMAGE.ordinal();
							break;
					}
				}
				else {
					this.temperature = (msgTemperature >= 0) ? msgTemperature : INVALID_VALUE;
				}

				if (this.fieryness != msgFieryness) {
					this.fieryness = (msgFieryness >= 0) ? msgFieryness : INVALID_VALUE;
				}

				// ignitionTime takes the record's timestamp here, not the message time.
				if ((isEverOnFire()) && (this.ignitionTime == INVALID_VALUE)) {
					this.ignitionTime = this.timestamp;
				}

				if (this.temperature > 0) {
					this.isNoZeroTemperatureEver = true;
				}

				return true;
			}

			return false;
		}

		/**
		 * Applies a bare on/off-fire verdict only if it is newer than timestamp; dataUpdateTime is
		 * left alone. Returns true whenever the time advances, even if the state already agreed.
		 */
		private boolean updateWhetherOnFire(int msgTime, boolean isOnFire) {
			if (msgTime > this.timestamp) {
				this.timestamp = msgTime;
				this.updateSource = UpdateSource.Message;
				if (isOnFire) {
					// Turning on fire: the current damage stage picks the fire stage, an unknown
					// or undamaged state gives HEATING, and the temperature becomes the default
					// on-fire value.
					if (!(isOnFire())) {
						StandardEntityConstants.Fieryness fierynessEnum = getFierynessEnum();
						if (fierynessEnum == null) {
							this.fieryness = StandardEntityConstants.Fieryness.HEATING.ordinal();
						}
						else {
							switch (fierynessEnum) {
								case UNBURNT:
								case WATER_DAMAGE:
								case MINOR_DAMAGE:
									this.fieryness = StandardEntityConstants.Fieryness.HEATING.ordinal();
									break;
								case MODERATE_DAMAGE:
									this.fieryness = StandardEntityConstants.Fieryness.BURNING.ordinal();
									break;
								case SEVERE_DAMAGE:
									this.fieryness = StandardEntityConstants.Fieryness.INFERNO.ordinal();
									break;
							}
						}
						this.temperature = DEFAULT_ON_FIRE_TEMPERATURE;
					}
				}
				else if (isOnFire()) {
					// Turning off fire: each fire stage becomes its matching damage stage and the
					// temperature is set to zero. getFierynessEnum is non-null here because
					// isOnFire returned true.
					switch (getFierynessEnum()) {
						case HEATING:
							this.fieryness = StandardEntityConstants.Fieryness.MINOR_DAMAGE.ordinal();
							break;
						case BURNING:
							this.fieryness = StandardEntityConstants.Fieryness.MODERATE_DAMAGE.ordinal();
							break;
						case INFERNO:
							this.fieryness = StandardEntityConstants.Fieryness.SEVERE_DAMAGE.ordinal();
							break;
					}
					this.temperature = DEFAULT_FIRESEENAROUND_TEMPERATURE;
				} else if (this.temperature == -1) {
					// Not on fire and no temperature known yet: zero is recorded, so the
					// temperature no longer reads as unknown.
					this.temperature = DEFAULT_FIRESEENAROUND_TEMPERATURE;
				}
				return true;
			}
			return false;
		}

		public int getFieryness() {
			return this.fieryness;
		}
		/**
		 * Maps the stored ordinal to the library enum; returns null while the fieryness is
		 * unknown.
		 */
		public StandardEntityConstants.Fieryness getFierynessEnum() {
			if (this.fieryness == INVALID_VALUE) {
				return null;
			}
			return StandardEntityConstants.Fieryness.values()[this.fieryness];
		}
		/**
		 * An unknown fieryness counts as not on fire; otherwise the library's burning set decides.
		 */
		public boolean isOnFire() {
			if (this.fieryness == INVALID_VALUE) {
				return false;
			}
			return Building.BURNING.contains(getFierynessEnum());
		}
		public boolean isBurntOut() {
			if (this.fieryness == INVALID_VALUE) {
				return false;
			}
			if (getFierynessEnum() == StandardEntityConstants.Fieryness.BURNT_OUT) {
				return true;
			}
			return false;
		}
		public boolean isExtinguished() {
			if (this.fieryness == INVALID_VALUE) {
				return false;
			}
			return EXTINGUISHED.contains(getFierynessEnum());
		}
		/**
		 * An unknown state is treated as safe to enter.
		 */
		public boolean isSafeToEnter() {
			if (this.fieryness == INVALID_VALUE) {
				return true;
			}
			return SAFE_TO_ENTER.contains(getFierynessEnum());
		}
		/**
		 * A building with an unknown state is still worth searching.
		 */
		public boolean isWorthyOfSearch() {
			if (this.fieryness == INVALID_VALUE) {
				return true;
			}
			return WORTH_SEARCH.contains(getFierynessEnum());
		}
		public boolean isEverOnFire() {
			if (this.fieryness == INVALID_VALUE) {
				return false;
			}
			return EVER_ON_FIRE.contains(getFierynessEnum());
		}
		public boolean isNoZeroTemperatureEver() {
			return this.isNoZeroTemperatureEver;
		}
		public int getTemperature() {
			return this.temperature;
		}
		public int getTimestamp() {
			return this.timestamp;
		}

		public UpdateSource getUpdateSource() {
			return this.updateSource;
		}
		public Building getBuilding() {
			return this.building;
		}
		public int getIgnitionTime() {
			return this.ignitionTime;
		}

		/**
		 * True once any update has set a timestamp.
		 */
		public boolean hasBeenUpdated() {
			if (this.timestamp != INVALID_VALUE) {
				return true;
			}

			return false;
		}

		@Override
		public String toString() {
			return "BuildingCondition ["
					+ "timestamp=" + this.timestamp
					+ ", ignitionTime=" + this.ignitionTime
					+ ", updateSource=" + this.updateSource
					+ ", temperature=" + this.temperature
					+ ", fieryness=" + this.fieryness
					+ ", building=" + this.building
					+ ", isNoZeroTemperatureEver=" + this.isNoZeroTemperatureEver + "]";
		}
		/**
		 * Hashes by building only, matching equals.
		 */
		@Override
		public int hashCode() {
			return (this.building == null) ? 0 : this.building.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			BuildingCondition other = (BuildingCondition)obj;
			if (this.building == null) {
				if (other.building != null) {
					return false;
				}
			}
			else if (!this.building.equals(other.building)) {
				return false;
			}
			return true;
		}
	}
}
