package ant.liaison.channel.io;

import ant.liaison.MessageType;
import ant.liaison.message.IMessage;

/**
 * An expansion of message, includes repeatTimes, and successRate priority
 */
public class MessageInfo {

	private IMessage message;
	private byte[] msgContent;
	private double receiveRate;
	/**
	 * Starts at 0 sends with receive rate 0.
	 */
	private int repeateTime;

	public MessageInfo(IMessage message, byte[] msgContent) {
		this.message = message;
		this.msgContent = msgContent;
	}

	/**
	 * send it once again
	 * 
	 * @param channelSuccessRate
	 *            success rate of the channel used for this send
	 */
	public void sendMessage(double channelSuccessRate) {
		repeateTime++;
		// Chance that at least one send got through, treating sends as independent: 0 then 0.8
		// gives 0.8, a second 0.8 gives 1 - 0.2 * 0.2 = 0.96.
		receiveRate = 1.0D - (1.0D - receiveRate) * (1.0D - channelSuccessRate);
	}

	public MessageType getMessageType() {
		return message.getMessageType();
	}

	public byte[] getMsgContent() {
		return msgContent;
	}

	public double getReceiveRate() {
		return receiveRate;
	}

	public int getRepeateTime() {
		return repeateTime;
	}

	public IMessage getMessage() {
		return message;
	}

}
