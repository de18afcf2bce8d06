/*
 * Counts the message traffic of one channel: how many messages were sent, how many "*" messages
 * were received and how many empty messages were received. The sent count grows in fixed base
 * steps: it is either reset to one step or has one step added per update. The received count grows
 * one message at a time or in batches.
 */
package ant.liaison.channel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelCondition {
    private static Log log = LogFactory.getLog(ChannelCondition.class);
    
    private int id;
    /**
     * Step size for msgSentCount, fixed at construction.
     */
    private int baseMsgSentNum;
    
    private int msgSentCount;
    private int msgReceivedCount;
    // empty msg count, kept apart from msgReceivedCount
    private int emptyMsgCount;
    
    public ChannelCondition(int id, int baseMsgSentNum){
        this.id = id;
        this.baseMsgSentNum = baseMsgSentNum;
        this.msgSentCount = 0;
        this.msgReceivedCount = 0;
        this.emptyMsgCount = 0;
    }
    
    /**
     * Resets the sent count to a single base step and drops any earlier total; with base 5 the
     * count becomes 5 whatever it was before.
     */
    public void ajustMsgSentCount(){
        this.msgSentCount = this.baseMsgSentNum;
    }
    
    /**
     * Content must not be null, since its length is read first; any content other than "" or "*"
     * is only logged and changes no counter.
     */
    public void receiveNewMsg(String content){
        if(content.length() == 0){
            emptyMsgCount++;
        }
        else if(content.equals("*")){
            msgReceivedCount++;
        }
        else {
            log.error("Unknown msg with content:" + content);
        }
    }
    
    /**
     * Adds one base step to the sent count and the given batch to the received count; with base 5,
     * ajustMsgSentCount followed by two calls leaves the sent count at 15.
     */
    public void updateCondition(int newReveiceCount){
        this.msgSentCount += this.baseMsgSentNum;
        this.msgReceivedCount += newReveiceCount;
    }
    
    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the baseMsgSentNum
     */
    public int getBaseMsgSentNum() {
        return baseMsgSentNum;
    }

    /**
     * @return the msgSentCount
     */
    public int getMsgSentCount() {
        return msgSentCount;
    }

    /**
     * @return the msgReceivedCount
     */
    public int getMsgReceivedCount() {
        return msgReceivedCount;
    }

    /**
     * @return the emptyMsgCount
     */
    public int getEmptyMsgCount() {
        return emptyMsgCount;
    }

    public String toString(){
        String rs = "ChannelCondition [" 
                + "id=" + this.id
                + ", baseMsgSentNum=" + this.baseMsgSentNum 
                + ", msgSentCount=" + this.msgSentCount
                + ", msgReceivedCount=" + this.msgReceivedCount 
                + ", emptyMsgCount=" + this.emptyMsgCount
                + "]";
        return rs;
    }
    
}
