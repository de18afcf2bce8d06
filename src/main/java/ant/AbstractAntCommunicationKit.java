/*
 * Base for communication kits: the constructor registers a MessagePropertyCodecComponent, and the
 * single- and multi-message codecs are built lazily from that one component on first request and
 * then reused. Subclasses implement radio and voice sending and the receive boxes. By default
 * pullpreSpeaks gives an empty list, pullpreSubscribe gives null, isNoRadio gives false and the
 * bandwidth level is Unknown.
 */
package ant;

import ant.agent.command.AntSpeak;
import ant.agent.command.AntSubscribe;
import ant.exception.AntComponentRegisterException;
import ant.liaison.MessagePropertyCodecComponent;
import ant.liaison.MultiMessageCodec;
import ant.liaison.SingleMessageCodec;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.liaison.exception.MessagePropertyDescriptionException;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractAntCommunicationKit extends AbstractAntKit {

	private static final Log log = LogFactory.getLog(AbstractAntCommunicationKit.class);

	private SingleMessageCodec smc = null;
	private MultiMessageCodec mmc = null;
	private MessagePropertyCodecComponent mpcc = null;

	public AbstractAntCommunicationKit() throws AntComponentRegisterException {

		// Registering in the constructor puts the codec component in the component list before
		// initial and update iterate over it.
		registerComponent(MessagePropertyCodecComponent.class);

	}

	/**
	 * 请在子类的update方法中，保证在自己的每次update中都调用下面的super.update()！
	 */
	@Override
	public void update(final AgentContext context) {
		// super.update runs update on every registered component, the codec component included.
		super.update(context);
		// we leave blank here
	}

	protected abstract void sendRadio(IMessage msg);

	protected abstract void sendVoice(IMessage msg);

	public abstract Set<IMessage> getRadioReceiveBox();

	public abstract Set<IMessage> getRadioBoxWithSelf();

	public abstract Set<IMessage> getVoiceReceiveBox();

	public abstract Set<AbstractCivilianMessage> getMessagesFromCivilian();

	public abstract List<AntSpeak> pullallSpeak();

	public abstract AntSubscribe pullSubscribe();

	public List<AntSpeak> pullpreSpeaks() {
		return new ArrayList<AntSpeak>();
	}

	public AntSubscribe pullpreSubscribe() {
		return null;
	}

	public final MultiMessageCodec getMultiMessageCodec() {
		// The first call fetches the registered property component, which is shared with
		// getSingleMessageCodec through mpcc, and wraps it. Later calls return the same codec
		// instance.
		if (mmc == null) {
			try {
				if (mpcc == null) {
					mpcc = (MessagePropertyCodecComponent) getAntComponent(MessagePropertyCodecComponent.class);
				}
				mmc = new MultiMessageCodec(mpcc);
			} catch (MessagePropertyDescriptionException e) {
				// A description error is logged as fatal and rethrown unchecked, so the caller
				// fails instead of working without a codec. mmc stays null, so a later call tries
				// again.
				log.fatal(e);
				/*
				 * something is terrible bad!
				 */
				throw new RuntimeException();
			}
		}
		return mmc;
	}

	public final SingleMessageCodec getSingleMessageCodec() {
		if (smc == null) {
			try {
				if (mpcc == null) {
					mpcc = (MessagePropertyCodecComponent) getAntComponent(MessagePropertyCodecComponent.class);
				}
				smc = new SingleMessageCodec(mpcc);
			} catch (MessagePropertyDescriptionException e) {
				// Same fallback as the multi-message codec: smc stays null and the exception
				// propagates unchecked.
				log.fatal(e);
				/*
				 * something is terrible bad!
				 */
				throw new RuntimeException();
			}
		}
		return smc;
	}

	public boolean isNoRadio() {
		// 注意!! 在此函数调用之前，已经分配了信道，设定了Bandwidth
		return false;
	}

	public ChannelAssignResult.BandwidthLevel getBandwidthLevel() {
		return ChannelAssignResult.BandwidthLevel.Unknown;
	}

}
