/*
 * Has no fields of its own and carries only its OutOfWater type tag.
 */
package ant.liaison.message;

import ant.liaison.MessageType;

public class MOutOfWater extends AbstractMessage {

    public MOutOfWater() {
        super();

    }

    @Override
    public MessageType getMessageType() {
        return MessageType.OutOfWater;
    }
}
