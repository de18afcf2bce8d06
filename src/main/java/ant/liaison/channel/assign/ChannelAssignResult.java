/*
 * Turns a finished channel assignment table into lookups for subscribers. The table has one row
 * per radio channel, in radioChannelList order, and three columns holding the bandwidth given to
 * ambulance teams, fire brigades and police forces. The constructor copies the inputs and
 * classifies the bandwidth level value. It then builds a per-user-type map and a per-channel map
 * from the table and sums each type's actual quota. The getters only read these results.
 */
package ant.liaison.channel.assign;

import ant.liaison.channel.RadioChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelAssignResult {
    /**
     * Unknown is never assigned here; calBandwidthLevel picks one of the other five.
     */
    public enum BandwidthLevel{
        Unknown,
        None,
        Poor,
        Low,
        Mid,
        High
    }

    private static Log log = LogFactory.getLog(ChannelAssignResult.class);

    // ArrayList RadioChannel -> assignTable[index]
    private ArrayList<RadioChannel> radioChannelList;
    
    // int[radioChannel_index][AT:0,FB:1,PF:2]
    private int[][] assignTable;
    /**
     * Waste score passed in with the table and stored as given.
     */
    private int channelWaste;
    
    private HashMap<ChannelUserInfo,HashMap<RadioChannel,Integer>> userToChannelsMap;
    private HashMap<RadioChannel,HashMap<ChannelUserInfo,Integer>> channelToUsersMap;
    private int atIdealQuota;
    private int fbIdealQuota;
    private int pfIdealQuota;
    private int atActualQuota;
    private int fbActualQuota;
    private int pfActualQuota;
    /**
     * Length of the array returned by getSubstribeChannels.
     */
    private int channelPlatoonMax;
    
    private double bandwidthLevelValue;
    private BandwidthLevel bandwidthLevel;
    
    public ChannelAssignResult(ArrayList<RadioChannel> radioChannelList
            , int[][] assignTable, int channelWaste, int atIdealQuota
            , int fbIdealQuota, int pfIdealQuota, double bandwidthLevelValue
            , int channelPlatoonMax){
        this.atActualQuota = 0;
        this.fbActualQuota = 0;
        this.pfActualQuota = 0;
        // On a mismatch only the actual quotas are set, and the lists, maps and level stay null,
        // so callers must pass one table row per channel.
        if(assignTable.length != radioChannelList.size()){
            log.error("assignment.length != radioChannelList.size()");
            return;
        }
        this.radioChannelList = new ArrayList<RadioChannel>(radioChannelList);
        // clone copies only the outer array, so the row arrays are still shared with the caller.
        this.assignTable = assignTable.clone();
        this.channelWaste = channelWaste;
        this.atIdealQuota = atIdealQuota;
        this.fbIdealQuota = fbIdealQuota;
        this.pfIdealQuota = pfIdealQuota;
        this.channelPlatoonMax = channelPlatoonMax;
        this.bandwidthLevelValue = bandwidthLevelValue;
        calBandwidthLevel();
        handleAssignment();
    }
    
    // calculate Bandwidth Level
    private void calBandwidthLevel(){
        // deal with None
        if(bandwidthLevelValue <= 0){
            // The bands are half-open: at most 0 is None, below 0.15 Poor, below 0.7 Low, below
            // 1.8 Mid, and anything else High; 0.49 gives Low and exactly 1.8 gives High.
            this.bandwidthLevel = BandwidthLevel.None;
        }
        // deal with Poor and Low
        else if(bandwidthLevelValue < 0.15){
            this.bandwidthLevel = BandwidthLevel.Poor;
        }
        else if(bandwidthLevelValue < 0.7){
            this.bandwidthLevel = BandwidthLevel.Low;
        }
        
        // deal with Mid and High
        else if(bandwidthLevelValue < 1.8){
            this.bandwidthLevel = BandwidthLevel.Mid;
        }
        else{
            this.bandwidthLevel = BandwidthLevel.High;
        }
    }
    
    // assignTable -> userToChannelsMap,channelToUsersMap
    private void handleAssignment(){
        // Each user type's map lists every channel, including those with a zero entry; rows
        // {30,0,10} and {0,40,5} give AT {c0:30, c1:0} with actual quota 30, FB quota 40 and PF
        // quota 15.
        userToChannelsMap = new HashMap<ChannelUserInfo,HashMap<RadioChannel,Integer>>();
        HashMap<RadioChannel,Integer> map = new HashMap<RadioChannel,Integer>();
        for(int i = 0; i < radioChannelList.size(); i++){
            map.put(radioChannelList.get(i), assignTable[i][0]);
            atActualQuota += assignTable[i][0];
        }
        userToChannelsMap.put(ChannelUserInfo.AMBULANCE_TEAM, map);
        map = new HashMap<RadioChannel,Integer>();
        for(int i = 0; i < radioChannelList.size(); i++){
            map.put(radioChannelList.get(i), assignTable[i][1]);
            fbActualQuota += assignTable[i][1];
        }
        userToChannelsMap.put(ChannelUserInfo.FIRE_BRIGADE, map);
        map = new HashMap<RadioChannel,Integer>();
        for(int i = 0; i < radioChannelList.size(); i++){
            map.put(radioChannelList.get(i), assignTable[i][2]);
            pfActualQuota += assignTable[i][2];
        }
        userToChannelsMap.put(ChannelUserInfo.POLICE_FORCE, map);
        
        // The same cells indexed the other way round: each channel maps to the amount given to
        // each of the three user types.
        channelToUsersMap = new HashMap<RadioChannel,HashMap<ChannelUserInfo,Integer>>();
        for(int i = 0; i < radioChannelList.size(); i++){
            HashMap<ChannelUserInfo,Integer> rv = new HashMap<ChannelUserInfo,Integer>();
            rv.put(ChannelUserInfo.AMBULANCE_TEAM, assignTable[i][0]);
            rv.put(ChannelUserInfo.FIRE_BRIGADE, assignTable[i][1]);
            rv.put(ChannelUserInfo.POLICE_FORCE, assignTable[i][2]);
            channelToUsersMap.put(radioChannelList.get(i), rv);
        }
    }
    
    /**
     * Returns the internal map, not a copy.
     */
    public Map<RadioChannel,Integer> getUserSubscribeChannels(ChannelUserInfo cui){
        return userToChannelsMap.get(cui);
    }
    
    /**
     * Logs and throws a RuntimeException when the channel is not one of those the table was built
     * from.
     */
    public Map<ChannelUserInfo,Integer> getChannelSubscribedUsers(RadioChannel radioChannel){
        HashMap<ChannelUserInfo,Integer> rv = channelToUsersMap.get(radioChannel);
        if(rv == null){
            log.error("Unexpected radioChannel used!");
            throw new RuntimeException();
        }
        return rv;
    }
    
    public int getChannelWaste(){
        return this.channelWaste;
    }
    
    /**
     * Any value other than AMBULANCE_TEAM or FIRE_BRIGADE, null included, yields the police quota;
     * getActualQuota below picks the same way.
     */
    public int getIdealQuota(ChannelUserInfo cui){
        if(cui == ChannelUserInfo.AMBULANCE_TEAM){
            return this.atIdealQuota;
        }
        else if(cui == ChannelUserInfo.FIRE_BRIGADE){
            return this.fbIdealQuota;
        }
        else{
            return this.pfIdealQuota;
        }
    }
    
    public int getActualQuota(ChannelUserInfo cui){
        if(cui == ChannelUserInfo.AMBULANCE_TEAM){
            return this.atActualQuota;
        }
        else if(cui == ChannelUserInfo.FIRE_BRIGADE){
            return this.fbActualQuota;
        }
        else{
            return this.pfActualQuota;
        }
    }
    
    // return a int array, each element is the id of a radio channel
    // with a positive assignment for user of type cui
    public int[] getSubstribeChannels(ChannelUserInfo cui){
        // Positive entries fill the array from index 0 in the map's iteration order, and leftover
        // slots stay 0. The user type must have at most channelPlatoonMax channels with a positive
        // amount, otherwise the write past the end throws ArrayIndexOutOfBoundsException.
        int[] rv = new int[this.channelPlatoonMax];
        int index = 0;
        Iterator<Map.Entry<RadioChannel, Integer>> it = userToChannelsMap.get(cui).entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<RadioChannel, Integer> entry = it.next();
            if(entry.getValue() > 0){
                rv[index++] = entry.getKey().getId();
            }
        }
        return rv;
    }
    
    public double getBandwidthLevelValue(){
        return bandwidthLevelValue;
    }
    
    public BandwidthLevel getBandwidthLevel(){
        return bandwidthLevel;
    }
    
    public ArrayList<RadioChannel> getRadioChannels(){
        return this.radioChannelList;
    }
    
    /**
     * Logs at info level the waste and, for each user type, every channel id with its amount
     * padded to four places.
     */
    public void print(){
        String str = "\nchannelWaste:"+ this.channelWaste;
        for(ChannelUserInfo cui : ChannelUserInfo.values()){
            str = str + "\n"+cui+":";
            Iterator<Map.Entry<RadioChannel, Integer>> in_it = userToChannelsMap.get(cui).entrySet().iterator();
            while(in_it.hasNext()){
                Map.Entry<RadioChannel, Integer> in_entry = in_it.next();
                str = str + "["+in_entry.getKey().getId() +"," + String.format("%4d", in_entry.getValue()) + "] ";
            }
        }
        log.info(str);
    }
}
