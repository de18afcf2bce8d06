/*
 * Records, for each building, the steps at which this agent's own extinguish commands targeted it.
 * It also keeps a running water total per building: the water from those commands, plus the full
 * fire power for each voice message from another agent saying it is extinguishing that building.
 * update looks at the command from the previous step. getBuildingWaterQuanatityMap returns the map
 * itself, so changes made through it are seen by later updates.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.agent.command.AntCommand;
import ant.agent.command.AntExtinguish;
import ant.liaison.message.IMessage;
import ant.liaison.message.MVoiceExtinguishBuilding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 记录我灭过哪些建筑(每次灭火的时间), 以及洒到各建筑上还没被FireSimulatorComponent用来降温的水
 * (我的灭火命令, 以及别的消防员语音说正在灭的建筑)
 */
public class ExtinguishRecordComponent implements AntComponent {

	private static final Log log = LogFactory.getLog(ExtinguishRecordComponent.class);

	private AgentContext context;
	/**
	 * The amount credited for each heard MVoiceExtinguishBuilding, since that message carries no
	 * water amount.
	 */
	private int maxPower;
	private Map<EntityID, BuildingExtinguishRecord> records;
	private Map<EntityID, WaterQuantity> buildingWaterQuanatityMap;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.maxPower = ConfigKey.getFireMaxPower(context.getConfig());
		this.records = new HashMap<EntityID, BuildingExtinguishRecord>();
		this.buildingWaterQuanatityMap = new HashMap<EntityID, WaterQuantity>();
	}

	@Override
	public void update() {
		int lastTime = context.getTimestamp() - 1;
		AntCommand command = context.getCommands().get(lastTime);
		// Only an extinguish command adds a time and water; any other command from the previous
		// step records nothing.
		if (command instanceof AntExtinguish) {
			AntExtinguish extinguish = (AntExtinguish) command;
			BuildingExtinguishRecord record = records.get(extinguish.getTarget());
			if (record == null) {
				record = new BuildingExtinguishRecord();
				records.put(extinguish.getTarget(), record);
			}
			record.extinguishTimes.add(lastTime);
			addWater(extinguish.getTarget(), extinguish.getWater());
		}
		for (IMessage msg : context.getAntCommunicationKit().getVoiceReceiveBox()) {
			// Skips this agent's own voice messages, whose water was already added from its
			// command above.
			if (msg instanceof MVoiceExtinguishBuilding && !context.getAgentID().equals(msg.getSender())) {
				addWater(((MVoiceExtinguishBuilding) msg).getBuilding(), maxPower);
			}
		}
	}

	private void addWater(EntityID building, int water) {
		WaterQuantity wq = buildingWaterQuanatityMap.get(building);
		if (wq == null) {
			buildingWaterQuanatityMap.put(building, new WaterQuantity(water));
		} else {
			// Quantities only grow here: 500 from this agent's command plus one heard message at a
			// max power of 1000 gives 1500.
			wq.setQuantity(wq.getQuantity() + water);
		}
	}

	/**
	 * @return null if I never extinguished the building
	 */
	public BuildingExtinguishRecord getExtinguishRecord(EntityID building) {
		return records.get(building);
	}

	public Map<EntityID, WaterQuantity> getBuildingWaterQuanatityMap() {
		return buildingWaterQuanatityMap;
	}

	public static class BuildingExtinguishRecord {
		private final List<Integer> extinguishTimes = new ArrayList<Integer>();

		/**
		 * @return how many times I extinguished the building at or after the time it was last observed
		 */
		public int getExtinguishCountSinceLastUpdate(int conditionTimestamp) {
			// Counts the times at or after conditionTimestamp: times 10, 12 and 15 with 12 give 2.
			int count = 0;
			for (int time : extinguishTimes) {
				if (time >= conditionTimestamp) {
					count++;
				}
			}
			return count;
		}
	}

	public static class WaterQuantity {
		private int quantity;

		public WaterQuantity(int quantity) {
			this.quantity = quantity;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
	}
}
