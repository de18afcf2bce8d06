/*
 * Packs several messages into one byte array and unpacks them again. A single full timestamp is
 * written first, then each message from SingleMessageCodec followed by its age in cycles. The
 * inner codec uses the type-code width that covers all message types, voice-only ones included.
 */
package ant.liaison;

import ant.liaison.exception.DecodingException;
import ant.liaison.exception.EncodingException;
import ant.liaison.exception.MessagePropertyDescriptionException;
import ant.liaison.message.IMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unused")
public class MultiMessageCodec {
	private static final Log log = LogFactory.getLog(MultiMessageCodec.class);
	private SingleMessageCodec smc;
	private MessagePropertyCodecComponent mpcc;
	private int ftimelength;
	private int dtimelength;

	public MultiMessageCodec(MessagePropertyCodecComponent mpcc) throws MessagePropertyDescriptionException {
		this.mpcc = mpcc;
		smc = new SingleMessageCodec(mpcc, false);
		ftimelength = mpcc.getPropertyBitLength(MessageProperty.FullTimestamp);
		dtimelength = mpcc.getPropertyBitLength(MessageProperty.DTimestamp);
	}

	/**
	 * Consumes waitingMessages. Each message that is written, or rejected for a bad timestamp, an
	 * ignored acceptor or an encoding error, is removed from the list. The first message that
	 * would push the total past maxEncodedBytes * 8 bits stops the loop and stays in the list,
	 * along with every message after it.
	 */
	public byte[] encode(List<IMessage> waitingMessages, int maxEncodedBytes, int currentTimestamp)
			throws EncodingException {
		try {

			// ftime|obj1|dt|obj2|dt|pad
			BitArray tot = new BitArray(0);
			tot.append(BitCodecUtils.encode(currentTimestamp,
					mpcc.encodeProperty(MessageProperty.FullTimestamp, ftimelength)));
			for (Iterator<? extends IMessage> iter = waitingMessages.iterator(); iter.hasNext();) {
				IMessage item = iter.next();
				try {
					if (item.getTimestamp() <= 0) {
						throw new EncodingException("Message:" + item + " timestamp is invalid");
					}
					if (mpcc.ignoreMessage(item.getMessageType().getAcceptor())) {
						throw new EncodingException("Not allow send " + item + " to voice");
					}
					BitArray tmp = smc.encode(item);
					// The age is relative to this cycle: currentTimestamp 50 and a message stamped
					// 47 give dt 3, and decode restores 50 - 3 = 47.
					int dt = currentTimestamp - item.getTimestamp();
					tmp.append(BitCodecUtils.encode(dt, dtimelength));
					if (tot.length() + tmp.length() > maxEncodedBytes * 8) {
						break;
					}
					tot.append(tmp);
				} catch (Exception e) {
					log.error(e);
				}
				iter.remove();
			}
			return BitCodecUtils.translateToByteArray(tot);
		} catch (Exception e) {
			throw new EncodingException(e);
		}
	}

	public List<IMessage> decode(byte[] data) {
		List<IMessage> truck = new ArrayList<IMessage>();
		try {
			BitArray tot = BitCodecUtils.translateToBitArray(data);
			int ftime = (Integer) mpcc.decodeProperty(MessageProperty.FullTimestamp,
					tot.truncationAndDecode(ftimelength));

			while (!tot.isInvaild()) {
				try {
					IMessage msg = smc.decode(tot);
					if (msg != null) {
						int dt = (Integer) mpcc.decodeProperty(MessageProperty.DTimestamp,
								tot.truncationAndDecode(dtimelength));
						msg.setTimestamp(ftime - dt);
						truck.add(msg);
					} else {
						log.error("Bad null message!!!");
						// _decode returns null before reading any field bits of an ignored type,
						// so the remaining bits can no longer be aligned. Decoding stops here and
						// returns the messages gathered so far.
						return truck;
					}
				} catch (DecodingException e) {
					log.error(e);
				}
			}
		} catch (DecodingException e) {
			log.error(e);
		}
		return truck;
	}
}
