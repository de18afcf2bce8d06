/*
 * Picks each cycle's command from a priority list of jobs that the subclass builds once. Before
 * the configured ignore time only NeverJob instances are asked shouldExecute, and the agent rests.
 * After that, jobs are visited in list order. The first job whose shouldExecute is true and whose
 * execute returns non-null wins and sets the context's job state; later jobs are told they were
 * overtaken, and earlier jobs that declined were told overleap. Every job's queued radio and voice
 * messages then go to the communication kit.
 */
package ant;

import ant.agent.command.AntCommand;
import ant.agent.command.AntRest;
import ant.agent.job.AbstractJob;
import ant.agent.job.universal.NeverJob;
import ant.liaison.message.IMessage;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;

public abstract class AbstractJobBasedAntAgent<E extends Human> extends AbstractAntAgent<E> {

	private static final Log log = LogFactory.getLog(AbstractJobBasedAntAgent.class);
	protected List<AbstractJob> jobs = null;

	@Override
	public final AntCommand think() {

		boolean executed = false;
		AntCommand ret = null;
		// Jobs are produced on the first think, after initial has set the context.
		if (jobs == null) {

			jobs = produceJobs();

		}

		if (context.getTimestamp() < ConfigKey.getIgnoreTime(context.getConfig())) {
			for (final AbstractJob job : jobs) { // 这个job可能有作用预判一小下，所以保留shouldTick。

				if (job instanceof NeverJob) {
					job.shouldExecute();
				}
			}
			return new AntRest(context.getTimestamp());
		}

		for (final AbstractJob job : jobs) {
			final long sTime = System.currentTimeMillis();
			boolean shouldExecute = false;
			// Once a job has produced a command, each later job only gets overtaken; its
			// shouldExecute is not evaluated.
			if (executed) {
				job.overtaken();
			} else {
				shouldExecute = job.shouldExecute();
				if (!shouldExecute) {
					job.overleap();
				} else {
					ret = job.execute();
					// A null command does not count as executing, so the loop moves on and a later
					// job can still win.
					if (ret != null) {
						executed = true;
						context.setState(job.getState());
						context.putBundleKV("Executed Job", job.getJobName());
						if (!job.getJobName().contains("Sample")) {
							log.debug("@" + getTime() + " execute job:" + job.getJobName() + " state:" + context.getState());
						}
					} else {
						log.fatal("@" + getTime() + " job: " + job + " return null");
					}
				}
			}
			// The timing covers shouldExecute plus execute, or the notice call. Above 300 ms logs
			// an error, above 200 ms a warning.
			final long dTime = System.currentTimeMillis() - sTime;
			if (dTime > 300) {
				log.error("@" + context.getTimestamp() + " job " + job.getJobName() + " cost:" + dTime + " ms, with shouldExecute:" + shouldExecute + ",ret:" + ret + ",jobState:" + job.getState());
			} else if (dTime > 200) {
				log.warn("@" + context.getTimestamp() + " job " + job.getJobName() + " cost:" + dTime + " ms, with shouldExecute:" + shouldExecute + ",ret:" + ret + ",jobState:" + job.getState());
			}
		}
		// Runs even when no job executed. Every job is polled, including overtaken ones, so none
		// of them keeps stale messages.
		sendJobMessages();
		// The rest fallback means think never returns null: ret is only non-null when executed is
		// true.
		if (!executed) {
			log.warn("No job executed @" + context.getTimestamp());
			return new AntRest(context.getTimestamp());
		}
		return ret;
	}

	protected abstract List<AbstractJob> produceJobs();

	@SuppressWarnings("unchecked")
	private void sendJobMessages() {
		final AbstractAntCommunicationKit ack = context.getAntCommunicationKit();
		if (ack == null) {
			log.warn("Not found CommunicationKit!");
			return;
		}
		for (final AbstractJob<?> job : jobs) {
			for (final IMessage msg : job.pollRadioMessages()) {
				ack.sendRadio(msg);
			}
			for (final IMessage msg : job.pollVoiceMessages()) {
				ack.sendVoice(msg);
			}
		}
	}
}
