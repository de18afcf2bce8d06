/*
 * Connects an AbstractAntAgent to the kernel's StandardAgent lifecycle. postConnect creates the
 * component kit and one of two communication kits, chosen by AntProperties. It wraps them with the
 * world model and config in one AgentContext, then initialises the component kit, the
 * communication kit and the ant agent, in that order. Each think step stores the new sense in the
 * context and updates the communication kit. It sends that kit's early speaks and subscription,
 * updates the components, and asks the ant agent for one command. Finally it records that command
 * and sends the remaining speaks, the subscription, and the command itself, or a rest. think
 * depends on the fields set in postConnect.
 */
package ant.agent;

import ant.AbstractAntAgent;
import ant.AbstractAntCommunicationKit;
import ant.AgentContext;
import ant.AntComponentKit;
import ant.AntProperties;
import ant.liaison.LiaisonCommunicationKit;
import ant.liaison.SimpleAntCommunicationKit;
import ant.agent.command.AntClear;
import ant.agent.command.AntCommand;
import ant.agent.command.AntExtinguish;
import ant.agent.command.AntLoad;
import ant.agent.command.AntMove;
import ant.agent.command.AntMoveXY;
import ant.agent.command.AntRescue;
import ant.agent.command.AntSpeak;
import ant.agent.command.AntSubscribe;
import ant.agent.command.AntUnload;
import ant.exception.AntComponentRegisterException;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.messages.Command;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.components.StandardAgent;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.ChangeSet;

/**
 * 把ant的agent(AbstractAntAgent)接到kernel上: 连接后建立AgentContext和两个kit, 每个周期驱动它们并发送命令
 */
public abstract class CommonAgent<E extends Human> extends StandardAgent<E> {
	private static final Log log = LogFactory.getLog(CommonAgent.class);

	/**
	 * Supplied by the concrete subclass. It is initialised with the context in postConnect and
	 * asked for exactly one command in each think.
	 */
	private final AbstractAntAgent<E> ant;
	private AgentContext context;
	private AntComponentKit kit;
	private AbstractAntCommunicationKit cmu;

	/**
	 * The Common* subclasses pass the agent logic they are constructed with.
	 */
	protected CommonAgent(final AbstractAntAgent<E> ant) {
		this.ant = ant;
	}

	/**
	 * Passed to the AntComponentKit constructor in postConnect, so it decides which components the
	 * kit registers.
	 */
	public abstract StandardEntityURN getAgentType();

	public Human getHuman() {
		return me();
	}

	@Override
	protected void postConnect() {
		super.postConnect();
		// A registration failure is rethrown unchecked, so postConnect ends with an exception
		// instead of continuing without kits.
		try {
			kit = new AntComponentKit(getAgentType());
			cmu = AntProperties.isCommKitSimple() ? new SimpleAntCommunicationKit() : new LiaisonCommunicationKit();
		} catch (final AntComponentRegisterException e) {
			throw new RuntimeException(e);
		}
		// The context is built only after both kits exist, because it holds them. The kits are
		// initialised after it, because they take the context.
		context = new AgentContext(this, model, cmu, kit, config);
		kit.initial(context, model);
		cmu.initial(context, model);
		ant.initial(context);
	}

	@Override
	protected void think(final int time, final ChangeSet changed, final Collection<Command> heard) {
		// A fresh KASense is built from this step's ID, time, changes and heard messages before
		// anything reads the context.
		context.setSense(new KASense(getID(), time, changed, heard));
		cmu.update(context);
		// Speaks that the communication kit prepared during update are sent before the components
		// update and before the agent thinks.
		for (final AntSpeak speak : cmu.pullpreSpeaks()) {
			send(speak);
		}
		send(cmu.pullpreSubscribe());
		kit.update(context);
		// If think throws, the error is logged and cmd stays null, so the agent rests this step
		// instead of the whole step failing.
		AntCommand cmd = null;
		try {
			cmd = ant.think();
		} catch (final RuntimeException e) {
			log.error("@" + time + " " + getID() + " think failed", e);
		}
		// The command is recorded under this step even when it is null.
		context.getCommands().put(time, cmd);
		// Speaks and the subscription queued while the agent was thinking go out after it, but
		// before the agent's own command.
		for (final AntSpeak speak : cmu.pullallSpeak()) {
			send(speak);
		}
		send(cmu.pullSubscribe());
		if (cmd == null) {
			sendRest(time);
		} else {
			send(cmd);
		}
	}

	/**
	 * Dispatches on the runtime type of the command and stamps it with the context's timestamp,
	 * not the command's own time. A null command sends nothing, which is how an empty pulled
	 * subscription is skipped. Any type not listed here becomes a rest.
	 */
	private void send(final AntCommand cmd) {
		final int time = context.getTimestamp();
		if (cmd == null) {
			return;
		} else if (cmd instanceof AntMove) {
			sendMove(time, ((AntMove) cmd).getPath());
		} else if (cmd instanceof AntMoveXY) {
			final AntMoveXY move = (AntMoveXY) cmd;
			// The casts truncate the coordinates; for example, 1234.9 becomes 1234.
			sendMove(time, move.getPath(), (int) move.getX(), (int) move.getY());
		} else if (cmd instanceof AntClear) {
			sendClear(time, ((AntClear) cmd).getTarget());
		} else if (cmd instanceof AntExtinguish) {
			sendExtinguish(time, ((AntExtinguish) cmd).getTarget(), ((AntExtinguish) cmd).getWater());
		} else if (cmd instanceof AntRescue) {
			sendRescue(time, ((AntRescue) cmd).getTarget());
		} else if (cmd instanceof AntLoad) {
			sendLoad(time, ((AntLoad) cmd).getTarget());
		} else if (cmd instanceof AntUnload) {
			sendUnload(time);
		} else if (cmd instanceof AntSpeak) {
			sendSpeak(time, ((AntSpeak) cmd).getChannel(), ((AntSpeak) cmd).getData());
		} else if (cmd instanceof AntSubscribe) {
			sendSubscribe(time, ((AntSubscribe) cmd).getChannels());
		} else {
			sendRest(time);
		}
	}
}
