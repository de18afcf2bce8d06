package ant.liaison.channel.detect;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.agent.command.AntSpeak;
import ant.liaison.channel.ChannelCondition;
import ant.liaison.channel.ChannelMannager;
import ant.liaison.channel.RadioChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.misc.Pair;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.EntityID;

/**
 * Implementation of the Channel Condition Detector This class make it easy to
 * test the ChannelCondition of Local RadioChannels
 */
public class ChannelConditionDetector implements AntComponent {

	private static Log log = LogFactory.getLog(ChannelConditionDetector.class);

	/**
	 * The message used to test the channel condition
	 */
	public static final String DETECT_MSG = "*";
	/**
	 * Upper bound of the test messages sent per channel
	 */
	private static final int MAX_MSG_COUNT = 500;
	/**
	 * length of the detect result message
	 */
	private static final int DETECT_RESULT_MSG_LENGTH = 3;
	/**
	 * Default success rate used to send message, in some channel condition the
	 * message sent by the agent may lost
	 */
	private static final double DEFAULT_SUCCESS_RATE = 0.9;

	/**
	 * ID of this Agent
	 */
	private EntityID agentID;

	/**
	 * The start time of ChannelConditionDetector
	 */
	private int ignoreTime;

	/**
	 * Number of all the agent
	 */
	private int agentCount;

	/**
	 * How many channels can this agent subscribe
	 */
	private int subscribeMax;

	/**
	 * List of messages this agent has to send
	 */
	private ArrayList<AntSpeak> messages;

	/**
	 * The list of channels this agent subscribes
	 */
	private ArrayList<RadioChannel> subscribeChannels;

	private Map<Integer, RadioChannel> radioChannels;
	/**
	 * Assign channels to be tested by this agent
	 */
	private DetectorAssigner detectorAssigner;

	private AgentContext context;

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		agentID = context.getAgentID();
		Config config = context.getConfig();

		ignoreTime = ConfigKey.getIgnoreTime(config);
		agentCount = ConfigKey.getTotalAgents(config);
		subscribeMax = ConfigKey.getChannelPlatoonMax(config);

		messages = new ArrayList<AntSpeak>();

		ChannelMannager channelManager = (ChannelMannager) context.getAntCommunicationKit()
				.getAntComponent(ChannelMannager.class);
		radioChannels = channelManager.getRadioChannels();

		// Each agent sends its share of the channel's probe budget: min(bandwidth / probe length,
		// MAX_MSG_COUNT) / agentCount, rounded down. For example, bandwidth 1024 gives min(1024,
		// 500) = 500, and with 50 agents that is 10 probes each. With more than 500 agents the
		// share is 0.
		for (RadioChannel rc : radioChannels.values()) {
			// Initial the channel condition
			ChannelCondition condition = new ChannelCondition(rc.getId(), Math.min(rc.getBandWidth()
					/ DETECT_MSG.length(), MAX_MSG_COUNT) / agentCount);
			rc.setCondition(condition);

		}

		ArrayList<EntityID> agents = new ArrayList<EntityID>();
		for (StandardEntity entity : world.getEntitiesOfType(StandardEntityURN.AMBULANCE_TEAM,
				StandardEntityURN.FIRE_BRIGADE, StandardEntityURN.POLICE_FORCE)) {
			agents.add(entity.getID());
		}

		detectorAssigner = new DetectorAssigner(agents, radioChannels, subscribeMax);
		// This is null when agentID is not among the ambulance, fire or police entities, because
		// the assigner only creates keys for those.
		subscribeChannels = detectorAssigner.getAgentToChannelsMap().get(agentID);
	}

	@Override
	public void update() {
		// An agent that can subscribe to no channel takes no part in the test.
		if (subscribeMax == 0) {
			return;
		}

		// The steps must run in this order on three consecutive timesteps: send probes, count what
		// was heard and broadcast the counts, then merge the other agents' counts.
		if (context.getTimestamp() == ignoreTime) {
			sendDetectMessage(context);
		} else if (context.getTimestamp() == ignoreTime + 1) {
			detectCondition(context);
			sendDetectResult(context);
		} else if (context.getTimestamp() == ignoreTime + 2) {
			concludeCondition(context);
		}
	}

	/**
	 * At ignore time send detection message sary 'MAX_MSG_COUNT/clientCount'
	 * times in each channel
	 */
	private void sendDetectMessage(AgentContext context) {
		// The same AntSpeak instance is added repeatedly, so the list length equals the number of
		// probes sent.
		messages.clear();
		int time = context.getTimestamp();
		byte[] bytes = DETECT_MSG.getBytes();

		for (RadioChannel rc : radioChannels.values()) {
			ChannelCondition condition = rc.getCondition();
			AntSpeak antSpeak = new AntSpeak(time, rc.getId(), bytes);

			for (int i = 0; i < condition.getBaseMsgSentNum(); i++) {
				messages.add(antSpeak);
			}
		}
	}

	/**
	 * Detect the channel conditions From the Naive hearing
	 */
	private void detectCondition(AgentContext context) {

		// Probes sent at ignoreTime are expected in the hearing of the following step.
		Collection<Command> hearing = context.getNaiveHearing();

		for (Command c : hearing) {
			if (c instanceof AKSpeak) {
				AKSpeak akSpeak = (AKSpeak) c;
				String content = new String(akSpeak.getContent());
				RadioChannel rc = radioChannels.get(akSpeak.getChannel());
				if (rc == null)
					continue;

				rc.getCondition().receiveNewMsg(content);
			}
		}
	}

	/**
	 * Send the detection results to other agent
	 */
	private void sendDetectResult(AgentContext context) {
		messages.clear();
		ArrayList<RadioChannel> sortedRadioChannels = detectorAssigner.getSortedRadioChannels();
		for (RadioChannel rc : subscribeChannels) {
			rc.getCondition().ajustMsgSentCount();
			byte[] msg = encodeDetectResultMsg(rc.getId(), rc.getCondition().getMsgReceivedCount());
			// This is the position of the agent's first subscribed channel in the sorted list. It
			// does not change inside the outer loop.
			int index = sortedRadioChannels.indexOf(subscribeChannels.get(0));

			/* send result message loaded with condition only the sent radioChannel */
			for (int i = 0; i < sortedRadioChannels.size(); i += subscribeMax) {
				// The loop steps through the sorted channels in strides of subscribeMax, starting
				// at index and wrapping. For example, with 10 channels, subscribeMax 3 and index
				// 3, it visits positions 3, 6, 9 and 2.
				RadioChannel ch = sortedRadioChannels.get((i + index) % sortedRadioChannels.size());
				ChannelCondition condition = ch.getCondition();
				// Each result message is 3 bytes, so the copy count is base / 3, which keeps the
				// bytes near the probe budget. For example, base 10 gives 3 copies. At least one
				// copy is always sent.
				if (condition.getBaseMsgSentNum() / DETECT_RESULT_MSG_LENGTH >= 1) {
					for (int j = 0; j < condition.getBaseMsgSentNum() / DETECT_RESULT_MSG_LENGTH; j++) {
						messages.add(new AntSpeak(context.getTimestamp(), ch.getId(), msg));
					}
				} else {
					log.warn("condition.getBaseMsgSentNum() / DETECT_RESULT_MSG_LENGTH < 1, with condition:"
							+ condition);
					messages.add(new AntSpeak(context.getTimestamp(), ch.getId(), msg));
				}
			}
		}
	}

	/**
	 * Get other agents' detection results
	 */
	private void concludeCondition(AgentContext context) {
		Collection<Command> hearing = context.getNaiveHearing();
		HashMap<Pair<EntityID, Integer>, Integer> detectResults = new HashMap<Pair<EntityID, Integer>, Integer>();
		for (Command c : hearing) {
			if (c instanceof AKSpeak) {
				AKSpeak akSpeak = (AKSpeak) c;
				byte[] content = akSpeak.getContent();
				// Empty content, unknown channels and the agent's own results are skipped.
				if (content.length == 0 || radioChannels.get(akSpeak.getChannel()) == null
						|| akSpeak.getAgentID().equals(agentID))
					continue;

				Pair<Integer, Integer> result = decodeDetectResultMsg(content);
				// The key is (sender, channel), so repeated copies of one sender's result count
				// once, and the last copy heard wins.
				detectResults.put(new Pair<EntityID, Integer>(akSpeak.getAgentID(), result.first()), result.second());
			}
		}

		// Update the Channel Condition
		Iterator<Entry<Pair<EntityID, Integer>, Integer>> it = detectResults.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Pair<EntityID, Integer>, Integer> entry = it.next();
			ChannelCondition condition = radioChannels.get(entry.getKey().second()).getCondition();
			condition.updateCondition(entry.getValue());
		}

		// Conclude radio channels' success-receiving-rate
		for (RadioChannel rc : radioChannels.values()) {
			ChannelCondition condition = rc.getCondition();

			// With no sent count the measured rate would divide by zero, so the default rate is
			// used.
			if (condition.getMsgSentCount() == 0) {
				log.error("Get no infomation about channel " + rc.getId() + ", ChannelConditionDetect Failed!");
				rc.setSuccessRate(DEFAULT_SUCCESS_RATE);
			} else if (condition.getMsgReceivedCount() == 0) {
				rc.setSuccessRate(DEFAULT_SUCCESS_RATE);
				log.error(condition + " " + hearing.size());
				for (Command c : hearing) {
					if (c instanceof AKSpeak && ((AKSpeak) c).getChannel() != 0) {
						log.info(c);
					}
				}
			} else {
				// The rate is received / (sent per agent × agentCount). For example, 400 received,
				// 10 sent and 50 agents give 400 / 500 = 0.8.
				rc.setSuccessRate(condition.getMsgReceivedCount() * 1.0
						/ (condition.getMsgSentCount() * agentCount));
			}

		}
	}

	/**
	 * encode a message containing a channel_to_agent_pair and received message
	 * number in the channel
	 */
	private byte[] encodeDetectResultMsg(int channelID, int value) {
		// The channel ID must be 0..127 to survive as a signed byte. The value 0..65535 is split
		// into a low and a high byte, each shifted by −128. For example, 300 becomes low 44 → −84
		// and high 1 → −127.
		if (channelID < 128 && channelID >= 0 && value < 65536 && value >= 0) {
			byte[] rv = new byte[3];
			rv[0] = (byte) channelID;
			rv[1] = (byte) (value % 256 - 128);
			rv[2] = (byte) (value / 256 - 128);
			return rv;
		}
		log.error("transferIntToBytes overflow!");
		// Out-of-range input yields null, not a message.
		return null;
	}

	/**
	 * decode a message containing a channel_to_agent_pair and received message
	 * number in the channel
	 */
	private Pair<Integer, Integer> decodeDetectResultMsg(byte[] bytes) {
		if (bytes.length != DETECT_RESULT_MSG_LENGTH) {
			log.error("Invalid bytes of length != DETECT_RESULT_MSG_LENGTH");
			return null;
		}
		int value = 0;
		// This reverses the encoding: (−127+128)·256 + (−84+128) = 300.
		value += bytes[2] + 128;
		value *= 256;
		value += bytes[1] + 128;

		// bytes[0] is read as a signed byte, which is why the encoding limits channel IDs to below
		// 128.
		Pair<Integer, Integer> rv = new Pair<Integer, Integer>((int) bytes[0], value);
		return rv;
	}

	/**
	 * @return the messages
	 */
	public ArrayList<AntSpeak> getMessages() {
		// Each send step clears and refills this list, so callers see the live list.
		return messages;
	}

	/**
	 * @return the subscribeChannels
	 */
	public int[] getSubscribeChannels() {
		int[] rv = new int[subscribeChannels.size()];
		for (int i = 0; i < subscribeChannels.size(); i++) {
			rv[i] = subscribeChannels.get(i).getId();
		}

		return rv;
	}

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	public void printChannelConditions() {
		String str = "";
		for (Iterator<Entry<Integer, RadioChannel>> it = radioChannels.entrySet().iterator(); it.hasNext();) {
			Entry<Integer, RadioChannel> entry = it.next();
			ChannelCondition condition = entry.getValue().getCondition();
			// Channels with no probe budget are left out of the log.
			if (condition.getBaseMsgSentNum() > 0) {
				str += "\n" + condition + " SuccessRate:" + String.format("%.2f", entry.getValue().getSuccessRate());
			}
		}
		log.info(str);
	}

}
