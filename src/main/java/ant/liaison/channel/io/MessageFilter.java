/*
 * Suppresses repeated radio reports about the same entity by remembering, per entity ID, the last
 * step a matching report was heard and the last step this agent sent one. update reads the radio
 * receive box to record hearings. Callers ask shouldSend before sending and call sendMessageAbout
 * afterwards. Building-burning and civilian-in-building reports share one timestamp map keyed by
 * entity ID.
 */
package ant.liaison.channel.io;

import ant.AgentContext;
import ant.AntComponent;
import ant.liaison.message.IMessage;
import ant.liaison.message.MBuildingBurning;
import ant.liaison.message.MFindCivilianInBuilding;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * this class is supposed to detect all messages those could be dropped due to
 * repeat or haste.
 */
public class MessageFilter implements AntComponent {

	private static Log log = LogFactory.getLog(MessageFilter.class);

	/**
	 * Minimum gap in steps, checked in shouldSendMessageAbout, between a hearing or a send about
	 * an entity and the next send of the same report kind.
	 */
	private static final int BUILDING_BURNING_NO_REPEAT_TIME = 1;
	private static final int FIND_CIVILIAN_NO_REPEAT_TIME = 1;

	private AgentContext context;
	/**
	 * Holds one record per building or civilian ID; entries are added on hearing or sending and
	 * never removed, so the map grows over the run.
	 */
	private HashMap<EntityID, MessageSimpleRecoder> timeMap;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		timeMap = new HashMap<EntityID, MessageSimpleRecoder>();
	}

	@Override
	public void update() {
		// Agents whose ID value is negative skip recording hearings entirely, so for them only
		// their own sends affect filtering.
		if (context.getHuman().getID().getValue() < 0) {
			return;
		}
		updateFromMessage();
	}

	private void updateFromMessage() {
		for (IMessage msg : context.getAntCommunicationKit()
				.getRadioReceiveBox()) {

			if (msg instanceof MBuildingBurning) {
				MBuildingBurning bb = (MBuildingBurning) msg;
				if (timeMap.containsKey(bb.getBuilding())) {
					// Hearings are stored as the previous step, like the timestamp-1 stamp the
					// receiver puts on radio messages; an existing record keeps its send time.
					timeMap.get(bb.getBuilding()).setReceiveTime(
							context.getTimestamp() - 1);
				} else {
					timeMap.put(bb.getBuilding(), new MessageSimpleRecoder(
							context.getTimestamp() - 1));
				}
			} else if (msg instanceof MFindCivilianInBuilding) {
				MFindCivilianInBuilding fc = (MFindCivilianInBuilding) msg;
				if (timeMap.containsKey(fc.getId())) {
					timeMap.get(fc.getId()).setReceiveTime(
							context.getTimestamp() - 1);
				} else {
					timeMap.put(fc.getId(), new MessageSimpleRecoder(
							context.getTimestamp() - 1));
				}
			}
		}
	}

	/**
	 * Records that this agent sent a report at the current step; call this after sending so that
	 * later shouldSend calls see it.
	 */
	public void sendMessageAbout(IMessage msg) {
		MessageSimpleRecoder msr = null;
		EntityID id = null;
		if (msg instanceof MBuildingBurning) {
			id = ((MBuildingBurning) msg).getBuilding();
			msr = timeMap.get(id);
		} else if (msg instanceof MFindCivilianInBuilding) {
			id = ((MFindCivilianInBuilding) msg).getId();
			msr = timeMap.get(id);
		}
		// A first send about an unseen entity creates a record whose receive time is INVALID_TIME
		// (-1), so only the send time constrains it; other message types get a throwaway record
		// that is not stored.
		if (msr == null) {
			msr = new MessageSimpleRecoder(MessageSimpleRecoder.INVALID_TIME);
			if (id != null) {
				timeMap.put(id, msr);
			}
		}
		msr.setSendTime(context.getTimestamp());
	}

	public boolean shouldSend(IMessage msg) {
		if (msg instanceof MBuildingBurning) {
			return shouldSendMessageAbout(
					((MBuildingBurning) msg).getBuilding(),
					BUILDING_BURNING_NO_REPEAT_TIME);
		} else if (msg instanceof MFindCivilianInBuilding) {
			return shouldSendMessageAbout(
					((MFindCivilianInBuilding) msg).getId(),
					FIND_CIVILIAN_NO_REPEAT_TIME);
		}
		// Message kinds other than these two are never filtered.
		return true;
	}

	private boolean shouldSendMessageAbout(EntityID id, int noRepeatTime) {
		MessageSimpleRecoder msr = timeMap.get(id);
		if (msr == null) {
			return true;
		}
		int now = context.getTimestamp();
		// Both gaps must be long enough. With noRepeatTime 1, a send stamped 9 blocks at step 10
		// (10-9=1 is not > 1) and allows at step 11, while a hearing stamped 9 allows at step 10
		// since 1 >= 1. Records created by a hearing start with send time 0, which passes once now
		// exceeds noRepeatTime.
		if (now - msr.getReceiveTime() >= noRepeatTime
				&& (now - msr.getSendTime() > noRepeatTime)) {
			return true;
		} else {
			return false;
		}
	}

	private static class MessageSimpleRecoder {
		private static final int INVALID_TIME = -1;
		private int receiveTime;
		private int sendTime;

		public MessageSimpleRecoder(int receiveTime) {
			this.receiveTime = receiveTime;
		}

		public int getReceiveTime() {
			return receiveTime;
		}

		public void setReceiveTime(int receiveTime) {
			this.receiveTime = receiveTime;
		}

		public int getSendTime() {
			return sendTime;
		}

		public void setSendTime(int sendTime) {
			this.sendTime = sendTime;
		}
	}
}
