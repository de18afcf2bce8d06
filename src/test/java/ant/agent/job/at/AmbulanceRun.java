/*
 * Starts a kernel on the parsed scenario and connects one agent for each AMBULANCE_TEAM entity in
 * the kernel's world. Each agent is a job-based ant whose jobs come from jobsOf applied to its own
 * context. It then blocks until the run ends, failing after 60 s. Every agent is wrapped in
 * Recorder, which forwards the connect and sense calls and appends each answer's commands to the
 * shared commands list. contexts is filled only after the run, in the order the agents were
 * created.
 */
package ant.agent.job.at;

import static org.junit.Assert.assertTrue;

import ant.AbstractJobBasedAntAgent;
import ant.AgentContext;
import ant.agent.CommonAmbulanceTeam;
import ant.agent.job.AbstractJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kernel.Kernel;
import kernel.Scenario;
import rescuecore2.components.Component;
import rescuecore2.components.TCPComponentLauncher;
import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.messages.control.AKCommands;
import rescuecore2.messages.control.AKConnect;
import rescuecore2.messages.control.KAConnectOK;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.StandardEntityURN;

/**
 * Ambulance teams (CommonAmbulanceTeam, the program's driver) running the given jobs against the stand-in kernel on a
 * scenario, to its end; keeps every command they sent and their contexts.
 */
public class AmbulanceRun {

	public final Kernel kernel;
	public final List<AgentContext> contexts = new ArrayList<AgentContext>();
	/**
	 * synchronizedList serialises the appends made by the several Recorders' handleSense calls.
	 */
	public final List<Command> commands = Collections.synchronizedList(new ArrayList<Command>());

	public AmbulanceRun(String scenario, final Function<AgentContext, List<AbstractJob>> jobsOf) throws Exception {
		Config overrides = new Config();
		// Port 0 lets the kernel choose a free port. getPort reads it back for the launchers.
		overrides.setIntValue("kernel.port", 0);
		kernel = new Kernel(Scenario.parse(scenario), overrides);
		kernel.start();
		int ats = kernel.getWorld().getEntitiesOfType(StandardEntityURN.AMBULANCE_TEAM).size();
		List<AbstractJobBasedAntAgent<?>> ants = new ArrayList<AbstractJobBasedAntAgent<?>>();
		for (int i = 0; i < ats; i++) {
			AbstractJobBasedAntAgent<AmbulanceTeam> ant = new AbstractJobBasedAntAgent<AmbulanceTeam>() {
				@Override
				protected List<AbstractJob> produceJobs() {
					// The job list is built from the agent's own context field at the time
					// produceJobs is called, not at construction.
					return jobsOf.apply(context);
				}
			};
			ants.add(ant);
			// Each launcher connects the Recorder, so the kernel talks to the recorder and the
			// recorder to the ambulance driver.
			new TCPComponentLauncher("localhost", kernel.getPort(), new Config()).connect(new Recorder(new CommonAmbulanceTeam(ant)));
		}
		assertTrue("run did not end", kernel.awaitEnd(60000));
		for (AbstractJobBasedAntAgent<?> ant : ants) {
			// Read after the run, when each agent has its context.
			contexts.add(ant.getContext());
		}
	}

	private class Recorder implements Component {
		private final Component agent;

		Recorder(Component agent) {
			this.agent = agent;
		}

		@Override
		public AKConnect getConnectRequest() {
			return agent.getConnectRequest();
		}

		@Override
		public void connected(KAConnectOK ok, Config config) {
			agent.connected(ok, config);
		}

		@Override
		public AKCommands handleSense(KASense sense) {
			// The agent's answer is returned unchanged; its commands are only copied into
			// commands.
			AKCommands answer = agent.handleSense(sense);
			commands.addAll(answer.getCommands());
			return answer;
		}
	}
}
