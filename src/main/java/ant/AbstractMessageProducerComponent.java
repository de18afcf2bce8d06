/*
 * Component base that buffers outgoing voice and radio messages in two sets; subclasses add
 * messages, and the owner later polls them. Messages that are equal collapse to one.
 */
package ant;

import ant.liaison.message.IMessage;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractMessageProducerComponent implements MessageProducer, AntComponent {

	private Set<IMessage> voiceMessages = new HashSet<IMessage>();
	private Set<IMessage> radioMessages = new HashSet<IMessage>();

	/**
	 * 严禁在执行<code>pollVoiceMessages</code>或者<code>pollRadioMessages</code>之前执行<code>addVoiceMessage</code>或者
	 * <code>addRadioMessage</code><br/> 请保证在i'th update中，addVoiceMessage/addRadioMessage
	 * <br/> 而在(i+1)'th update中，pollVoiceMessages/pollRadioMessages
	 */
	protected final void addVoiceMessage(final IMessage msg) {
		voiceMessages.add(msg);
	}

	protected final void addRadioMessage(final IMessage msg) {
		radioMessages.add(msg);
	}

	@Override
	public final Set<IMessage> pollVoiceMessages() {

		// Copying and then clearing hands each message out once, and later adds do not change the
		// returned set.
		final HashSet<IMessage> temp = new HashSet<IMessage>(voiceMessages);
		voiceMessages.clear();
		return temp;
	}

	@Override
	public final Set<IMessage> pollRadioMessages() {
		final HashSet<IMessage> temp = new HashSet<IMessage>(radioMessages);
		radioMessages.clear();
		return temp;
	}

}
