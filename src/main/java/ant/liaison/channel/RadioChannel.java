package ant.liaison.channel;

/**
 * Radio channel with a nominal bandwidth; bandwidth times success rate is the effective capacity
 * used for sorting and assignment.
 */
public class RadioChannel extends AbstractChannel{
    private int bandWidth;        
    private ChannelCondition condition;
    /**
     * Stays 0, and condition stays null, until their setters are called.
     */
    private double successRate;

    public RadioChannel(int id, int bandWidth) {
        super(id);
        this.bandWidth = bandWidth;
    }
    
    /**
     * @return the bandWidth
     */
    public int getBandWidth() {
        return bandWidth;
    }

    /**
     * @return the condition
     */
    public ChannelCondition getCondition() {
        return condition;
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition(ChannelCondition condition) {
        this.condition = condition;
    }

    /**
     * @return the successRate
     */
    public double getSuccessRate() {
        return successRate;
    }

    /**
     * @param successRate the successRate to set
     */
    public void setSuccessRate(double successRate) {
        this.successRate = successRate;
    }

    public String toString(){
        return "Channel[" + this.id + "]";
    }
    
}
