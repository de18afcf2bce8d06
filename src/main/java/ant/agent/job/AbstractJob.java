package ant.agent.job;

import ant.AgentContext;
import ant.MessageProducer;
import ant.agent.behavior.AntBehavior;
import ant.agent.command.AntCommand;
import ant.liaison.message.IMessage;

import java.util.HashSet;
import java.util.Set;

import rescuecore2.standard.entities.Human;

/**
 * A job decides each cycle whether to act and which command to return, and it buffers messages
 * until the owner polls them.
 */
public abstract class AbstractJob<E extends Human> implements
			MessageProducer {
	
	protected JobState state;
	
	/**
	 * The context of the agent
	 */
	protected final AgentContext context;
	
	/**
	 * The host agent
	 */
	protected final E agent;
	
	/**
	 * Subclasses declare their own behavior field that hides this one; both fields get the same
	 * object from the context.
	 */
	protected AntBehavior<? extends Human> behavior;
	
	private Set<IMessage> voiceMessages = new HashSet<IMessage>();
	private Set<IMessage> radioMessages = new HashSet<IMessage>();
	
	/**
	 * If a job is overleaped from a job with a higher priority
	 */
	public void overleap() {
		
	}
	
	/**
	 * When a job with a higher priority is to be executed,
	 * called to notify that this job is to be suspended compulsively.
	 */
	public abstract void overtaken();
	
	public abstract boolean shouldExecute();
	
	public abstract AntCommand execute();
	
	public final JobState getState() {
		return state;
	}
	
	public abstract String getJobName();
	
	public AbstractJob(AgentContext context) {
		this.state = JobState.Inactive;
		this.context = context;
		this.behavior = context.getBehavior();
		// Unchecked cast: because of erasure, a human of the wrong type only fails where it is
		// used as E.
		this.agent = (E)context.getHuman();
	}
	
	protected final void addVoiceMessage(IMessage msg) {
		this.voiceMessages.add(msg);
	}
	
	protected final void addRadioMessage(IMessage msg) {
		this.radioMessages.add(msg);
	}

	@Override
	public final Set<IMessage> pollVoiceMessages() {
		// Copy, then clear, so each queued message is handed out once; the set also drops a
		// message equal to one already queued.
		Set<IMessage> temp = new HashSet<IMessage>(this.voiceMessages);
		this.voiceMessages.clear();
		return temp;
	}

	@Override
	public final Set<IMessage> pollRadioMessages() {
		Set<IMessage> temp = new HashSet<IMessage>(this.radioMessages);
		this.radioMessages.clear();
		return temp;
	}
}
