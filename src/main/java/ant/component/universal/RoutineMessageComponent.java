/*
 * Sends this agent's routine report each cycle, from the configured ignore time on and once its
 * position is known. The report depends on where the agent stands: buried in a building, in a
 * building, or on a road. Afterwards, every building whose properties changed this cycle and that
 * is burning with a known temperature is reported. send() routes a message to radio, or to voice
 * when the communication kit reports no radio.
 */
package ant.component.universal;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.behavior.PFBehavior;
import ant.liaison.channel.assign.ChannelAssignResult.BandwidthLevel;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentBuildingLocation;
import ant.liaison.message.MAgentBuried;
import ant.liaison.message.MAgentRoadCorLocation;
import ant.liaison.message.MAgentRoadLocation;
import ant.liaison.message.MBuildingBurning;
import ant.liaison.message.MVoiceAgentBuried;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 每个周期发送本agent的例行消息: 被埋时发送被埋状态(radio: MAgentBuried, voice: MVoiceAgentBuried),
 * 否则发送自己的位置(建筑: MAgentBuildingLocation, 道路: MAgentRoadCorLocation, 带宽不足时用较轻的MAgentRoadLocation),
 * 以及视野内状态有变化的着火建筑(MBuildingBurning)。没有radio信道时, radio消息改用voice发送。
 */
public class RoutineMessageComponent extends AbstractMessageProducerComponent {
	private static final Log log = LogFactory.getLog(RoutineMessageComponent.class);

	/**
	 * Building and its listed subtypes; used both for changed-entity lookups and for the
	 * fire-in-sight check.
	 */
	private static final StandardEntityURN[] BUILDING_URNS = { StandardEntityURN.BUILDING,
			StandardEntityURN.AMBULANCE_CENTRE, StandardEntityURN.FIRE_STATION, StandardEntityURN.POLICE_OFFICE,
			StandardEntityURN.REFUGE };

	private AgentContext context;
	private StandardWorldModel world;
	private ChangeSetDetailComponent csd;
	/**
	 * Cycles before which nothing is sent, read from config.
	 */
	private int ignoreTime;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		this.csd = context.getAntComponentKit().getChangeSetDetailComponent();
		this.ignoreTime = ConfigKey.getIgnoreTime(context.getConfig());
	}

	@Override
	public void update() {
		Human me = context.getHuman();
		// Also skips when the position is undefined, since the reports below need the current
		// area.
		if (context.getTimestamp() < ignoreTime || !me.isPositionDefined()) {
			return;
		}
		StandardEntity here = world.getEntity(me.getPosition());
		if (here instanceof Building) {
			Building b = (Building) here;
			boolean civilianInBuilding = context.getBehavior().seeCivilianIn(b);
			boolean onFire = isOnFire(b);
			if (me.isBuriednessDefined() && me.getBuriedness() > 0) {
				// The buried state always goes by voice so that agents nearby hear it; radio is
				// added only when a channel exists.
				if (!context.getAntCommunicationKit().isNoRadio()) {
					addRadioMessage(new MAgentBuried(me.getHP(), me.getDamage(), me.getBuriedness(), b.getID(),
							civilianInBuilding, onFire));
				}
				addVoiceMessage(new MVoiceAgentBuried(me.getHP(), me.getDamage(), me.getBuriedness(), me.getID(),
						b.getID(), civilianInBuilding, onFire));
			} else {
				send(new MAgentBuildingLocation(b.getID(), civilianInBuilding, onFire));
			}
		} else if (here instanceof Road) {
			Road r = (Road) here;
			boolean blockadeSeen = !PFBehavior.isRoadClean(world, r);
			// Poor or Low bandwidth uses the road-only message. Otherwise the agent's coordinates
			// are included, along with a flag that is true when no civilian is in sight.
			if (isBandwidthLow()) {
				send(new MAgentRoadLocation(r.getID(), isFireSeenAround(), blockadeSeen));
			} else {
				send(new MAgentRoadCorLocation(r, me.getX(), me.getY(), isFireSeenAround(), blockadeSeen,
						csd.getEntitiesInSight(StandardEntityURN.CIVILIAN).isEmpty()));
			}
		} else {
			log.warn("@" + context.getTimestamp() + " not in an area: " + here);
		}
		// Runs in every case above, including when buried or not in an area.
		for (StandardEntityURN urn : BUILDING_URNS) {
			for (StandardEntity e : csd.getChangedEntities(urn).values()) {
				Building b = (Building) e;
				// Temperature must be defined because it is part of the message.
				if (isOnFire(b) && b.isTemperatureDefined()) {
					send(new MBuildingBurning(b.getID(), b.getFieryness(), b.getTemperature()));
				}
			}
		}
	}

	/** radio, or voice when there is no radio channel */
	private void send(IMessage msg) {
		if (context.getAntCommunicationKit().isNoRadio()) {
			addVoiceMessage(msg);
		} else {
			addRadioMessage(msg);
		}
	}

	private boolean isBandwidthLow() {
		BandwidthLevel level = context.getAntCommunicationKit().getBandwidthLevel();
		// None and Unknown are not counted as low here, so they get the fuller road message.
		return level == BandwidthLevel.Poor || level == BandwidthLevel.Low;
	}

	private boolean isFireSeenAround() {
		for (StandardEntity e : csd.getEntitiesInSight(BUILDING_URNS)) {
			if (isOnFire((Building) e)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOnFire(Building b) {
		// Fieryness is checked as defined first, so isOnFire is only asked when the value is
		// known.
		return b.isFierynessDefined() && b.isOnFire();
	}
}
