/*
 * Splits the radio channels among ambulance teams, fire brigades and police forces and picks the
 * channels this agent listens to. The work happens once, in update, at the timestep two after the
 * ignore time. It takes the radio channels from ChannelMannager, sorts them by bandwidth times
 * success rate and keeps the best ones. It then sets each type's ideal quota from its need, scores
 * combinations of channels per type and keeps the best-scoring table within a tolerance. The
 * result and this agent's channel ids are stored in fields and read through getters; both are null
 * before that timestep.
 */
package ant.liaison.channel.assign;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.liaison.channel.ChannelMannager;
import ant.liaison.channel.RadioChannel;
import ant.utils.CombinationTraversal;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;

public class ChannelAssigner implements AntComponent {
    private static Log log = LogFactory.getLog(ChannelAssigner.class);
    
    /**
     * Weight of quota surplus in the waste score: each unit above an ideal quota counts 0.2, while
     * each unit below it counts 1.
     */
    private static final float SPILL_WASTE_COEFFICIENT = 0.2f;
    /**
     * Cap on scored AT/FB/PF combination triples; because the check post-increments, at most 10002
     * triples are scored.
     */
    private static final int MAX_TRAIL_TIME_COUT = 10000;
    /**
     * A new table replaces the best one only when its waste is more than 20 below the best so far,
     * so near-equal later tables do not displace earlier ones.
     */
    private static final int CHANNEL_WASTER_TOLERANCE = 20;
    
    // A copy of sorted ChannelManager's radioChannelList for assign, in ChannelComparatorForAssign order
    private ArrayList<RadioChannel> radioChannelList;
    /**
     * Per-agent channel cap read from ChannelMannager; it also sets the length of
     * subscribeChannels.
     */
    private int channelPlatoonMax;

    // result of assgin
    private ChannelAssignResult channelAssignResult;
    
    private Config config;
    
    private int atIdealQuota;
    private int fbIdealQuota;
    private int pfIdealQuota;
    
    /**
     * Ratio of total effective bandwidth to total need, passed to ChannelAssignResult to classify
     * the level.
     */
    private double bandWidthLevel;
    
    // ids of the radio channels subscribed by this agent
    private int[] subscribeChannels;
    
    private AgentContext context;
    
    @Override
    public String getComponentName() {
        return this.getClass().getName();
    }

    @Override
    public void initial(AgentContext context, StandardWorldModel world) {
        this.config = context.getConfig();
        this.context = context;
    }

    @Override
    public void update() {
        // update only once, two steps after the ignore time
        if(context.getTimestamp() != ConfigKey.getIgnoreTime(config) + 2){
            // Every other timestep returns here at once, so the assignment is computed once and
            // never refreshed.
            return;
        }
        ChannelMannager channelMannager = (ChannelMannager) context.getAntCommunicationKit().getAntComponent(ChannelMannager.class);
        channelPlatoonMax = channelMannager.getChannelPlatoonMax();
        // sort radioChannelList
        this.radioChannelList = new ArrayList<RadioChannel>(channelMannager.getRadioChannels().values());
        // Sorting puts the highest effective bandwidth first, and the cut below relies on this to
        // keep the strongest channels.
        Collections.sort(this.radioChannelList, new ChannelComparatorForAssign());
        
        // log the radioChannelList for debugging
        String str = "sorted radioChannelList:";
        for(RadioChannel rc : this.radioChannelList){
            str = str + "(" +rc.getId()+"," + rc.getBandWidth() + "," + String.format("%.2f", rc.getSuccessRate()) +"),";
            // A NaN or zero success rate is only logged; the channel is still kept.
            if(Double.isNaN(rc.getSuccessRate())){
                log.error("rc.getSuccessRate() == Double.NaN!!! "+rc);
            }
            else if(rc.getSuccessRate() == 0){
                log.error("rc.getSuccessRate() == 0 "+rc);
            }
        }
        log.info(str);
        
        // only the best channelPlatoonMax * 3 radioChannels are used for assign
        if(channelPlatoonMax * 3 < radioChannelList.size()){
            // For example, a platoon max of 2 with 9 radio channels keeps the first 6 channels of
            // the sorted list.
            ArrayList<RadioChannel> atmpList = new ArrayList<RadioChannel>(
                    radioChannelList.subList(0, channelPlatoonMax * 3));
            radioChannelList = atmpList;
        }

        // measure the time cost of the assignment
        long timeCost = System.currentTimeMillis();
        
        // setChannelUserInfos must run first, since assign divides bandwidth using the ideal
        // quotas it sets.
        setChannelUserInfos();
        assign();

        timeCost = System.currentTimeMillis() - timeCost;
        if(timeCost > 500){
            log.info("assgin cost : " + timeCost);
        }
        
        // Update subscribeChannels
        subscribeChannels = new int[channelPlatoonMax];
        // Other agent types are logged and keep an all-zero array of channelPlatoonMax slots.
        if(context.getAgentType() == StandardEntityURN.AMBULANCE_TEAM)
        {
            subscribeChannels = channelAssignResult.getSubstribeChannels(ChannelUserInfo.AMBULANCE_TEAM);
        }
        else if(context.getAgentType() == StandardEntityURN.FIRE_BRIGADE)
        {
            subscribeChannels = channelAssignResult.getSubstribeChannels(ChannelUserInfo.FIRE_BRIGADE);
        }
        else if(context.getAgentType() == StandardEntityURN.POLICE_FORCE)
        {
            subscribeChannels = channelAssignResult.getSubstribeChannels(ChannelUserInfo.POLICE_FORCE);
        }
        else{
            log.error("Unexpected agent type:"+context.getAgentType());
        }
    }

    /**
     * Each type's need is its cost per agent times its agent count from the config; 10 ATs, 5 FBs
     * and 10 PFs need 1200, 750 and 1000, 2950 in all. totalNeed must not be zero, or the integer
     * division throws ArithmeticException.
     */
    private void setChannelUserInfos(){
        /*
         * split the actual total bandwidth into ideal quotas per agent type,
         * in proportion to each type's need
         */
        int atNeed = ChannelUserInfo.AMBULANCE_TEAM.getChannelCostPerAgent() * ConfigKey.getTotalATs(config);
        int fbNeed = ChannelUserInfo.FIRE_BRIGADE.getChannelCostPerAgent() * ConfigKey.getTotalFBs(config);
        int pfNeed = ChannelUserInfo.POLICE_FORCE.getChannelCostPerAgent() * ConfigKey.getTotalPFs(config);
        int totalActualBandWidth = 0;
        for(RadioChannel rc : radioChannelList){
            // The int += double truncates after each step: channels of 1024 at 0.9 and 512 at 1.0
            // give 921, then 1433.
            totalActualBandWidth += rc.getBandWidth() * rc.getSuccessRate();
        }
        int totalNeed = atNeed + fbNeed + pfNeed;
        // Integer division rounds each quota down, so the quotas may sum to less than the total;
        // 1433 gives 582, 364 and 485, and a level of about 0.49.
        atIdealQuota = totalActualBandWidth * atNeed / totalNeed;
        fbIdealQuota = totalActualBandWidth * fbNeed / totalNeed;
        pfIdealQuota = totalActualBandWidth * pfNeed / totalNeed;
        bandWidthLevel = totalActualBandWidth * 1.0 / totalNeed;
        log.info("atIdealQuota:" + atIdealQuota
                +" fbIdealQuota:" + fbIdealQuota
                +" pfIdealQuota:" + pfIdealQuota);
    }
    
    /**
     * Each combination is read as a list of indices into radioChannelList, and every AT, FB and PF
     * triple is scored until the cap is reached.
     */
    private void assign(){
        // get combinations of ArrayList radioChannelList
        ArrayList<int[]> combinations= CombinationTraversal.getCombinations(radioChannelList.size(), channelPlatoonMax);
        
        // Starts at Integer.MAX_VALUE so the first scored triple is always taken; if no triple is
        // scored, the result keeps this waste and an all-zero table.
        int minChannelWaste = Integer.MAX_VALUE;
        int radioChannelListSize = radioChannelList.size();
        // best assignment until now, int[#radioChannel_index][AT:0,FB:1,PF:2]
        int[][] bestAssignment = new int[radioChannelList.size()][3];
        // current assignment under combination atChannels,fbChannels,pfChannels
        // int[#radioChannel_index][AT:0,FB:1,PF:2]
        int[][] currentAssignment = new int[radioChannelList.size()][3];
        int[] cuter = new int[radioChannelListSize];
        int trailTimeCount = 0;
        loop1:
        for(int[] atChannels : combinations){
            for(int[] fbChannels : combinations){
                for(int[] pfChannels : combinations){
                    // skip the remaining pf combinations once no user type includes the first channel
                    if(atChannels[0] > 0 && fbChannels[0] > 0 && pfChannels[0] > 0){
                        // The break leaves only the pf loop, so the scan moves on to the next FB
                        // combination.
                        break;
                    }
                    int atActual = 0;
                    int fbActual = 0;
                    int pfActual = 0;
                    // The row is cleared first; then -1 marks each type that picked channel i, and
                    // the denominator sums the ideal quotas of those types.
                    for(int i = 0; i < currentAssignment.length; i++){
                        for(int j = 0; j < 3; j++){
                            currentAssignment[i][j] = 0;
                        }
                        RadioChannel rc = radioChannelList.get(i);
                        int denominator = 0;
                        for(int j = 0; j < atChannels.length; j++){
                            if(atChannels[j] == i){
                                currentAssignment[i][0] = -1;
                                denominator += atIdealQuota;
                                break;
                            }
                        }
                        for(int j = 0; j < fbChannels.length; j++){
                            if(fbChannels[j] == i){
                                currentAssignment[i][1] = -1;
                                denominator += fbIdealQuota;
                                break;
                            }
                        }
                        for(int j = 0; j < pfChannels.length; j++){
                            if(pfChannels[j] == i){
                                currentAssignment[i][2] = -1;
                                denominator += pfIdealQuota;
                                break;
                            }
                        }
                        // The channel's effective bandwidth is shared in proportion to the quotas;
                        // 900 picked by AT (582) and PF (485) gives 490 and 409. If every type
                        // that picked the channel has quota 0, 0/0 is NaN in double arithmetic and
                        // the int cast turns it into 0.
                        if(currentAssignment[i][0] == -1){
                            currentAssignment[i][0] = (int)(rc.getBandWidth() * rc.getSuccessRate() * atIdealQuota / denominator);
                            atActual += currentAssignment[i][0];
                        }
                        if(currentAssignment[i][1] == -1){
                            currentAssignment[i][1] = (int)(rc.getBandWidth() * rc.getSuccessRate() * fbIdealQuota / denominator);
                            fbActual += currentAssignment[i][1];
                        }
                        if(currentAssignment[i][2] == -1){
                            currentAssignment[i][2] = (int)(rc.getBandWidth() * rc.getSuccessRate() * pfIdealQuota / denominator);
                            pfActual += currentAssignment[i][2];
                        }
                    }
                    // get ChannelWaste for current assignment
                    int channelWaste = 0;
                    // The waste is truncated to int at each +=; shortfalls of 92 and 76 plus a
                    // surplus of 36 give 168 + 7.2, stored as 175.
                    if(atIdealQuota > atActual){
                        channelWaste += ((atIdealQuota - atActual));
                    }
                    else{
                        channelWaste += (atActual - atIdealQuota) * SPILL_WASTE_COEFFICIENT;
                    }
                    if(fbIdealQuota > fbActual){
                        channelWaste += ((fbIdealQuota - fbActual));
                    }
                    else{
                        channelWaste += (fbActual - fbIdealQuota) * SPILL_WASTE_COEFFICIENT;
                    }
                    if(pfIdealQuota > pfActual){
                        channelWaste += ((pfIdealQuota - pfActual));
                    }
                    else{
                        channelWaste += (pfActual - pfIdealQuota) * SPILL_WASTE_COEFFICIENT;
                    }
                    
                    // update the bestAssignment
                    if(minChannelWaste > channelWaste + CHANNEL_WASTER_TOLERANCE){
                        // The table is copied cell by cell because currentAssignment is reused by
                        // the next triple.
                        minChannelWaste = channelWaste;
                        for(int i = 0; i < radioChannelList.size(); i++){
                            for(int j = 0; j < 3; j++){
                                bestAssignment[i][j] = currentAssignment[i][j];
                            }
                        }
                    }
                    
                    if(trailTimeCount++ > MAX_TRAIL_TIME_COUT){
                        log.info("take " + MAX_TRAIL_TIME_COUT + " times trails for channel assign");
                        break loop1;
                    }
                }
            }
        }
        
        // final bestAssignment is a int[#radioChannel_index][AT:0,FB:1,PF:2]
        channelAssignResult = new ChannelAssignResult(radioChannelList, bestAssignment
                , minChannelWaste, atIdealQuota, fbIdealQuota, pfIdealQuota, bandWidthLevel, channelPlatoonMax);
        
        log.info("BandwidthLevelValue:" + channelAssignResult.getBandwidthLevelValue()
                +", level:" + channelAssignResult.getBandwidthLevel());
    }
    
    public ChannelAssignResult getChannelAssignResult(){
        return channelAssignResult;
    }
    
    /**
     * @return the subscribeChannels
     */
    public int[] getSubscribeChannels() {
        return subscribeChannels;
    }
}
