/*
 * Per-agent state shared by the agent, its kits and its behavior. Identity, world, config and kits
 * are fixed at construction, and the constructor picks a behavior by agent type, falling back to
 * the base AntBehavior with an error log for other types. Time, change set and heard commands are
 * replaced each cycle through setSense. The job state and a key-value debug bundle are written
 * while jobs run. Equality and hashing use the agent ID alone.
 */
package ant;

import ant.agent.CommonAgent;
import ant.agent.behavior.ATBehavior;
import ant.agent.behavior.AntBehavior;
import ant.agent.behavior.FBBehavior;
import ant.agent.behavior.PFBehavior;
import ant.agent.command.AntCommand;
import ant.agent.job.JobState;
import ant.utils.LazyMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

public final class AgentContext {

	public static final Log log = LogFactory.getLog(AgentContext.class);

	private final EntityID agentID;
	private final StandardEntityURN agentType;
	private final Human human;
	private final Config config;
	private final StandardWorldModel world;
	private final AbstractAntCommunicationKit cmu;
	private final AntComponentKit kit;
	private final CommonAgent agent;
	private final AntBehavior<? extends Human> behavior;
	private final Map<Integer, AntCommand> commands;

	/**
	 * The overridden createValue returns an empty string as the value this LazyMap supplies for a
	 * key.
	 */
	private final Map<String, String> kvs = new LazyMap<String,String>(){

		@Override
		public String createValue() {
			return "";
		}

	};

	// mutable content
	private JobState state;
	private int time;
	private ChangeSet changeSet;
	private Collection<Command> hearing;

	public AgentContext(final CommonAgent agent, final StandardWorldModel model, final AbstractAntCommunicationKit cmu, final AntComponentKit kit,
			final Config config) {
		this.agent = agent;
		agentID = agent.getID();
		agentType = agent.getAgentType();
		human = agent.getHuman();
		this.world = model;
		this.cmu = cmu;
		this.kit = kit;
		this.config = config;
		commands = new HashMap<Integer, AntCommand>();
		// Civilians and unrecognized types both get the base AntBehavior; only the unrecognized
		// case logs an error.
		if (agentType.equals(StandardEntityURN.AMBULANCE_TEAM)) {
			behavior = new ATBehavior(this);
		} else if (agentType.equals(StandardEntityURN.FIRE_BRIGADE)) {
			behavior = new FBBehavior(this);
		} else if (agentType.equals(StandardEntityURN.POLICE_FORCE)) {
			behavior = new PFBehavior(this);
		} else if (agentType.equals(StandardEntityURN.CIVILIAN)) {
			behavior = new AntBehavior<Human>(this);
		} else {
			log.error("Cannot find suitable behavior");
			behavior = new AntBehavior<Human>(this);
		}
		registerBundle();
	}

	/**
	 * Call once per cycle before thinking, since the timestamp, change set and hearing all come
	 * from this sense.
	 */
	public void setSense(final KASense sense) {
		time = sense.getTime();
		changeSet = sense.getChangeSet();
		hearing = sense.getHearing();
	}

	public Collection<Command> getNaiveHearing() {
		return hearing;
	}

	public void setTimestamp(final int time) {
		this.time = time;
	}

	public void setChangeSet(final ChangeSet changeSet) {
		this.changeSet = changeSet;
	}

	public AntComponentKit getAntComponentKit() {
		return kit;
	}

	public AbstractAntCommunicationKit getAntCommunicationKit() {
		return cmu;
	}

	public Config getConfig() {
		return config;
	}

	public EntityID getAgentID() {
		return agentID;
	}

	public StandardEntityURN getAgentType() {
		return agentType;
	}

	public int getTimestamp() {
		return time;
	}

	public Human getHuman() {
		return human;
	}

	public ChangeSet getChangeSet() {
		return changeSet;
	}

	public StandardWorldModel getWorld() {
		return world;
	}

	public void setState(final JobState state) {
		this.state = state;
	}

	public JobState getState() {
		return state;
	}

	public AntBehavior<? extends Human> getBehavior() {
		return behavior;
	}

	/**
	 * Each call builds a new Random from the property seed, so with a fixed seed every call
	 * restarts the same sequence; keep one instance to get varying numbers.
	 */
	public Random getUniformRandom() {
		final long tmp = AntProperties.getRandomSeed();
		return new Random(tmp);
	}

	/*
	 * 相等性只依据agentID
	 * 我们姑且认为agentID不会变.
	 * 请在使用equals的所有地方必须确认这点
	 */
	@Override
	public int hashCode() {
		// Standard 31-based hash over agentID only, consistent with equals; a null ID hashes to 31
		// (31 * 1 + 0).
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((agentID == null) ? 0 : agentID.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison; since AgentContext is final, this matches an instanceof check.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AgentContext other = (AgentContext) obj;
		if (agentID == null) {
			if (other.agentID != null) {
				return false;
			}
		} else if (!agentID.equals(other.agentID)) {
			return false;
		}
		return true;
	}

	public Map<Integer, AntCommand> getCommands() {
		return commands;
	}

	void registerBundle(){
		return;
	}

	public void putBundleKV(String key,String val){
		// Values are stored as "@", the current time, a colon and the value: at time 12 the value
		// Rescue becomes "@12:Rescue". Putting the same key again overwrites it.
		kvs.put(key, "@"+time+":"+val);
	}

	public Map<String, String> getBundleKVs(){
		return kvs;
	}

}
