/*
 * The three radio user types, each with a channel cost per agent, a message accept rate and a
 * short name that toString returns for logs. ChannelAssigner multiplies the cost per agent by the
 * agent count to get that type's need.
 */
package ant.liaison.channel.assign;

public enum ChannelUserInfo {
    AMBULANCE_TEAM(120, 0.95, "AT"), FIRE_BRIGADE(150, 0.85, "FB"), POLICE_FORCE(100, 0.9, "PF");
    
    private int channelCostPerAgent;
    private double msgAcceptRate;
    private String displayName;

    private ChannelUserInfo(int channelCostPerAgent, double msgAcceptRate, String displayName) {
        this.channelCostPerAgent = channelCostPerAgent;
        this.msgAcceptRate = msgAcceptRate;
        this.displayName = displayName;
    }

    /**
     * @return the channelCostPerAgent
     */
    public int getChannelCostPerAgent() {
        return channelCostPerAgent;
    }

    /**
     * @return the msgAcceptRate
     */
    public double getMsgAcceptRate() {
        return msgAcceptRate;
    }
    
    public String toString(){
        return displayName;
    }
}
