/*
 * Turns one message into a bit array and back. The array holds a type code with the MessageType
 * ordinal, then each property in the order MessagePropertiesOrder lists for the message class,
 * each stored as an int of that property's bit length. The noVoice flag selects either the narrow
 * type code that covers only the leading non-voice types or the wide one that covers all types.
 * Encoder and decoder must use the same setting, or the codes and fields misalign.
 */
package ant.liaison;

import ant.liaison.exception.DecodingException;
import ant.liaison.exception.EncodingException;
import ant.liaison.exception.MessagePropertyDescriptionException;
import ant.liaison.message.IMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SingleMessageCodec {
	private static final Log log = LogFactory.getLog(SingleMessageCodec.class);
	private Map<Class<? extends IMessage>, MessagePropertiesOrder> mmap;
	private MessagePropertyCodecComponent comp;
	private boolean noVoice;

	/**
	 * The public constructor always uses the narrow non-voice type code, so a decoder built this
	 * way rejects voice-only type codes.
	 */
	public SingleMessageCodec(MessagePropertyCodecComponent comp) throws MessagePropertyDescriptionException {
		this.comp = comp;
		this.mmap = MessagePropertiesOrder.getMessagePropertiesOrderMap(comp);
		noVoice = true;
	}

	SingleMessageCodec(MessagePropertyCodecComponent comp, boolean noVoice)
			throws MessagePropertyDescriptionException {
		this.comp = comp;
		this.mmap = MessagePropertiesOrder.getMessagePropertiesOrderMap(comp);
		this.noVoice = noVoice;
	}

	public BitArray encode(IMessage message) throws EncodingException {
		if (noVoice) {
			return _encode(message, MessageType.getNoVoiceTypeBitLength());
		}
		return _encode(message, MessageType.getAllTypeBitLength());
	}

	public IMessage decode(BitArray data) throws DecodingException {
		if (noVoice) {
			return _decode(data, MessageType.getNoVoiceTypeBitLength(), MessageType.getNoVoiceOnlyMessageCount());
		}
		return _decode(data, MessageType.getAllTypeBitLength(), MessageType.values().length);
	}

	/**
	 * The property order from mmap fixes the bit layout, and _decode reads the fields in that same
	 * order, so any change to the order affects both sides at once.
	 */
	private BitArray _encode(IMessage message, int mtlength) throws EncodingException {
		Class<? extends IMessage> clazz = message.getMessageType().getBindClazz();
		if (!mmap.containsKey(clazz)) {
			throw new EncodingException("Not found message Class:" + clazz);
		}
		try {
			// 头部至少有消息枚举的比特长度
			BitArray ret = new BitArray(0);
			// 类型
			ret.append(BitCodecUtils.encode(message.getMessageType().ordinal(), mtlength));
			// 字段
			MessagePropertiesOrder po = mmap.get(clazz);
			for (int i = 0; i < po.size(); i++) {
				MessageProperty p = po.getBitProperty(i);
				int nbits = comp.getPropertyBitLength(p);
				Method get = po.getGetMethod(i);
				// Reads the property through its getter by reflection. An exception thrown by the
				// getter arrives as InvocationTargetException and is rethrown as
				// EncodingException.
				Object data = get.invoke(message, null);
				int val = comp.encodeProperty(p, data);
				ret.append(BitCodecUtils.encode(val, nbits));
			}
			return ret;
		} catch (IllegalArgumentException e) {
			throw new EncodingException(e);
		} catch (IllegalAccessException e) {
			throw new EncodingException(e);
		} catch (InvocationTargetException e) {
			throw new EncodingException(e);
		}
	}

	public IMessage _decode(BitArray data, int mtlength, int mcount) throws DecodingException {
		int val = data.truncationAndDecode(mtlength);

		// Codes outside the usable range are rejected. In non-voice mode mcount is 26, so a code
		// of 30 fails here even though it fits in the bit width.
		if (val < 0 || val >= mcount) {
			throw new DecodingException("MessageType Invalid:" + val);
		}
		MessageType type = MessageType.values()[val];
		if (comp.ignoreMessage(type.getAcceptor())) {
			// Returns before taking any field bits, so those bits stay at the front of data.
			return null;
		}
		Class<? extends IMessage> clazz = type.getBindClazz();
		if (!mmap.containsKey(clazz)) {
			throw new DecodingException("Not found message Class:" + clazz);
		}
		IMessage msg = null;
		try {
			// Needs a public no-argument constructor on the bound class; reflection failures
			// become DecodingException.
			msg = clazz.getConstructor().newInstance();
			MessagePropertiesOrder po = mmap.get(clazz);
			for (int i = 0; i < po.size(); i++) {
				Method set = po.getSetMethod(i);
				MessageProperty prop = po.getBitProperty(i);
				int propBitLen = comp.getPropertyBitLength(prop);
				// Checks that enough bits remain before each field, so a truncated message fails
				// here with DecodingException.
				if (data.length() < propBitLen) {
					throw new DecodingException("Not enough length for " + clazz);
				}
				val = data.truncationAndDecode(propBitLen);
				set.invoke(msg, comp.decodeProperty(prop, val));
			}
			return msg;
		} catch (IllegalArgumentException e) {
			throw new DecodingException(e);
		} catch (SecurityException e) {
			throw new DecodingException(e);
		} catch (InstantiationException e) {
			throw new DecodingException(e);
		} catch (IllegalAccessException e) {
			throw new DecodingException(e);
		} catch (InvocationTargetException e) {
			throw new DecodingException(e);
		} catch (NoSuchMethodException e) {
			throw new DecodingException(e);
		}
	}
}
