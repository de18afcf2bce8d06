/*
 * Keeps the list of fire brigades still able to fight fire. Each update reads MOutOfWater messages
 * from the radio and voice boxes and drops reports older than OUT_OF_WATER_TIME. It then takes
 * JamComponent's active fire brigades, removes those with a recent report and sorts the rest by
 * ID. The list is rebuilt on every update and is empty before the first one.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.universal.JamComponent;
import ant.liaison.message.IMessage;
import ant.liaison.message.MOutOfWater;
import ant.utils.comparator.EntityIDComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 还能灭火的消防员: JamComponent认为活动(没被埋, 没被困)的, 并且最近没有说过自己没水了(MOutOfWater), 按ID排序
 */
public class ActiveFireBrigadeComponent implements AntComponent {

	private static final Log log = LogFactory.getLog(ActiveFireBrigadeComponent.class);

	/** 说没水之后这么多个时钟内算作去加水了 */
	private static final int OUT_OF_WATER_TIME = 15;

	private AgentContext context;
	private JamComponent jam;
	/**
	 * Maps each sender to the newest timestamp among its MOutOfWater messages; an older message
	 * never replaces a newer one.
	 */
	private Map<EntityID, Integer> outOfWaterTimes;
	private List<EntityID> activeFireBrigades;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.jam = (JamComponent) context.getAntComponentKit().getAntComponent(JamComponent.class);
		this.outOfWaterTimes = new HashMap<EntityID, Integer>();
		this.activeFireBrigades = new ArrayList<EntityID>();
	}

	@Override
	public void update() {
		readOutOfWater(context.getAntCommunicationKit().getRadioReceiveBox());
		readOutOfWater(context.getAntCommunicationKit().getVoiceReceiveBox());
		Iterator<Integer> it = outOfWaterTimes.values().iterator();
		while (it.hasNext()) {
			// A report is dropped once it is more than 15 steps old: a brigade reported at 100 is
			// still excluded at 115 and counts as active again at 116.
			if (context.getTimestamp() - it.next() > OUT_OF_WATER_TIME) {
				it.remove();
			}
		}
		activeFireBrigades = jam.getActiveAgentsOfType(StandardEntityURN.FIRE_BRIGADE);
		activeFireBrigades.removeAll(outOfWaterTimes.keySet());
		Collections.sort(activeFireBrigades, new EntityIDComparator());
	}

	private void readOutOfWater(Set<IMessage> messages) {
		for (IMessage msg : messages) {
			if (msg instanceof MOutOfWater) {
				Integer time = outOfWaterTimes.get(msg.getSender());
				if (time == null || time < msg.getTimestamp()) {
					outOfWaterTimes.put(msg.getSender(), msg.getTimestamp());
				}
			}
		}
	}

	public List<EntityID> getActiveFireBrigades() {
		return activeFireBrigades;
	}
}
