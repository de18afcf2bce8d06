/*
 * Provides a radio-only communication kit. Each outgoing message is encoded on its own with the
 * single-message codec and queued as a speak command. Each cycle, the speak commands heard from
 * known non-civilian entities are decoded into a receive set. The voice and civilian boxes are
 * always empty.
 */
package ant.liaison;

import ant.AbstractAntCommunicationKit;
import ant.AgentContext;
import ant.agent.command.AntSpeak;
import ant.agent.command.AntSubscribe;
import ant.exception.AntComponentRegisterException;
import ant.liaison.exception.DecodingException;
import ant.liaison.exception.EncodingException;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

public class SimpleAntCommunicationKit extends AbstractAntCommunicationKit {

	private static final Log log = LogFactory.getLog(SimpleAntCommunicationKit.class);
	/** 简单分配group1 */
	protected int[] detect;
	/** 将要发送的消息 */
	protected List<AntSpeak> currentSpeak = new ArrayList<AntSpeak>();
	/** 接收到的消息 */
	protected Set<IMessage> recbox;

	public SimpleAntCommunicationKit() throws AntComponentRegisterException {
		super();
		detect = new int[1];
		recbox = new HashSet<IMessage>();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		super.initial(context, world);
		// Subscribes to one channel, 1, and pullSubscribe sends that same array every cycle.
		detect = detectChannel();
	}

	private int[] detectChannel() {
		return new int[] { 1 };
	}

	@Override
	public void update(AgentContext context) {
		super.update(context);
		// The receive box holds only the current cycle's messages, so sets handed out earlier by
		// getRadioReceiveBox or getRadioBoxWithSelf change here.
		recbox.clear();
		// 更新数据
		Collection<Command> cc = context.getNaiveHearing();
		for (Command c : cc) {
			if (c instanceof AKSpeak) {
				AKSpeak message = (AKSpeak) c;
				EntityID sender = message.getAgentID();
				StandardEntity entity = (StandardEntity) world.getEntity(sender);
				// Skips speakers unknown to the world model and civilians, so only agents'
				// messages reach the codec.
				if (entity == null || entity instanceof Civilian) {
					continue;
				}
				try {
					byte[] bytes = message.getContent();
					if (bytes.length == 0) {
						log.debug("Sender: " + message.getAgentID() + "'s Message dropout");
						continue;
					}
					IMessage msg = getSingleMessageCodec().decode(BitCodecUtils.translateToBitArray(bytes));
					if (msg != null) {
						msg.setSender(sender);
						// Heard messages are stamped one cycle before the current timestamp, while
						// sendRadio stamps outgoing messages with the current one.
						msg.setTimestamp(context.getTimestamp() - 1);
						// Because recbox is a set, messages that are equal by IMessage's equals
						// are kept only once.
						recbox.add(msg);
					}
				} catch (DecodingException e) {
					log.error(e);
				}
			}
		}
	}

	@Override
	protected void sendVoice(IMessage message) {

	}

	@Override
	protected void sendRadio(IMessage message) {
		if (message == null) {
			log.warn("Null speak");
			return;
		}
		message.setTimestamp(context.getTimestamp());
		try {
			// 简单发送就忽略多媒体channel的不同.
			byte[] data = BitCodecUtils.translateToByteArray(getSingleMessageCodec().encode(message));
			// Each message becomes its own speak command, built with the fixed value 1, which is
			// the same number detectChannel subscribes to.
			currentSpeak.add(new AntSpeak(context.getTimestamp(), 1, data));
		} catch (EncodingException e) {
			log.error(e);
		}
	}

	@Override
	public AntSubscribe pullSubscribe() {
		return new AntSubscribe(context.getTimestamp(), detect);
	}

	@Override
	public List<AntSpeak> pullallSpeak() {
		// Hands over the queued speaks only once: the copy is returned and the queue is emptied,
		// so a second call in the same cycle returns an empty list.
		List<AntSpeak> tmp = new ArrayList<AntSpeak>();
		for (AntSpeak speak : currentSpeak) {
			tmp.add(speak);
		}
		currentSpeak.clear();
		return tmp;
	}

	@Override
	public Set<IMessage> getRadioReceiveBox() {
		return recbox;
	}

	@Override
	public Set<AbstractCivilianMessage> getMessagesFromCivilian() {
		return Collections.emptySet();
	}

	@Override
	public Set<IMessage> getRadioBoxWithSelf() {
		return recbox;
	}

	@Override
	public Set<IMessage> getVoiceReceiveBox() {
		return Collections.EMPTY_SET;
	}

}
