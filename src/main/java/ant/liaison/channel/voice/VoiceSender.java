/*
 * Queues outgoing messages and packs them into voice speak commands. initial must run first: it
 * stores the context, creates both lists and picks the roomiest voice channel. In each cycle,
 * callers push messages, set the codec, call sendVoiceMessages and read the AntSpeak list; update
 * clears both lists. Without a voice channel, update and sending return at once.
 */
package ant.liaison.channel.voice;

import ant.AgentContext;
import ant.AntComponent;
import ant.agent.command.AntSpeak;
import ant.liaison.MultiMessageCodec;
import ant.liaison.channel.ChannelMannager;
import ant.liaison.channel.VoiceChannel;
import ant.liaison.exception.EncodingException;
import ant.liaison.message.IMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;

public class VoiceSender implements AntComponent {

	private static Log log = LogFactory.getLog(VoiceSender.class);

	private static final int INITIAL_MSG_QUEUE_CAPACITY = 100;

	private List<IMessage> messges;

	private VoiceMessageComparator vmc;

	private VoiceChannel voiceChannel;

	private MultiMessageCodec messageCodec;

	/**
	 * Speak commands built by sendVoiceMessages; getAntSpeakMessages hands out this same list, not
	 * a copy.
	 */
	private ArrayList<AntSpeak> antSpeakMessages;

	private AgentContext context;

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		antSpeakMessages = new ArrayList<AntSpeak>();
		messges = new ArrayList<IMessage>(INITIAL_MSG_QUEUE_CAPACITY);
		vmc = new VoiceMessageComparator();
		voiceChannel = pickVoiceChannel((ChannelMannager) context
				.getAntCommunicationKit().getAntComponent(ChannelMannager.class));
	}

	/**
	 * Picks the channel with the largest messageMax times messageSize; strict > keeps the first of
	 * equal ones, and an empty map gives null, which disables sending. A count other than one is
	 * logged as an error.
	 */
	private VoiceChannel pickVoiceChannel(ChannelMannager channelMannager) {
		int maxSize = Integer.MIN_VALUE;
		VoiceChannel rv = null;

		Collection<VoiceChannel> vcs = channelMannager.getVoiceChannels()
				.values();
		if (vcs.size() != 1) {
			log.error(String.valueOf(vcs));
		}
		for (VoiceChannel vc : vcs) {
			int size = vc.getMessageMax() * vc.getMessageSize();
			if (size > maxSize) {
				maxSize = size;
				rv = vc;
			}
		}
		return rv;
	}

	@Override
	public void update() {
		if (voiceChannel == null) {
			return;
		}
		antSpeakMessages.clear();
		messges.clear();
	}

	/**
	 * Push the message into the sending-waiting queue.
	 * 
	 * @param message
	 *            The message to send.
	 */
	public void pushMessage(IMessage message) {
		// A negative timestamp counts as unset and is stamped with the current time; a future one
		// is rejected and logged, while current or past ones are queued as they are.
		int now = context.getTimestamp();
		if (message.getTimestamp() < 0) {
			message.setTimestamp(now);
		} else if (message.getTimestamp() > now) {
			log.error("Send Message with invalid timestamp:" + message);
			return;
		}
		messges.add(message);
	}

	/**
	 * Add AntSpeak message to message queue for sending.
	 * 
	 * @param time
	 *            Current time.
	 */
	public void sendVoiceMessages(int time) {
		if (voiceChannel == null) {
			return;
		}
		if (messges.isEmpty()) {
			return;
		}
		Collections.sort(messges, vmc);
		List<IMessage> useMessages = Collections.emptyList();
		boolean repeatSend = false;
		// Each pass may build one speak command, up to the channel's limit. A shrinking working
		// copy is read as messages encoded; once it empties, the next pass refills it from the
		// whole queue and sets repeatSend. E.g. five messages, two per command, limit two: one
		// message is left over and logged.
		for (int i = 0; i < voiceChannel.getMessageMax(); i++) {
			if (useMessages.isEmpty()) {
				if (i != 0) {
					repeatSend = true;
				}
				useMessages = new ArrayList<IMessage>(messges);
			}

			try {
				byte[] data = messageCodec.encode(useMessages,
						voiceChannel.getMessageSize(), time);
				// If an encode leaves the working copy as large as the queue, nothing was consumed
				// and sending stops; commands already built stay in the list.
				if (useMessages.size() == messges.size()) {
					log.warn("No voice msg encoded!");
					return;
				}

				antSpeakMessages.add(new AntSpeak(time, voiceChannel.getId(),
						data));
				if (!useMessages.isEmpty() && !repeatSend
						&& (i == voiceChannel.getMessageMax() - 1)) {
					StringBuilder sb = new StringBuilder();
					sb.append("Too many voice messages to send, the following "
							+ useMessages.size()
							+ " messages are left unsent:");
					for (IMessage msg : useMessages) {
						sb.append("\n" + msg);
					}
					log.info(new String(sb));
				}

			} catch (EncodingException e) {
				// An encoding failure is logged and the loop goes on to the next slot.
				log.error(e);
			}
		}
	}

	public void setMultiMessageCodec(MultiMessageCodec messageCodec) {
		this.messageCodec = messageCodec;
	}

	public ArrayList<AntSpeak> getAntSpeakMessages() {
		return antSpeakMessages;
	}

	public VoiceChannel getVoiceChannel() {
		return voiceChannel;
	}

}
