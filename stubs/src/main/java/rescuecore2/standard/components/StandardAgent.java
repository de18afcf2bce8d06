// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import rescuecore2.components.Component;
import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.messages.control.AKCommands;
import rescuecore2.messages.control.AKConnect;
import rescuecore2.messages.control.KAConnectOK;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.standard.messages.AKClear;
import rescuecore2.standard.messages.AKExtinguish;
import rescuecore2.standard.messages.AKLoad;
import rescuecore2.standard.messages.AKMove;
import rescuecore2.standard.messages.AKRescue;
import rescuecore2.standard.messages.AKRest;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.standard.messages.AKSubscribe;
import rescuecore2.standard.messages.AKUnload;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

/**
 * An agent controlling one entity of type E. Each step its world model takes the perceived changes, then think() runs
 * and every command sent through the sendXxx methods meanwhile goes back to the kernel as that step's answer.
 */
public abstract class StandardAgent<E extends StandardEntity> implements Component {
	protected StandardWorldModel model;
	protected Config config;
	private EntityID id;
	private final List<Command> sent = new ArrayList<Command>();

	public EntityID getID() {
		return id;
	}

	/** The controlled entity, as kept (and updated in place) in the world model. */
	@SuppressWarnings("unchecked")
	protected E me() {
		return (E) model.getEntity(id);
	}

	/** Called once the id, world model and config are set, before the first step. */
	protected void postConnect() {
	}

	protected abstract void think(int time, ChangeSet changed, Collection<Command> heard);

	/** The kinds of entity this agent can control. */
	protected abstract EnumSet<StandardEntityURN> getRequestedEntityURNsEnum();

	@Override
	public AKConnect getConnectRequest() {
		return new AKConnect(getRequestedEntityURNsEnum(), toString());
	}

	@Override
	public void connected(KAConnectOK ok, Config config) {
		id = ok.getAgentID();
		model = new StandardWorldModel();
		model.addEntities(ok.getEntities());
		this.config = config;
		postConnect();
	}

	@Override
	public AKCommands handleSense(KASense sense) {
		model.merge(sense.getChangeSet());
		think(sense.getTime(), sense.getChangeSet(), sense.getHearing());
		AKCommands answer = new AKCommands(id, sense.getTime(), new ArrayList<Command>(sent));
		sent.clear();
		return answer;
	}

	protected void sendRest(int time) {
		sent.add(new AKRest(id, time));
	}

	protected void sendMove(int time, List<EntityID> path) {
		sent.add(new AKMove(id, time, new ArrayList<EntityID>(path)));
	}

	protected void sendMove(int time, List<EntityID> path, int destX, int destY) {
		sent.add(new AKMove(id, time, new ArrayList<EntityID>(path), destX, destY));
	}

	protected void sendClear(int time, EntityID target) {
		sent.add(new AKClear(id, time, target));
	}

	protected void sendExtinguish(int time, EntityID target, int water) {
		sent.add(new AKExtinguish(id, time, target, water));
	}

	protected void sendRescue(int time, EntityID target) {
		sent.add(new AKRescue(id, time, target));
	}

	protected void sendLoad(int time, EntityID target) {
		sent.add(new AKLoad(id, time, target));
	}

	protected void sendUnload(int time) {
		sent.add(new AKUnload(id, time));
	}

	protected void sendSpeak(int time, int channel, byte[] data) {
		sent.add(new AKSpeak(id, time, channel, data));
	}

	protected void sendSubscribe(int time, int... channels) {
		sent.add(new AKSubscribe(id, time, channels));
	}
}
