/*
 * Communication kit that sends and receives nothing: every receive box returns an immutable empty
 * collection, both send methods discard their message, and pullSubscribe returns null.
 */
package ant.utils.agent;

import ant.AbstractAntCommunicationKit;
import ant.agent.command.AntSpeak;
import ant.agent.command.AntSubscribe;
import ant.exception.AntComponentRegisterException;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DummyAntCommunicationKit extends AbstractAntCommunicationKit {

	public DummyAntCommunicationKit() throws AntComponentRegisterException {
		super();
	}

	@Override
	public Set<IMessage> getRadioReceiveBox() {
		return Collections.emptySet();
	}

	@Override
	public AntSubscribe pullSubscribe() {
		// Null stands for no subscription, so callers must check for it rather than expect an
		// AntSubscribe.
		return null;
	}

	@Override
	public List<AntSpeak> pullallSpeak() {
		return Collections.emptyList();
	}

	@Override
	public void sendRadio(IMessage message) {
	}

	@Override
	public Set<AbstractCivilianMessage> getMessagesFromCivilian() {
		return Collections.emptySet();
	}

	@Override
	public Set<IMessage> getRadioBoxWithSelf() {
		return Collections.emptySet();
	}

	@Override
	public void sendVoice(IMessage message) {
		return;
	}

	@Override
	public Set<IMessage> getVoiceReceiveBox() {
		return Collections.emptySet();
	}
	
}
