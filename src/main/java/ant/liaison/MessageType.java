/*
 * Lists every kind of message the agents exchange and binds each to its message class, a send
 * priority, a voice-only flag, the agent kind that accepts it and the channel users that receive
 * it. A constant's ordinal is the type code that SingleMessageCodec writes in front of each
 * message, so sender and receiver must share this exact order. The static getters lazily compute,
 * from the constant list, the bit width of that type code for all types and for the leading run of
 * non-voice types, plus the size of that run.
 */
package ant.liaison;

import ant.liaison.channel.assign.ChannelUserInfo;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentBuildingLocation;
import ant.liaison.message.MAgentBuried;
import ant.liaison.message.MAgentLocation;
import ant.liaison.message.MAgentRescued;
import ant.liaison.message.MAgentRoadCorLocation;
import ant.liaison.message.MAgentRoadLocation;
import ant.liaison.message.MBuildingBurning;
import ant.liaison.message.MBuildingCivilian;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MFindCivilianInBuilding;
import ant.liaison.message.MFindCivilianOnRoad;
import ant.liaison.message.MJigsawApplication;
import ant.liaison.message.MJigsawDoing;
import ant.liaison.message.MOutOfWater;
import ant.liaison.message.MRescueAgentStart;
import ant.liaison.message.MRescueCivilianStart;
import ant.liaison.message.MRescueNextOrder;
import ant.liaison.message.MRescueOrder;
import ant.liaison.message.MRescueOrderUnreachable;
import ant.liaison.message.MRescueUnreachNear;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MStuckInBuilding;
import ant.liaison.message.MStuckInRoad;
import ant.liaison.message.MTargeBuildingUnreachable;
import ant.liaison.message.MVoiceAgentBuried;
import ant.liaison.message.MVoiceAgentBuriedSimple;
import ant.liaison.message.MVoiceAgentStuckInBuilding;
import ant.liaison.message.MVoiceAgentStuckInRoad;
import ant.liaison.message.MVoiceConfirmBuilding;
import ant.liaison.message.MVoiceExtinguishBuilding;
import ant.liaison.message.MVoiceGoingToBuilding;
import ant.liaison.message.MVoiceHearCivHelp;
import ant.liaison.message.MVoiceRescuingCivilian;
import ant.liaison.message.MZ_DeprecatedPoliceForceRefugeAcception;
import ant.liaison.message.MZ_DeprecatedPoliceForceRescueAgentAcception;

/**
 * Every constant that is not voice-only must come before the first voice-only one. _calc counts
 * only the run before the first voice-only constant, and a decoder in non-voice mode rejects any
 * code at or past that count. Here that run is the 26 constants from AgentLocation to
 * PFRescueAgentAcception, so its codes are 0 to 25.
 */
public enum MessageType {
	/**
	 * The constructor raises a priority of 0 to 1, so these location messages end up with the
	 * lowest allowed priority.
	 */
	AgentLocation(MAgentLocation.class, 0, false, MessageAcceptor.All),
	AgentBuildingLocation(MAgentBuildingLocation.class, 0, false, MessageAcceptor.All),
	AgentRoadLocation(MAgentRoadLocation.class, 0, false, MessageAcceptor.All),
	AgentRoadCorLocation(MAgentRoadCorLocation.class, 0, false, MessageAcceptor.All),

	AgentBuried(MAgentBuried.class, 1, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM,
			ChannelUserInfo.POLICE_FORCE),
	BuildingBurning(MBuildingBurning.class, 2, false, MessageAcceptor.All),
	FindCivilianInBuilding(MFindCivilianInBuilding.class, 2, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM,
			ChannelUserInfo.POLICE_FORCE),
	FindCivilianOnRoad(MFindCivilianOnRoad.class, 2, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),

	RescueUnreachable(MRescueUnreachable.class, 3, false, MessageAcceptor.All, ChannelUserInfo.POLICE_FORCE),
	RescueUnreachNear(MRescueUnreachNear.class, 2, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	RescueOrderUnreachable(MRescueOrderUnreachable.class, 2, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	RescueOrder(MRescueOrder.class, 2, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	RescueNextOrder(MRescueNextOrder.class, 2, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),

	RescueCivilianStart(MRescueCivilianStart.class, 0, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	RescueAgentStart(MRescueAgentStart.class, 0, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	CivilianRescued(MCivilianRescued.class, 1, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	AgentRescued(MAgentRescued.class, 1, false, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	StuckInRoad(MStuckInRoad.class, 1, false, MessageAcceptor.All, ChannelUserInfo.POLICE_FORCE),
	StuckInBuilding(MStuckInBuilding.class, 1, false, MessageAcceptor.All, ChannelUserInfo.POLICE_FORCE),

	TargeBuildingUnreachable(MTargeBuildingUnreachable.class, 3, false, MessageAcceptor.All,
			ChannelUserInfo.POLICE_FORCE),

	JigsawApplication(MJigsawApplication.class, 0, false, MessageAcceptor.PoliceForce, ChannelUserInfo.POLICE_FORCE),
	JigsawDoing(MJigsawDoing.class, 1, false, MessageAcceptor.PoliceForce, ChannelUserInfo.POLICE_FORCE),

	OutOfWater(MOutOfWater.class, 0, false, MessageAcceptor.All, ChannelUserInfo.FIRE_BRIGADE),

	BuildingCivilian(MBuildingCivilian.class, 3, false, MessageAcceptor.All),
	PFRefugeAcception(MZ_DeprecatedPoliceForceRefugeAcception.class, 0, false, MessageAcceptor.All,
			ChannelUserInfo.POLICE_FORCE),
	PFRescueAgentAcception(MZ_DeprecatedPoliceForceRescueAgentAcception.class, 0, false, MessageAcceptor.All,
			ChannelUserInfo.POLICE_FORCE),
	VoiceRescuingCivilian(MVoiceRescuingCivilian.class, 3, true, MessageAcceptor.All, ChannelUserInfo.AMBULANCE_TEAM),
	VoiceExtinguishBuilding(MVoiceExtinguishBuilding.class, 1, true, MessageAcceptor.All, ChannelUserInfo.FIRE_BRIGADE),
	VoiceConfirmBuilding(MVoiceConfirmBuilding.class, 1, true, MessageAcceptor.All, ChannelUserInfo.FIRE_BRIGADE),
	VoiceAgentBuried(MVoiceAgentBuried.class, 0, true, MessageAcceptor.All),
	VoiceAgentBuriedSimple(MVoiceAgentBuriedSimple.class, 0, true, MessageAcceptor.All),
	VoiceAgentStuckInBuilding(MVoiceAgentStuckInBuilding.class, 0, true, MessageAcceptor.All,
			ChannelUserInfo.POLICE_FORCE),
	VoiceAgentStuckInRoad(MVoiceAgentStuckInRoad.class, 0, true, MessageAcceptor.All, ChannelUserInfo.POLICE_FORCE),
	VoiceGoingToBuilding(MVoiceGoingToBuilding.class, 0, true, MessageAcceptor.All, ChannelUserInfo.POLICE_FORCE),
	VoiceHearCivHelp(MVoiceHearCivHelp.class, 0, true, MessageAcceptor.All), CivilianMessage(
			AbstractCivilianMessage.class, 3, true, MessageAcceptor.All);

	/**
	 * Matched through MessagePropertyCodecComponent.ignoreMessage. MultiMessageCodec refuses to
	 * encode a type whose acceptor is ignored, and SingleMessageCodec decodes such a type to null.
	 */
	public enum MessageAcceptor {
		PoliceForce, FireBridge, AmbulanceTeam, All;
	}

	public static final int MAX_PRIORITY = 5;
	/**
	 * These three values are filled together by _calc on the first call to any of the three static
	 * getters, and are kept from then on.
	 */
	private static Integer allTypeBitLength = null;
	private static Integer noVoiceTypeBitLength = null;
	private static Integer noVoiceOnlyMessageCount = null;

	private Class<? extends IMessage> bindClazz;
	private int priority;
	private boolean isVoiceOnly = false;
	private ChannelUserInfo[] receivers;
	private MessageAcceptor acceptor;

	/**
	 * An empty receivers list means every ChannelUserInfo value, so a constant such as
	 * AgentLocation that names no receivers goes to all channel users.
	 */
	private MessageType(Class<? extends IMessage> clazz, int priority, boolean isVoiceOnly, MessageAcceptor acceptor,
			ChannelUserInfo... receivers) {
		this.acceptor = acceptor;
		bindClazz = clazz;
		// Clamps the priority into 1..MAX_PRIORITY: 0 becomes 1, 3 stays 3, and anything above 5
		// becomes 5.
		this.priority = Math.max(1, Math.min(MAX_PRIORITY, priority));
		this.receivers = receivers;
		this.isVoiceOnly = isVoiceOnly;
		if (receivers == null || receivers.length == 0) {
			this.receivers = ChannelUserInfo.values();
		}
	}

	public final Class<? extends IMessage> getBindClazz() {
		return bindClazz;
	}

	public int getPriority() {
		return priority;
	}

	public ChannelUserInfo[] getReceivers() {
		return receivers;
	}

	public boolean isVoiceOnly() {
		return isVoiceOnly;
	}

	public static final int getNoVoiceTypeBitLength() {
		if (noVoiceTypeBitLength == null) {
			_calc();
		}
		return noVoiceTypeBitLength;
	}

	public static final int getNoVoiceOnlyMessageCount() {
		if (noVoiceOnlyMessageCount == null) {
			_calc();
		}
		return noVoiceOnlyMessageCount;
	}

	public static final int getAllTypeBitLength() {
		if (allTypeBitLength == null) {
			_calc();
		}
		return allTypeBitLength;
	}

	/**
	 * Computes all three cached values in one pass. Because the loop stops at the first voice-only
	 * constant, the non-voice count is the length of the leading run, not the total number of
	 * non-voice constants. With the current 36 constants, allTypeBitLength is derived from 36 and
	 * noVoiceTypeBitLength from 26.
	 */
	private static final void _calc() {
		// all
		allTypeBitLength = BitCodecUtils.upperBitLength(values().length);
		// novoice
		int count = 0;
		for (MessageType mt : values()) {
			if (mt.isVoiceOnly) {
				break;
			}
			count++;
		}
		noVoiceOnlyMessageCount = count;
		noVoiceTypeBitLength = BitCodecUtils.upperBitLength(count);
	}

	public MessageAcceptor getAcceptor() {
		return acceptor;
	}
}
