/*
 * Builds, from the agent config, the catalogue of communication channels, split by type into voice
 * and radio maps keyed by channel index. initial must run before any getter is used, since the
 * maps are created there. update does nothing, so the catalogue does not change after start. Other
 * components read the maps and the per-agent channel caps.
 */
package ant.liaison.channel;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.StandardWorldModel;

public class ChannelMannager implements AntComponent{
	private static Log log = LogFactory.getLog(ChannelMannager.class);

    private HashMap<Integer,RadioChannel> radioChannels;
    private HashMap<Integer,VoiceChannel> voiceChannels;
    
    /**
     * Count of channels in the config, including any of unknown type, so it can exceed the sum of
     * the two map sizes.
     */
    private int channelCount;
    private int channelCentreMax;
    private int channelPlatoonMax;
    
	@Override
	public String getComponentName() {
	    return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
	    Config config = context.getConfig();
	    this.radioChannels = new HashMap<Integer,RadioChannel>();
	    this.voiceChannels = new HashMap<Integer,VoiceChannel>();
	    
	    this.channelCount = ConfigKey.getChannelCount(config);
	    // Channel ids are the config indices 0 to channelCount-1; a channel whose type is neither
	    // "voice" nor "radio" is logged and left out of both maps.
	    for( int i = 0; i < this.channelCount; i++ ) {
	        if(ConfigKey.getChannelType(config,i).equals("voice")){
        	    int messageSize = ConfigKey.getChannelMessageSize(config,i);
        	    int messageMax = ConfigKey.getChannelMessageMax(config,i);
        	    this.voiceChannels.put(i, new VoiceChannel(i,messageSize,messageMax));
	        }
	        else if(ConfigKey.getChannelType(config,i).equals("radio")) {
	            int bandWidth = ConfigKey.getChannelBandWidth(config,i);
	            this.radioChannels.put(i,new RadioChannel(i,bandWidth));
	        }
	        else {
	            log.error("Unkown Channel Type Detected!");
	        }
        }
	    // Both caps are clamped to the number of radio channels; for example a configured platoon
	    // max of 5 with 3 radio channels gives 3.
	    this.channelCentreMax = Math.min( ConfigKey.getChannelCentreMax(config),this.radioChannels.size());
	    this.channelPlatoonMax = Math.min( ConfigKey.getChannelPlatoonMax(config),this.radioChannels.size());
	}

	@Override
	public void update() {
	    
	}
	
	/**
	 * Returns the internal map itself, so changes made by callers show up here.
	 */
	public Map<Integer,RadioChannel> getRadioChannels(){
	    return this.radioChannels;
	}
	
	public int getRadioChannelCount(){
	    return this.radioChannels.size();
	}
	
	public Map<Integer,VoiceChannel> getVoiceChannels(){
	    return this.voiceChannels;
	}
	
	public int getVoiceChannelCount(){
	    return this.voiceChannels.size();
	}
	
	/**
	 * Looks in the voice map first, then in the radio map; returns null when the id is in neither.
	 */
	public AbstractChannel getChannel(Integer id){
	    AbstractChannel rv = this.voiceChannels.get(id);
	    if(rv == null){
	        rv = this.radioChannels.get(id);
	    }
	    return rv;
	}
	
	public int getChannelCount(){
	    return this.channelCount;
	}

    /**
     * @return the channelCentreMax
     */
    public int getChannelCentreMax() {
        return channelCentreMax;
    }

    /**
     * @return the channelPlatoonMax
     */
    public int getChannelPlatoonMax() {
        return channelPlatoonMax;
    }
	
	
}
