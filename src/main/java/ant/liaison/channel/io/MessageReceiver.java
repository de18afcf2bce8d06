/*
 * Each step, turns what the agent heard into decoded message sets grouped by source: civilian
 * shouts, agent voice messages, and radio messages with and without the agent's own. update clears
 * the sets, then routes each non-empty AKSpeak by the kind of channel the ChannelMannager reports
 * for its channel number. Voice is decoded with the multi-message codec and radio with the
 * single-message codec. Both codecs can be injected through the setters. initial fetches the
 * single-message codec from the communication kit only when none was set, while the multi-message
 * codec must be set before voice is heard. Getters hand out the live sets, which the next update
 * empties.
 */
package ant.liaison.channel.io;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.liaison.BitCodecUtils;
import ant.liaison.MultiMessageCodec;
import ant.liaison.SingleMessageCodec;
import ant.liaison.channel.AbstractChannel;
import ant.liaison.channel.ChannelMannager;
import ant.liaison.channel.RadioChannel;
import ant.liaison.channel.VoiceChannel;
import ant.liaison.exception.DecodingException;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.EntityID;

/**
 * 负责管理radio和voice的信息，解码，分类
 */
public class MessageReceiver implements AntComponent {

	private static Log log = LogFactory.getLog(MessageReceiver.class);

	private AgentContext context;
	/**
	 * Steps up to and including this config value are not processed at all.
	 */
	private int ignoreTime;

	/* 收到的其他人发送的radio信息 */
	private Set<IMessage> radioMessages;
	/**
	 * Holds every decoded radio message including the agent's own, while radioMessages excludes
	 * those whose sender is this agent.
	 */
	private Set<IMessage> radioMessagesWithSelf;
	/* 收到的所有语音信息 */
	private HashSet<IMessage> voiceMessages;
	/* 收到的市民广播 */
	private HashSet<AbstractCivilianMessage> civilianMessages;

	private SingleMessageCodec smc;
	private MultiMessageCodec mmc;

	private ChannelMannager channelMannager;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		ignoreTime = ConfigKey.getIgnoreTime(context.getConfig());
		radioMessages = new HashSet<IMessage>();
		radioMessagesWithSelf = new HashSet<IMessage>();
		voiceMessages = new HashSet<IMessage>();
		civilianMessages = new HashSet<AbstractCivilianMessage>();

		if (smc == null) {
			smc = context.getAntCommunicationKit().getSingleMessageCodec();
		}

		channelMannager = (ChannelMannager) context.getAntCommunicationKit()
				.getAntComponent(ChannelMannager.class);
	}

	@Override
	public void update() {
		if (context.getTimestamp() <= ignoreTime) {
			return;
		}
		// The sets are cleared in place, so they only ever hold the current step's hearing, and
		// any reference a caller kept is emptied too.
		clearMessageBoxes();
		Collection<Command> cc = context.getNaiveHearing();
		long sTime = System.currentTimeMillis();
		for (Command c : cc) {
			if (!(c instanceof AKSpeak)) {
				continue;
			}
			AKSpeak message = (AKSpeak) c;
			if (message.getContent().length == 0) {
				continue;
			}
			AbstractChannel ch = channelMannager.getChannel(message
					.getChannel());
			if (ch instanceof VoiceChannel) {
				// Civilian handling runs first. It claims any speech from a civilian or from a
				// sender missing from the world model, so only known non-civilian speakers reach
				// voice decoding.
				if (addCivilianMessages(message) || addVoiceMessages(message)) {
					continue;
				}
			} else if (ch instanceof RadioChannel) {
				// During the two steps after ignoreTime, radio is skipped silently. Otherwise a
				// message that fails to decode, or arrives on a channel that is neither voice nor
				// radio, falls through to the unrecognized-message log.
				if (!shouldListenFromRadio() || addRadioMessages(message)) {
					continue;
				}
			}
			log.error("Unrecognized msg:" + message);
		}
		// Wall-clock cost is logged only when it exceeds 100 ms (as a warning) or 500 ms (as an
		// error).
		long dTime = System.currentTimeMillis() - sTime;
		if (dTime > 500) {
			log.error("@" + context.getTimestamp()
					+ " MessageReceiver update cost:" + dTime
					+ " with receiveMessages " + radioMessagesWithSelf.size());
		} else if (dTime > 100) {
			log.warn("@" + context.getTimestamp()
					+ " MessageReceiver update cost:" + dTime
					+ " with receiveMessages " + radioMessagesWithSelf.size());
		}
	}

	private boolean shouldListenFromRadio() {
		// With ignoreTime 3, update runs from step 4 but radio is first heard at step 6.
		if (context.getTimestamp() > ignoreTime + 2) {
			return true;
		}
		return false;
	}

	private void clearMessageBoxes() {
		civilianMessages.clear();
		voiceMessages.clear();
		radioMessages.clear();
		radioMessagesWithSelf.clear();
	}

	private boolean addVoiceMessages(AKSpeak message) {
		byte[] content = message.getContent();
		if (content.length == 0) {
			return true;
		}
		// Returning false when nothing decodes lets update log the message as unrecognized.
		List<IMessage> list = mmc.decode(content);
		if (list.isEmpty()) {
			log.error("Receive Voice Message with size 0," + message
					+ " content:" + new String(content));
			return false;
		}
		EntityID id = message.getAgentID();
		for (IMessage msg : list) {
			msg.setSender(id);
		}
		voiceMessages.addAll(list);
		return true;
	}

	private boolean addCivilianMessages(AKSpeak message) {
		EntityID sender = message.getAgentID();
		StandardEntity entity = (StandardEntity) context.getWorld().getEntity(
				sender);
		// Known non-civilian speakers are left for voice decoding.
		if (entity != null && !(entity instanceof Civilian)) {
			return false;
		}
		String content = new String(message.getContent());
		if (content.length() == 0) {
			return true;
		}
		// Only the exact texts Help and Ouch become messages, stamped with the previous step; any
		// other text is logged but still reported as handled.
		if (content.equals("Help")) {
			AbstractCivilianMessage.MCivilianSayHelp msg = new AbstractCivilianMessage.MCivilianSayHelp(
					sender);
			msg.setTimestamp(context.getTimestamp() - 1);
			civilianMessages.add(msg);
			return true;
		} else if (content.equals("Ouch")) {
			AbstractCivilianMessage.MCivilianSayOuch msg = new AbstractCivilianMessage.MCivilianSayOuch(
					sender);
			msg.setTimestamp(context.getTimestamp() - 1);
			civilianMessages.add(msg);
			return true;
		}
		log.error("UnExpected msg received!!" + message);
		return true;
	}

	private boolean addRadioMessages(AKSpeak message) {
		try {

			byte[] bytes = message.getContent();
			IMessage msg = smc.decode(BitCodecUtils.translateToBitArray(bytes));
			// A null decode is treated as handled and stored nowhere.
			if (msg == null) {
				return true;
			}
			msg.setSender(message.getAgentID());
			msg.setTimestamp(context.getTimestamp() - 1);
			// Messages whose sender is this agent go only into the with-self set.
			if (!context.getAgentID().equals(message.getAgentID())) {
				radioMessages.add(msg);
			}
			radioMessagesWithSelf.add(msg);
			return true;
		} catch (DecodingException e) {
			log.error(e);
			return false;
		}
	}

	public void setSingleMessageCodec(SingleMessageCodec singleMessageCodec) {
		this.smc = singleMessageCodec;
	}

	public void setMultiMessageCodec(MultiMessageCodec multiMessageCodec) {
		this.mmc = multiMessageCodec;
	}

	/**
	 * 得到radio消息(只返回其他人发送的消息)
	 */
	public Set<IMessage> getRadioMessages() {
		return radioMessages;
	}

	/**
	 * 得到自己和其他人发送的radio消息
	 */
	public Set<IMessage> getRadioMessagesWithSelf() {
		return radioMessagesWithSelf;
	}

	public HashSet<IMessage> getVoiceMessages() {
		return voiceMessages;
	}

	public Set<AbstractCivilianMessage> getMessagesFromCivilian() {
		return civilianMessages;
	}
}
