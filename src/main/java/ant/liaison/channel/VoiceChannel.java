/*
 * Holds the configured per-message size and message-count limit of one voice channel next to its
 * id; it adds no behaviour beyond the getters.
 */
package ant.liaison.channel;

public class VoiceChannel extends AbstractChannel{
    private int messageSize;
    private int messageMax;

    public VoiceChannel(int id, int messageSize, int messageMax) {
        super(id);
        this.messageSize = messageSize;
        this.messageMax = messageMax;
    }
    
    /**
     * @return the messageSize
     */
    public int getMessageSize() {
        return messageSize;
    }
    
    /**
     * @return the messageMax
     */
    public int getMessageMax() {
        return messageMax;
    }
}
