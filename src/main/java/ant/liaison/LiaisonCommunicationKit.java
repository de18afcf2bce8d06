package ant.liaison;

import ant.AbstractAntCommunicationKit;
import ant.AgentContext;
import ant.ConfigKey;
import ant.agent.command.AntSpeak;
import ant.agent.command.AntSubscribe;
import ant.exception.AntComponentRegisterException;
import ant.liaison.channel.ChannelMannager;
import ant.liaison.channel.VoiceChannel;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.liaison.channel.assign.ChannelAssigner;
import ant.liaison.channel.detect.ChannelConditionDetector;
import ant.liaison.channel.io.MessageFilter;
import ant.liaison.channel.io.MessageReceiver;
import ant.liaison.channel.io.RadioSender;
import ant.liaison.channel.voice.VoiceSender;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;

public class LiaisonCommunicationKit extends AbstractAntCommunicationKit {
	private static Log log = LogFactory.getLog(LiaisonCommunicationKit.class);
	
	private ChannelMannager channelMannager;
	private ChannelConditionDetector channelConditionDetector;
	private ChannelAssigner channelAssigner;
	private RadioSender radioSender;
	private MessageReceiver messageReceiver;
	private VoiceSender voiceSender;
	
	/**
	 * Reference step read from the config in initial; the whole send and subscribe schedule is
	 * counted from it.
	 */
	private int ignoreTime;
	
	/**
	 * Components are registered first and then fetched, so each cast field refers to the instance
	 * held by the base class registry.
	 */
	public LiaisonCommunicationKit() throws AntComponentRegisterException {
		registerComponents();
		channelMannager = (ChannelMannager) getAntComponent(ChannelMannager.class);
		channelConditionDetector = (ChannelConditionDetector) getAntComponent(ChannelConditionDetector.class);
		channelAssigner = (ChannelAssigner) getAntComponent(ChannelAssigner.class);
		radioSender = (RadioSender) getAntComponent(RadioSender.class);
		messageReceiver = (MessageReceiver) getAntComponent(MessageReceiver.class);
		voiceSender = (VoiceSender) getAntComponent(VoiceSender.class);
	}
	
	private void registerComponents() throws AntComponentRegisterException {
		registerComponent(ChannelMannager.class);
		registerComponent(ChannelConditionDetector.class);
		registerComponent(ChannelAssigner.class);
		registerComponent(MessageFilter.class);
		registerComponent(RadioSender.class);
		registerComponent(MessageReceiver.class);
		registerComponent(VoiceSender.class);
	}
	
	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		super.initial(context, world);
		ignoreTime = ConfigKey.getIgnoreTime(context.getConfig());
		// The senders and receiver get their codecs here, so they cannot encode or decode until
		// this has run.
		radioSender.setSingleMessageCodec(getSingleMessageCodec());
		voiceSender.setMultiMessageCodec(getMultiMessageCodec());
		messageReceiver.setSingleMessageCodec(getSingleMessageCodec());
		messageReceiver.setMultiMessageCodec(getMultiMessageCodec());
	}

	@Override
	public void update(AgentContext context) {
		super.update(context);
	}

	@Override
	protected void sendRadio(IMessage message) {
		if (message != null) {
			// A negative timestamp means unset and is replaced with the current step; a timestamp
			// already set is kept.
			if(message.getTimestamp() < 0)
				message.setTimestamp(context.getTimestamp());
			radioSender.pushMessage(message);
		}else{
			log.error("SendSpeak null msg!");
		}
	}

	@Override
	protected void sendVoice(IMessage message) {
		if(message != null){
			if(message.getTimestamp() < 0)
				message.setTimestamp(context.getTimestamp());
			voiceSender.pushMessage(message);
		}else{
			log.error("SendSpeak null msg!");
		}
		
	}

	

	@Override
	public Set<IMessage> getRadioReceiveBox() {
		return messageReceiver.getRadioMessages();
	}

	@Override
	public Set<IMessage> getRadioBoxWithSelf(){
		return messageReceiver.getRadioMessagesWithSelf();
	}
	
	@Override
	public Set<IMessage> getVoiceReceiveBox() {
		return messageReceiver.getVoiceMessages();
	}

	@Override
	public Set<AbstractCivilianMessage> getMessagesFromCivilian() {
		return messageReceiver.getMessagesFromCivilian();
	}
	
	@Override
	public List<AntSpeak> pullpreSpeaks() {
		int time = context.getTimestamp();
		// With ignoreTime 3, steps 0 to 2 return an empty list, steps 3 and 4 use the detector's
		// messages, and step 5 onward falls back to the base class; a null from the detector also
		// falls back.
		if(time < ignoreTime){
			return new ArrayList<>();
		}else if(time == ignoreTime){
			ArrayList<AntSpeak> messages = channelConditionDetector.getMessages();
			if(messages != null)
				return messages;
			else{
				log.error("channelConditionDetector.getMessages() == null @ time == ignoreTime!");
			}
		}else if(time == ignoreTime + 1){
			ArrayList<AntSpeak> messages = channelConditionDetector.getMessages();
			if(messages != null)
				return messages;
			else{
				log.error("channelConditionDetector.getMessages() == null @ time == ignoreTime +1 !");
			}
		}
		return super.pullpreSpeaks();
	}
	
	@Override
	public AntSubscribe pullpreSubscribe() {
		int time = context.getTimestamp();
		// Only at ignoreTime does the detector's channel list take the place of the base class
		// subscription.
		if(time == ignoreTime){
			int[] channels = channelConditionDetector.getSubscribeChannels();
			if(channels != null){
				return new AntSubscribe(time, channels);
			}else{
				log.error("channelConditionDetector.getSubscribeChannels() == null!");
			}
		}
		return super.pullpreSubscribe();
	}
	
	@Override
	public List<AntSpeak> pullallSpeak() {
		int time = context.getTimestamp();
		if(time < ignoreTime){
			return new ArrayList<>();
		}
		ArrayList<AntSpeak> rv = new ArrayList<>();
		// Radio queues are flushed only once channels have been assigned, from ignoreTime+2; with
		// ignoreTime 3, voice goes out from step 3 but radio only from step 5.
		if(time > ignoreTime+1){
			radioSender.sendAll(time);
			rv.addAll(radioSender.getRadioMessages());
		}
		voiceSender.sendVoiceMessages(time);
		rv.addAll(voiceSender.getAntSpeakMessages());
		return rv;
	}
	
	@Override
	public AntSubscribe pullSubscribe() {
		int time = context.getTimestamp();
		// The assigner's channels are subscribed once, at ignoreTime+2; every other step, and a
		// null channel list, returns null.
		if(time == ignoreTime + 2){
			int[] channels = channelAssigner.getSubscribeChannels();
			if(channels != null){
				return new AntSubscribe(time, channels);
			}else{
				log.error("channelAssigner.getSubscribeChannels() == null!");
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isNoRadio() {
		// No radio is reported when the channel manager counts zero radio channels.
		if(channelMannager.getRadioChannelCount() == 0)
			return true;
		return false;
	}

	@Override
	public ChannelAssignResult.BandwidthLevel getBandwidthLevel() {
		// None takes precedence over Unknown, and Unknown covers the steps before the assigner's
		// result exists at ignoreTime+2.
		if(isNoRadio())
			return ChannelAssignResult.BandwidthLevel.None;
		if(context.getTimestamp() < ignoreTime + 2)
			return ChannelAssignResult.BandwidthLevel.Unknown;
		return channelAssigner.getChannelAssignResult().getBandwidthLevel();
	}

	public VoiceChannel getVoiceChannel() {
		return voiceSender.getVoiceChannel();
	}
	
	
}
