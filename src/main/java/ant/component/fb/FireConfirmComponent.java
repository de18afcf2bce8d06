/*
 * Tracks which fire brigade agents are on their way to check a burning building, and uses that to
 * decide whether this agent should go itself. Records come from other agents' voice confirmation
 * messages and from this agent's own decision, and are stored first by building and then by
 * executor. update is meant to run once per step: it drops a building's records when its condition
 * was refreshed recently, adds records from the voice inbox, then moves expired records to
 * TimeOut. initial must run first, because it fetches the components the other methods use.
 */
package ant.component.fb;

import ant.AbstractAntCommunicationKit;
import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.fb.ExtinguishRecordComponent.BuildingExtinguishRecord;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.BuildingConditionComponent.BuildingCondition;
import ant.liaison.message.IMessage;
import ant.liaison.message.MVoiceConfirmBuilding;
import ant.map.component.StaticCityGraphComponent;
import ant.map.objects.RouteResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

/**
 * 火隐患建筑要出动增援的消防员会在语言频道上发出确认火情的信息. 他们会移动到该建筑 灭火直到建筑更新. 根据确认得到的火情更新该建筑情况. 建立该组件的信息库
 *
 */
public class FireConfirmComponent implements AntComponent {

	/**
	 * Every record starts as Confirming, and ConfirmRecord.update is the only code shown that
	 * changes it, always to TimeOut.
	 */
	public enum ConfirmState {
		/**
		 * 有单位正在确认
		 */
		Confirming,
		/**
		 * 有单位正在确认, 并且灭过火
		 */
		Confirmed,
		/**
		 * 有单位本来在确认, 但是时间超限
		 */
		TimeOut
	}

	private static Log log = LogFactory.getLog(FireConfirmComponent.class);

	/**
	 * Used by calNeedConfirmTime, which turns route distance into steps as 2 * distance / 40000,
	 * limited to the range 1 to 15.
	 */
	private static final double AGENT_MAX_MOVE_PER_STEP = 40000.0;
	private static final double CONFIRM_TIME_COEFFICIENT = 2.0;
	private static final int MAX_NEED_CONFIRM_TIME = 15;
	private static final int RECENT_UPDATE_TIME = 2;
	/**
	 * 等火情建筑更新时限
	 */
	private static final int CONDITION_RECENT_LEVEL_MAX = 5;
	/**
	 * Together these set how much extinguishing this agent must already have done before it is
	 * sent to confirm.
	 */
	private static final double COEFFICIENT_EXTINGUISH_TIME = 0.5;
	private static final int COMMAND_MAX = 4;

	/**
	 * An agent closer than this to a building that someone else is confirming stays away from it.
	 */
	private static final double CONFIRM_ALONE_DISTANCE = 100000.0;

	private AgentContext context;
	private int maxPower;
	private Human me;
	private AbstractAntCommunicationKit cmu;
	private BuildingConditionComponent bcc;
	private ExtinguishRecordComponent erc;
	private StaticCityGraphComponent scg;

	// 放buildingConfirmRecord的Map
	private Map<EntityID, Map<EntityID, ConfirmRecord>> confirmRecordMap;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.maxPower = ConfigKey.getFireMaxPower(context.getConfig());
		this.me = context.getHuman();
		this.bcc = (BuildingConditionComponent) context.getAntComponentKit()
				.getAntComponent(BuildingConditionComponent.class);
		this.erc = (ExtinguishRecordComponent) context.getAntComponentKit()
				.getAntComponent(ExtinguishRecordComponent.class);
		this.scg = context.getAntComponentKit().getStaticCityGraphComponent();
		this.cmu = context.getAntCommunicationKit();
		this.confirmRecordMap = new HashMap<EntityID, Map<EntityID, ConfirmRecord>>();
	}

	@Override
	public void update() {
		// 建筑信息刚更新过(或记录为空), 移除该建筑的confirm记录
		Iterator<Entry<EntityID, Map<EntityID, ConfirmRecord>>> it = confirmRecordMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<EntityID, Map<EntityID, ConfirmRecord>> entry = it.next();
			Map<EntityID, ConfirmRecord> map = entry.getValue();

			// A building with no records is removed, and so is a building where any record's
			// condition is at most 2 steps old. For example, at step 30 a condition stamped 28
			// removes every record of that building.
			boolean shouldClear = map.isEmpty();
			for (ConfirmRecord cr : map.values()) {
				BuildingCondition bc = cr.getConfirmTarget();
				int dt = context.getTimestamp() - bc.getTimestamp();
				if (dt <= RECENT_UPDATE_TIME) {
					shouldClear = true;
					break;
				}
			}
			if (shouldClear) {
				map.clear();
				it.remove();
			}
		}

		// 从消息中添加信息
		for (IMessage msg : cmu.getVoiceReceiveBox()) {
			// This agent's own messages are skipped because addSelfConfirmRecord records it
			// directly. A later message from the same sender replaces that sender's earlier
			// record, since records are keyed by executor.
			if (msg instanceof MVoiceConfirmBuilding && !msg.getSender().equals(context.getAgentID())) {
				addConfirmRecord((MVoiceConfirmBuilding) msg);
			}
		}

		// 更新确认信息
		for (Map<EntityID, ConfirmRecord> map : confirmRecordMap.values()) {
			for (ConfirmRecord cr : map.values()) {
				cr.update(context.getTimestamp());
			}
		}
	}

	/**
	 * 指派给我移动去确认建筑信息
	 */
	public boolean shouldConfirmBuildingCondition(FireBuilding fireBuilding) {
		// Decides in order: stay away if another agent is confirming nearby, then judge by how old
		// the condition is, then look at this agent's own extinguishing history.
		Building b = fireBuilding.getBuilding();
		EntityID bid = b.getID();

		// 别人已经在确认, 而且距离较近, 就别去了
		if (!amIConfirming(bid) && isBuildingInConfirmingState(bid)) {
			// Distance is measured in a straight line. This check only applies when another record
			// is Confirming and this agent has no Confirming record of its own.
			if (Math.hypot(b.getX() - me.getX(), b.getY() - me.getY()) < CONFIRM_ALONE_DISTANCE) {
				return false;
			}
		}

		// If the condition is 0 or 1 steps old the agent stays, if it is more than 5 steps old the
		// agent goes, and from 2 to 5 steps old the decision falls through to the extinguish
		// record.
		int timeNow = context.getTimestamp();
		BuildingCondition bc = fireBuilding.getCondition();
		int bcTime = bc.getTimestamp();

		// 建筑更新的太频繁, 就不去了
		if (timeNow - bcTime <= 1) {
			return false;
		}
		// 信息更新不频繁了, 那就去呗
		if (timeNow - bcTime > CONDITION_RECENT_LEVEL_MAX) {
			return true;
		}

		// Example: with 3000 water needed and maxPower 1000, needExtinguishCount is 3 and the
		// threshold is min(1.5, 4) = 1.5. So two or more extinguish counts since the condition's
		// timestamp send this agent, and one count does not.
		BuildingExtinguishRecord record = erc.getExtinguishRecord(bid);
		if (record == null) {
			// 如果我没灭过, 也不能指派给我呀
			return false;
		}

		// 我灭这一会儿的时间
		double needExtinguishCount = fireBuilding.getWaterQuantityToExtinguish() / maxPower;
		// 如果灭不了这么久
		if (record.getExtinguishCountSinceLastUpdate(bcTime) > Math.min(needExtinguishCount * COEFFICIENT_EXTINGUISH_TIME,
				COMMAND_MAX)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void print() {
		String info = "confirmRecordMap:" + confirmRecordMap.size();
		Iterator<Entry<EntityID, Map<EntityID, ConfirmRecord>>> it = confirmRecordMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<EntityID, Map<EntityID, ConfirmRecord>> entry = it.next();
			Map<EntityID, ConfirmRecord> map = entry.getValue();
			info += "\n" + entry.getKey() + " " + map.size() + " ";
			int timeOutRecordCount = 0;
			for (ConfirmRecord cr : map.values()) {
				if (cr.getState() == ConfirmState.TimeOut) {
					++timeOutRecordCount;
				}
				info += "\n" + "\t" + cr;
			}
			info += "\n" + "timeOutRecordCount:" + timeOutRecordCount;
		}
		if (!confirmRecordMap.isEmpty()) {
			log.info(info);
		}
	}

	/**
	 * 从消息中读取, 有单位说在确认火情
	 */
	private void addConfirmRecord(MVoiceConfirmBuilding msg) {
		// The start time is the message's timestamp and the route starts at the sender's reported
		// position, so the deadline is counted from when the sender spoke.
		EntityID executor = msg.getSender();
		EntityID bid = msg.getBuilding(); // 目标建筑
		BuildingCondition bc = bcc.getBuildingCondition(bid);
		Map<EntityID, ConfirmRecord> records = getBuildingConfirmRecords(bid);
		int needConfirmTime = calNeedConfirmTime(msg.getPosition(), bid);

		ConfirmRecord record = new ConfirmRecord(executor, msg.getTimestamp(), bc, needConfirmTime);
		records.put(executor, record);
	}

	/**
	 * 我自己去确认了, 记录
	 */
	public void addSelfConfirmRecord(EntityID bid) {
		// Same as for a received message, but starts at the current step and at this agent's
		// current position.
		EntityID myID = context.getAgentID();
		BuildingCondition bc = bcc.getBuildingCondition(bid);
		Map<EntityID, ConfirmRecord> records = getBuildingConfirmRecords(bid);
		int needConfirmTime = calNeedConfirmTime(context.getHuman().getPosition((WorldModel) context.getWorld()).getID(),
				bid);

		ConfirmRecord record = new ConfirmRecord(myID, context.getTimestamp(), bc, needConfirmTime);
		records.put(myID, record);
	}

	/**
	 * Creates and stores an empty map for the building on first use, so callers can put into the
	 * result directly.
	 */
	private Map<EntityID, ConfirmRecord> getBuildingConfirmRecords(EntityID buildingID) {
		Map<EntityID, ConfirmRecord> rv = confirmRecordMap.get(buildingID);
		if (rv == null) {
			rv = new HashMap<EntityID, FireConfirmComponent.ConfirmRecord>();
			confirmRecordMap.put(buildingID, rv);
		}
		return rv;
	}

	private int calNeedConfirmTime(EntityID from, EntityID target) {
		// Examples: a 100000 route gives 2 * 100000 / 40000 = 5 steps, a 10000 route gives 0.5,
		// which is below 2 and becomes 1, and a 400000 route gives 20, which is capped at 15.
		// Values from 2 to 15 are truncated.
		RouteResult route = scg.getStaticMoveRouteExt(from, target);
		if (!route.hasAcceptableRoute()) {
			log.error("route == null!");
			// With 0 steps, the record becomes TimeOut on the first update after its start step.
			return 0; // 结果是route null表示猜不到, 确认花0时间(实际上已经失败了)
		}

		double maxCost = CONFIRM_TIME_COEFFICIENT * route.getDistance() / AGENT_MAX_MOVE_PER_STEP;
		if (maxCost < CONFIRM_TIME_COEFFICIENT) {
			return 1;
		} else if (maxCost > MAX_NEED_CONFIRM_TIME) {
			return MAX_NEED_CONFIRM_TIME;
		} else {
			return (int) maxCost;
		}
	}

	/**
	 * 我是否正在确认火情
	 */
	public boolean amIConfirming(EntityID buildingID) {
		Map<EntityID, ConfirmRecord> map = confirmRecordMap.get(buildingID);
		if (map == null) {
			return false;
		}
		ConfirmRecord record = map.get(context.getAgentID());
		if (record != null && record.getState() == ConfirmState.Confirming) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike amIConfirming, this counts a Confirming record from any executor, including this
	 * agent.
	 */
	public boolean isBuildingInConfirmingState(EntityID buildingID) {
		Map<EntityID, ConfirmRecord> map = confirmRecordMap.get(buildingID);
		if (map == null) {
			return false;
		}
		for (ConfirmRecord cr : map.values()) {
			if (cr.getState() == ConfirmState.Confirming) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One executor's trip to one building, together with the building condition it was sent to
	 * confirm and the deadline for reaching it.
	 */
	public static class ConfirmRecord {
		// 执行人ID
		private EntityID executor;
		// 火情信息来源（火情信息 目标建筑ID + 更新时间 + 温度）
		private BuildingCondition confirmTarget;
		// 开始去确认的时间
		private int startConfirmTime;
		// 确认的结果
		private ConfirmState state;
		// 预计确认过程的时间
		private int needConfirmTime;

		public ConfirmRecord(EntityID executor, int startConfirmTime, BuildingCondition confirmTarget,
				int needConfirmTime) {
			this.executor = executor;
			this.startConfirmTime = startConfirmTime;
			this.confirmTarget = confirmTarget;
			this.needConfirmTime = needConfirmTime;
			this.state = ConfirmState.Confirming;
		}

		/**
		 * 时间过了, 确认时限到了就算确认完了
		 */
		public void update(int now) {
			// The comparison is strict: with a start of 10 and 5 needed steps, the record is
			// Confirming through step 15 and TimeOut from step 16. Nothing shown moves it back.
			if (now > startConfirmTime + needConfirmTime) {
				state = ConfirmState.TimeOut;
			}
		}

		public ConfirmState getState() {
			return state;
		}

		public BuildingCondition getConfirmTarget() {
			return confirmTarget;
		}

		public EntityID getExecutor() {
			return executor;
		}

		public int getStartConfirmTime() {
			return startConfirmTime;
		}

		/**
		 * Equality and the hash use only the target condition and the executor. Start time, state
		 * and needed time are ignored.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((confirmTarget == null) ? 0 : confirmTarget.hashCode());
			result = prime * result + ((executor == null) ? 0 : executor.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ConfirmRecord other = (ConfirmRecord) obj;
			if (confirmTarget == null) {
				if (other.confirmTarget != null)
					return false;
			} else if (!confirmTarget.equals(other.confirmTarget))
				return false;
			if (executor == null) {
				if (other.executor != null)
					return false;
			} else if (!executor.equals(other.executor))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "ConfirmRecord [state=" + state + ", executor=" + executor + ", confirmTarget="
					+ confirmTarget.getBuilding() + ", startConfirmTime=" + startConfirmTime + ", needConfirmTime="
					+ needConfirmTime + "]";
		}

	}

}
