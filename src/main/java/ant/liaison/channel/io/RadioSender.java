/*
 * Schedules outgoing radio messages across the channels assigned to ambulance, fire and police
 * agents, spreading a per-step byte budget over them. pushMessage encodes each message into a
 * priority queue. When the timestamp equals the ignore time plus two, update loads the channel
 * assignment and builds three things: the repeat limits, the channel set shared by each receiver
 * combination, and the per-channel quotas. sendAll then drains the queue against a fresh copy of
 * those quotas, picking channels at random weighted by the quota left, and records each
 * transmission as an AntSpeak that getRadioMessages exposes. update empties that list, so it must
 * run before sendAll within a step for the result to survive.
 */
package ant.liaison.channel.io;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.agent.command.AntSpeak;
import ant.liaison.BitCodecUtils;
import ant.liaison.SingleMessageCodec;
import ant.liaison.channel.RadioChannel;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.liaison.channel.assign.ChannelAssigner;
import ant.liaison.channel.assign.ChannelUserInfo;
import ant.liaison.exception.EncodingException;
import ant.liaison.message.IMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 1. 首先遍历所有的信道，为每个信道的每类接收者分配配额
 * 2. 为每种接收者组合找出共同可用的信道，包括1类、2类、和3类接收者
 * 3. 然后在可用信道间按剩余配额随机选择信道，以均摊信道的配额。
 * 
 * Note: 所有预计发送的消息都按优先级排队
 * 
 */
public class RadioSender implements AntComponent {

	private static Log log = LogFactory.getLog(RadioSender.class);
	
	/* 消息重发次数 */
	private static final int[][] MAX_REAPEATE_TIME = {{1, 1, 1, 1, 1}, {2, 2, 1, 1, 1}, {3, 2, 2, 1, 1}, {3, 3, 2, 2, 1}};
	/* 消息重发次数根据带宽分级 */
	private static final double[] BAND_WIDTH_LEVEL_DIVIDER = {0.3, 0.8, 1.2, Double.MAX_VALUE};
	/* 有配额时的最小配额 */
	private static final double MIN_QUATO = 5;
	/* 配额稍微提高一些 */
	private static final double QUATO_MARGIN_COEFFICIENT = 1.3;
	/* 消息重发多大接收率应该停止 */
	private static final double MIN_MSG_RECEIVE_RATE = 0.95;
	/* 待发送消息队列的初始大小 */
	private static final int INITIAL_MSG_QUEUE_CAPACITY = 30;
	/* 用于随机选择信道 */
	private static final long RANDOM_SEED = 0;
	/* 是否打印调试信息 */
	private boolean isDebugOn = false;
	/* 信道分配信息 */
	private ChannelAssignResult car;
	/**
	 * Encoder used by pushMessage. A codec set through setSingleMessageCodec before initial is
	 * kept instead of the kit's one.
	 */
	private SingleMessageCodec messageCodec;
	/* 每个优先级的最大重发次数 */
	private int[] maxRepeateTime;
	/* Agent总数目 */
	private int agentsCount;
	/* 待发送消息的队列 */
	private PriorityQueue<MessageInfo> msgInfoQueue;
	/* 每种接收者组合可以选择的信道 */
	private HashMap<Integer, HashSet<RadioChannel>> commonChannelMap;
	/* 每个信道上对每类接收者的配额 */
	private HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> initialQuotaMap;
	private Random random;
	/**
	 * Transmissions produced by sendAll. update clears the list on every working step, and
	 * getRadioMessages hands out this same list.
	 */
	private ArrayList<AntSpeak> antSpeakMessages;
	private AgentContext context;
	/**
	 * Checked first for every dequeued message. A message it rejects is discarded without using
	 * any quota.
	 */
	private MessageFilter messageFilter;
	
	public String getComponentName() {
		return this.getClass().getName();
	}

	/**
	 * Must run before update or sendAll, since it creates the queue and the random source and
	 * takes the filter. agentsCount sums the ambulance, fire and police totals and is the divisor
	 * in the quota formula.
	 */
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		if (this.messageCodec == null) {
			this.messageCodec = context.getAntCommunicationKit().getSingleMessageCodec();
		}
		
		this.msgInfoQueue = new PriorityQueue<MessageInfo>(INITIAL_MSG_QUEUE_CAPACITY, new MessageInfoComparator());
		this.random = new Random(RANDOM_SEED);	// 保证每次结果都一样
		this.agentsCount = ConfigKey.getTotalATs(context.getConfig()) + 
				ConfigKey.getTotalFBs(context.getConfig()) + ConfigKey.getTotalPFs(context.getConfig());
		this.antSpeakMessages = new ArrayList<AntSpeak>();
		
		// 获取可用的MessageFilter
		this.messageFilter = (MessageFilter) context.getAntCommunicationKit().getAntComponent(MessageFilter.class);
	}

	public void setSingleMessageCodec(SingleMessageCodec messageCodec) {
		this.messageCodec = messageCodec;
	}
	
	/**
	 * Takes the first row of MAX_REAPEATE_TIME whose divider exceeds the bandwidth level; e.g. 0.5
	 * fails 0.3 and passes 0.8, giving {2, 2, 1, 1, 1}. Each entry is the repeat limit for
	 * priority index + 1. The length checks only log and do not stop the copy. Because the last
	 * divider is Double.MAX_VALUE, any finite level matches a row.
	 */
	private void setMaxRepeateTime(double bandWidthLevel) {
		this.maxRepeateTime = new int[5];
		if (BAND_WIDTH_LEVEL_DIVIDER.length != MAX_REAPEATE_TIME.length) {
			log.error("BAND_WIDTH_LEVEL_DIVIDER.length != MAX_REAPEATE_TIME.length");
		}
		for (int i = 0; i < BAND_WIDTH_LEVEL_DIVIDER.length; i++) {
			if (5 != MAX_REAPEATE_TIME[i].length) {
				log.error("MessageType.MAX_PRIORITY != MAX_REAPEATE_TIME[i].length");
			}
			if (bandWidthLevel < BAND_WIDTH_LEVEL_DIVIDER[i]) {
				for (int j = 0; j < 5; j++) {
					maxRepeateTime[j] = MAX_REAPEATE_TIME[i][j];
				}
				break;
			}
		}
		
		log.info("bandWidthLevel:" + bandWidthLevel);
	}
	
	/* 找到各类接收者的可用信道 */
	private void setChannels() {
		// Keys are the bit sums from getIndex, so the seven entries cover every non-empty
		// combination of the three receiver types. Key 0 is never stored.
		this.commonChannelMap = new HashMap<Integer, HashSet<RadioChannel>>();
		commonChannelMap.put(getIndex(ChannelUserInfo.AMBULANCE_TEAM), 
				findCommonChannels(ChannelUserInfo.AMBULANCE_TEAM));
		commonChannelMap.put(getIndex(ChannelUserInfo.FIRE_BRIGADE),
				findCommonChannels(ChannelUserInfo.FIRE_BRIGADE));
		commonChannelMap.put(getIndex(ChannelUserInfo.POLICE_FORCE),
				findCommonChannels(ChannelUserInfo.POLICE_FORCE));
		commonChannelMap.put(getIndex(ChannelUserInfo.AMBULANCE_TEAM, ChannelUserInfo.FIRE_BRIGADE),
				findCommonChannels(ChannelUserInfo.AMBULANCE_TEAM, ChannelUserInfo.FIRE_BRIGADE));
		commonChannelMap.put(getIndex(ChannelUserInfo.AMBULANCE_TEAM, ChannelUserInfo.POLICE_FORCE),
				findCommonChannels(ChannelUserInfo.AMBULANCE_TEAM, ChannelUserInfo.POLICE_FORCE));
		commonChannelMap.put(getIndex(ChannelUserInfo.FIRE_BRIGADE, ChannelUserInfo.POLICE_FORCE),
				findCommonChannels(ChannelUserInfo.FIRE_BRIGADE, ChannelUserInfo.POLICE_FORCE));
		commonChannelMap.put(getIndex(ChannelUserInfo.AMBULANCE_TEAM, ChannelUserInfo.FIRE_BRIGADE, ChannelUserInfo.POLICE_FORCE),
				findCommonChannels(ChannelUserInfo.AMBULANCE_TEAM, ChannelUserInfo.FIRE_BRIGADE, ChannelUserInfo.POLICE_FORCE));
	}
	
	/* -> 0 ~ 7 */
	private int getIndex(ChannelUserInfo... infos) {
		// Each type adds its own bit, e.g. ambulance plus police gives 1 + 4 = 5 and all three
		// give 7. An unknown type is logged and adds nothing.
		int rv = 0;
		for (ChannelUserInfo cui : infos) {
			if (cui == ChannelUserInfo.AMBULANCE_TEAM) {
				rv += 1;
			} else if (cui == ChannelUserInfo.FIRE_BRIGADE) {
				rv += 2;
			} else if (cui == ChannelUserInfo.POLICE_FORCE) {
				rv += 4;
			} else {
				log.error("unknown ChannelUserInfo of " + cui);
			}
		}
		
		return rv;
	}
	
	/* 找单收一类、两类、三类用户的可用信道 */
	private HashSet<RadioChannel> findCommonChannels(ChannelUserInfo... infos) {
		if (infos.length == 0) {
			log.error("infos.length == 0");
		}
		
		HashSet<RadioChannel> rv = new HashSet<RadioChannel>();
		
		// Seeds the set with the channels where the first type has a positive subscription value.
		Iterator<Entry<RadioChannel, Integer>> it = car.getUserSubscribeChannels(infos[0]).entrySet().iterator();
		while (it.hasNext()) {
			Entry<RadioChannel, Integer> entry = it.next();
			if (entry.getValue() > 0) {	// 配额必须大于0
				rv.add(entry.getKey());
			}
		}
		
		// Each further type narrows the set to channels where its value is present and non-zero,
		// so the result is the intersection. Removal goes through a copy because removing from rv
		// while iterating it would throw ConcurrentModificationException.
		for (int i = 1; i < infos.length; i++) {
			Map<RadioChannel, Integer> map = car.getUserSubscribeChannels(infos[i]);
			HashSet<RadioChannel> rvCopy = new HashSet<RadioChannel>(rv);
			for (RadioChannel rc : rv) {
				Integer _value = map.get(rc);
				if (_value == null || _value == 0) {
					rvCopy.remove(rc);
				}
			}
			rv = rvCopy;
		}
		
		return rv;
	}
	

	/* 给每个信道在每类接收者上分配配额 */
	private void setInitialQuotaMap() {
		// Quotas are in the same unit as message byte lengths, since sendMessage subtracts
		// msgContent.length from them.
		this.initialQuotaMap = new HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>>();
		for (RadioChannel rc : car.getRadioChannels()) {
			Map<ChannelUserInfo, Integer> subscribedUsers = car.getChannelSubscribedUsers(rc);
			HashMap<ChannelUserInfo, Double> map = new HashMap<ChannelUserInfo, Double>();
			for (ChannelUserInfo cui : ChannelUserInfo.values()) {
				Integer quota = subscribedUsers.get(cui);
				// Each share is subscription / success rate / agentsCount × 1.3, lifted to
				// MIN_QUATO when the subscription is positive and kept at 0 otherwise. E.g. a
				// subscription of 1000 with rate 1 and 100 agents gives 13, while 200 gives 2.6
				// and is raised to 5.
				map.put(cui, Math.max((quota / rc.getSuccessRate()) / agentsCount * QUATO_MARGIN_COEFFICIENT, 
										quota > 0 ? MIN_QUATO : 0));
			}
			this.initialQuotaMap.put(rc, map);
		}
		
		// 打印QuotaMap
		printQuotaMap(this.initialQuotaMap);
	}
	
	/* 打印quotaMap */
	private void printQuotaMap(HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> map) {
		String str = "\nQuotaMap:";
		Iterator<Entry<RadioChannel, HashMap<ChannelUserInfo, Double>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<RadioChannel, HashMap<ChannelUserInfo, Double>> entry = it.next();
			str += "\nchannel" + entry.getKey().getId() + ":";
			for (ChannelUserInfo cui : ChannelUserInfo.values()) {
				str += String.format("%.2f", entry.getValue().get(cui)) + " ";
			}
		}
		log.info(str);
	}

	public void update() {
		if (this.context.getTimestamp() < ConfigKey.getIgnoreTime(this.context.getConfig()) + 2) {	// 忽略时间后2步才开始工作
			return;
		}
		// Setup happens only on this exact step. If update is not called at that timestamp, the
		// assignment is never loaded.
		if (this.context.getTimestamp() == ConfigKey.getIgnoreTime(this.context.getConfig()) + 2) {
			// 获得channel分配信息
			this.car = ((ChannelAssigner) context.getAntCommunicationKit().getAntComponent(ChannelAssigner.class)).getChannelAssignResult();
			setMaxRepeateTime(car.getBandwidthLevelValue());
			setChannels();
			setInitialQuotaMap();
		}
		
		// From then on the list is cleared on every step, so transmissions from the previous
		// sendAll disappear here.
		this.antSpeakMessages.clear();
	}
	
	public void sendAll(int time) {
		// Each call starts from an untouched copy, so quotas reset every step and unused quota
		// does not carry over.
		HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> quotaMap = copyQuatoMap(this.initialQuotaMap);
		int msgDropCount = 0, msgReSendCount = 0;
		while (!msgInfoQueue.isEmpty()) {
			MessageInfo msgInfo = msgInfoQueue.poll();
			
			/* 广播消息过滤 */
			if (!messageFilter.shouldSend(msgInfo.getMessage())) {
				// Filtered messages are skipped without being counted in msgDropCount.
				continue;
			}
			
			/* 信道分配，先尝试所有接收者共同的信道，否则分开发送 */
			ArrayList<RadioChannel> channelToSend = new ArrayList<RadioChannel>();
			ChannelUserInfo[] receivers = msgInfo.getMessageType().getReceivers();
			// First tries one channel shared by all receiver types, charging all of their quotas
			// on it.
			RadioChannel rc = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers)), msgInfo);
			if (rc != null) {
				channelToSend.add(rc);
			} else {
				// 只有一类接收者时无法再拆分
				if (receivers.length != 1) {
					// The fallback splits the receivers. With two, each is tried alone. With
					// three, the first is tried alone, then the other two together, and only if
					// that pair fails, each of them alone. Any part that finds a channel counts,
					// so a message can reach some receivers and not others.
					if (receivers.length == 2) {
						RadioChannel rc0 = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers[0])), msgInfo, receivers[0]);
						if (rc0 != null) {
							channelToSend.add(rc0);
						}
						RadioChannel rc1 = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers[1])), msgInfo, receivers[1]);
						if (rc1 != null) {
							channelToSend.add(rc1);
						}
					} else if (receivers.length == 3) {
						RadioChannel rc0 = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers[0])), msgInfo, receivers[0]);
						if (rc0 != null) {
							channelToSend.add(rc0);
						}
						RadioChannel rc1 = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers[1], receivers[2])), msgInfo, receivers[1], receivers[2]);
						if (rc1 != null) {
							channelToSend.add(rc1);
						} else {
							rc1 = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers[1])), msgInfo, receivers[1]);
							if (rc1 != null) {
								channelToSend.add(rc1);
							}
							RadioChannel rc2 = sendMessage(quotaMap, commonChannelMap.get(getIndex(receivers[2])), msgInfo, receivers[2]);
							if (rc2 != null) {
								channelToSend.add(rc2);
							}
						}
					} else {
						log.error("Unexpected receivers.length:" + receivers.length);
					}
				}
			}
	
			// A message sent on several channels gets the mean of their success rates, e.g. 0.9
			// and 0.7 give 0.8, which is passed to msgInfo.sendMessage.
			if (channelToSend.size() != 0) {
				double successRate = 0;
				Iterator<RadioChannel> it = channelToSend.iterator();
				while (it.hasNext()) {
					RadioChannel rc2 = it.next();
					successRate += rc2.getSuccessRate();
					antSpeakMessages.add(new AntSpeak(time, rc2.getId(), msgInfo.getMsgContent()));
				}
				msgInfo.sendMessage(successRate / channelToSend.size());
				
				// 消息重传
				if (msgInfo.getRepeateTime() < maxRepeateTime[msgInfo.getMessageType().getPriority() - 1] 
						&& msgInfo.getReceiveRate() < MIN_MSG_RECEIVE_RATE) {
					// Re-added to the queue being drained, so the retry happens within this same
					// call, competing by priority and charging quota again. It is not re-added
					// once the repeat count reaches the priority's limit or the receive rate
					// reaches 0.95.
					this.msgInfoQueue.add(msgInfo);
					msgReSendCount++;
				} 
			} else {
				// Only messages that found no channel at all count as dropped, and they are not
				// requeued.
				++msgDropCount;
			}
		}
		
		if (isDebugOn) {
			log.info(msgDropCount + " msg dropped and " + msgReSendCount + " msg resend tried @" + time);
		}
	}
	
	/**
	 * Copies the inner maps too, so subtracting quota in sendMessage never alters initialQuotaMap.
	 * A null map, as before setup, is logged and yields an empty copy.
	 */
	private HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> copyQuatoMap(
			HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> quatoMap) {
		if (quatoMap == null) {
			log.error("quatoMap:" + quatoMap);
			return new HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>>();
		}
		
		// The outer copy constructor alone would share the inner maps, so each value is then
		// replaced with a new inner map.
		HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> rv = new HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>>(quatoMap);
		Iterator<Entry<RadioChannel, HashMap<ChannelUserInfo, Double>>> it = quatoMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<RadioChannel, HashMap<ChannelUserInfo, Double>> entry = it.next();
			rv.put(entry.getKey(), new HashMap<ChannelUserInfo, Double>(entry.getValue()));
		}
		return rv;
	}
	
	/* 按剩余配额随机挑一个信道 */
	private RadioChannel getRandomChannel(
			ArrayList<RadioChannel> channelsForRandom, ArrayList<Double> quotaLeftForRandom) {
		if (channelsForRandom.size() != quotaLeftForRandom.size()) {
			log.error(channelsForRandom.size() != quotaLeftForRandom.size());
		}
		
		// A single candidate is returned without drawing a random number.
		if (channelsForRandom.size() == 1) {
			return channelsForRandom.get(0);
		}
		
		double totalQuotaLeft = 0;
		for (double q : quotaLeftForRandom) {
			totalQuotaLeft += q;
		}
		// Draws an integer in [0, ceil(total)) and returns the first channel whose running sum
		// exceeds it. With quotas 2.5 and 1.2, the total 3.7 rounds up to 4: draws 0–2 pick the
		// first channel and 3 picks the second. Since ceil(total) − 1 is always below total, any
		// positive total returns a channel.
		double value = (double) random.nextInt((int) Math.ceil(totalQuotaLeft));
		totalQuotaLeft = 0;
		for (int i = 0; i < channelsForRandom.size(); i++) {
			totalQuotaLeft += quotaLeftForRandom.get(i);
			if (value < totalQuotaLeft) {
				return channelsForRandom.get(i);
			}
		}
		
		log.error("Random failed!");
		return null;
	}
	
	/* 按剩余配额随机挑出传送信道传递信息，消耗quotaLeft */
	private RadioChannel sendMessage(
			HashMap<RadioChannel, HashMap<ChannelUserInfo, Double>> quotaMap, 
			HashSet<RadioChannel> commonChannel, MessageInfo msgInfo, ChannelUserInfo... receivers) {
		/* 没有指定接收者时，使用消息类型的接收者 */
		if (receivers.length == 0) {
			receivers = msgInfo.getMessageType().getReceivers();
		}
		if (commonChannel.size() == 0) {
			return null;
		}
		
		ArrayList<RadioChannel> channelsForRandom = new ArrayList<RadioChannel>();
		ArrayList<Double> quotaLeftForRandom = new ArrayList<Double>();
		// A channel is a candidate if any of the given receivers still has positive quota there.
		// Its weight is the sum of only those positive quotas.
		for (RadioChannel rc : commonChannel) {
			boolean flag = false;	// 是否有接收者在该信道上还有剩余配额
			double totoalQuotaLeft = 0;
			for (ChannelUserInfo cui : receivers) {
				Double quotaLeft = quotaMap.get(rc).get(cui);
				if (quotaLeft > 0) {
					flag = true;
					totoalQuotaLeft += quotaLeft;
				}
			}
			
			if (flag) {
				channelsForRandom.add(rc);
				quotaLeftForRandom.add(totoalQuotaLeft);
			}
		}
		
		if (channelsForRandom.size() == 0) {
			return null;
		}
		
		RadioChannel rc = getRandomChannel(channelsForRandom, quotaLeftForRandom);
		HashMap<ChannelUserInfo, Double> map = quotaMap.get(rc);
		// The message length is split among the receivers with positive quota on the chosen
		// channel, but every listed receiver is charged that share. E.g. for 30 bytes to ambulance
		// (10 left) and fire (0 left), the count is 1 and both drop by 30, to −20 and −30.
		// Balances can go negative because a channel stays eligible while any quota on it is
		// positive.
		int actualReceiverCount = 0;
		for (ChannelUserInfo cui : receivers) {
			if (map.get(cui) > 0) {
				actualReceiverCount++;
			}
		}
		for (ChannelUserInfo cui : receivers) {
			map.put(cui, map.get(cui) - (msgInfo.getMsgContent().length * 1.0) / actualReceiverCount);
		}
		return rc;
	}

	public void pushMessage(IMessage message) {
		try {
			// Encodes to bits and packs them into bytes. The message stays queued until the next
			// sendAll. An encoding failure is logged and rethrown unchecked, so the caller sees
			// it.
			this.msgInfoQueue.add(new MessageInfo(message, BitCodecUtils.translateToByteArray(messageCodec.encode(message))));
		} catch (EncodingException e) {
			log.error("pushMessage fail:" + message);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the live list, not a copy. Its contents are valid from sendAll until the next
	 * update.
	 */
	public ArrayList<AntSpeak> getRadioMessages() {
		return antSpeakMessages;
	}
}
