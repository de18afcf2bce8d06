/*
 * Scores messages for voice sending and orders them highest score first.
 */
package ant.liaison.channel.voice;

import ant.liaison.MessageType;
import ant.liaison.message.IMessage;

import java.util.Comparator;

public class VoiceMessageComparator implements Comparator<IMessage> {
	private static final int VOICE_ONLY_IMPORTANCE = 1000;
	private static final int TIME_COEFFICIENT = 2;
	private static final int PRIORITY_COEFFICIENT = 50;
	private static final int RECEIVERS_LENGTH_COEFFICIENT = 1;

	@Override
	public int compare(IMessage o1, IMessage o2) {
		// Reversed subtraction gives descending order: scores 1100 and 1050 yield -50, so the 1100
		// message sorts first.
		return getMessageImportance(o2) - getMessageImportance(o1);
	}

	private int getMessageImportance(IMessage msg) {
		int rv = 0;
		MessageType type = msg.getMessageType();

		if (type.isVoiceOnly()) {
			rv += VOICE_ONLY_IMPORTANCE;
		}
		// Example: a voice-only type with priority 3 and 2 receivers, sent at timestamp 10, scores
		// 1000 + 20 + 150 + 2 = 1172; later timestamps score higher.
		rv += msg.getTimestamp() * TIME_COEFFICIENT;
		rv += type.getPriority() * PRIORITY_COEFFICIENT;
		rv += type.getReceivers().length * RECEIVERS_LENGTH_COEFFICIENT;

		return rv;
	}
}
