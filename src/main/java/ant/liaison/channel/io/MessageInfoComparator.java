/*
 * Orders queued messages by fewest sends first, then lower priority value, then lower receive
 * rate, then shorter content, then fewer receivers; each key compares as an ascending difference.
 */
package ant.liaison.channel.io;

import java.util.Comparator;

/**
 * 消息顺序：发送次数, 优先级，收到率， 数据长度，接收者个数
 */
public class MessageInfoComparator implements Comparator<MessageInfo> {
	/**
	 * Receive rates within 0.03 of each other count as equal, so 0.50 against 0.52 falls through
	 * to the length comparison.
	 */
	private static final double MIN_D_RECEIVE_RATE = 0.03D;

	@Override
	public int compare(MessageInfo m0, MessageInfo m1) {
		int dRepeateTime = m0.getRepeateTime() - m1.getRepeateTime();
		if (dRepeateTime != 0)
			return dRepeateTime;

		int dPriority = m0.getMessageType().getPriority()
				- m1.getMessageType().getPriority();
		if (dPriority != 0)
			return dPriority;

		double dReceiveRate = m0.getReceiveRate() - m1.getReceiveRate();
		if (dReceiveRate < -MIN_D_RECEIVE_RATE)
			return -1;

		if (dReceiveRate > MIN_D_RECEIVE_RATE)
			return 1;

		int dLength = m0.getMsgContent().length - m1.getMsgContent().length;
		if (dLength != 0)
			return dLength;

		int dReceiverCount = m0.getMessageType().getReceivers().length
				- m1.getMessageType().getReceivers().length;
		return dReceiverCount;
	}

}
