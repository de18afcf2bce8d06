package ant.liaison.channel.detect;

import ant.liaison.channel.ChannelComparator;
import ant.liaison.channel.RadioChannel;
import ant.utils.comparator.EntityIDComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.worldmodel.EntityID;

/**
 * Make it possible for agents to share the workload of testing channel
 * 
 * Each of the agents has the same length of RadioChannels
 * The clients know how many channels they can subscribe
 */
public class DetectorAssigner {

	private static Log log = LogFactory.getLog(DetectorAssigner.class);
	/**
	 * List of agents
	 */
	private ArrayList<EntityID> agents;
	/**
	 * List of radioChannels
	 */
	private ArrayList<RadioChannel> radioChannels;

	/**
	 * How many channels can be subscribed by each of the agent
	 */
	private int subscribeMax;
	/**
	 * The assign result, <Agent to RadioChannel>
	 */
	private HashMap<EntityID, ArrayList<RadioChannel>> agentToChannelsMap;
	/**
	 * The assign result, <RadioChannel to Client>
	 */
	private HashMap<RadioChannel, ArrayList<EntityID>> channelToAgentsMap;

	public DetectorAssigner(ArrayList<EntityID> agents, Map<Integer, RadioChannel> radioChannels, int subscribeMax) {
		// The channel values are copied into a new list, so sorting it does not touch the caller's
		// map.
		this(agents, new ArrayList<RadioChannel>(radioChannels.values()), subscribeMax);
	}

	/**
	 * 
	 * @param agents
	 *            all the agent list
	 * @param radioChannels
	 *            all the radio channel list
	 * @param subscribeMax
	 *            how many channels each agent can subscribe
	 */
	public DetectorAssigner(ArrayList<EntityID> agents, ArrayList<RadioChannel> radioChannels, int subscribeMax) {
		// The caller's agent list is kept and sorted in place by assign().
		this.agents = agents;
		this.radioChannels = radioChannels;
		this.subscribeMax = subscribeMax;

		// With fewer subscription slots than channels, some channels get no tester.
		if (agents.size() * subscribeMax < radioChannels.size()) {
			log.warn("Poor channel Condition for DetectorAssigner with agent count:" + agents.size()
					+ ", subscribeMax:" + subscribeMax + ", radioChannels:" + radioChannels.size());
		}

		assign();
	}

	/**
	 * Assign the channels to subscribe for each agent to detect the channel
	 * condition
	 */
	private void assign() {

		// Both lists are sorted so that every agent, given the same inputs, computes the same
		// assignment on its own.
		Collections.sort(agents, new EntityIDComparator());
		Collections.sort(radioChannels, new ChannelComparator());

		agentToChannelsMap = new HashMap<EntityID, ArrayList<RadioChannel>>();
		for (EntityID id : agents) {
			agentToChannelsMap.put(id, new ArrayList<RadioChannel>());
		}
		channelToAgentsMap = new HashMap<RadioChannel, ArrayList<EntityID>>();
		for (RadioChannel channel : radioChannels) {
			channelToAgentsMap.put(channel, new ArrayList<EntityID>());
		}

		// The maps still hold an empty list for every agent and channel.
		if (subscribeMax == 0 || radioChannels.size() == 0)
			return;

		for (int i = 0; i < agents.size(); i++) {
			EntityID id = agents.get(i);
			ArrayList<RadioChannel> atcs = agentToChannelsMap.get(id);
			// Agent i takes subscribeMax consecutive channels from i·subscribeMax mod channel
			// count, wrapping around. For example, with 10 channels and 3 per agent, agent 3 gets
			// 9, 0 and 1. If subscribeMax exceeds the channel count, a channel repeats.
			int index = (i * subscribeMax) % radioChannels.size();

			for (int j = 0; j < subscribeMax; j++) {
				RadioChannel radioChannel = radioChannels.get((index + j) % radioChannels.size());
				atcs.add(radioChannel);
				channelToAgentsMap.get(radioChannel).add(id);
			}
		}

		for (EntityID id : agents) {
			// Re-sorting puts wrapped lists back in channel order, so the first entry is the
			// lowest channel.
			Collections.sort(agentToChannelsMap.get(id), new ChannelComparator());
		}

	}

	/**
	 * @return the agentToChannels
	 */
	public HashMap<EntityID, ArrayList<RadioChannel>> getAgentToChannelsMap() {
		return agentToChannelsMap;
	}

	/**
	 * @return the channelToAgents
	 */
	public HashMap<RadioChannel, ArrayList<EntityID>> getChannelToAgentsMap() {
		return channelToAgentsMap;
	}

	/**
	 * This returns the internal sorted list itself.
	 */
	public ArrayList<RadioChannel> getSortedRadioChannels() {
		return radioChannels;
	}

	public void print() {
		String str = "DetectorAssigner:";

		for (EntityID id : agents) {
			str += "\nAgent " + id + ":";
			ArrayList<RadioChannel> al = agentToChannelsMap.get(id);
			for (RadioChannel ch : al)
				str += " " + ch.getId();
		}

		str += "\n*********************************";

		for (RadioChannel channel : radioChannels) {
			str += "\nChannel" + channel + ":";
			ArrayList<EntityID> al = channelToAgentsMap.get(channel);
			for (EntityID id : al)
				str += " " + id;

		}
		log.info(str);
	}

	/** Test and sample */
	public static void main(String[] args) {
		ArrayList<EntityID> ids = new ArrayList<EntityID>();
		Random r = new Random();
		for (int i = 0; i < 50; i++) {
			ids.add(new EntityID(i));
		}

		ArrayList<RadioChannel> chs = new ArrayList<RadioChannel>();
		for (int i = 0; i < 10; i++) {
			chs.add(new RadioChannel(i, Math.abs(r.nextInt() % 10000)));
		}

		DetectorAssigner da = new DetectorAssigner(ids, chs, 3);
		da.print();
	}
}
