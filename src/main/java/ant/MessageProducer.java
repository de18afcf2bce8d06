/*
 * Contract for components whose queued voice and radio messages the kit relays.
 */
package ant;

import ant.liaison.message.IMessage;

import java.util.Set;

public interface MessageProducer {

	public Set<IMessage> pollVoiceMessages();

	public Set<IMessage> pollRadioMessages();
}
