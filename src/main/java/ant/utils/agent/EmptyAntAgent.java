/*
 * Builds three job-based agents, one for each of police force, fire brigade and ambulance team.
 * Each agent's produceJobs returns a list holding a single RestJob built from the inherited
 * context, so resting is the only job it can pick.
 */
package ant.utils.agent;

import ant.AbstractJobBasedAntAgent;
import ant.agent.job.AbstractJob;
import ant.agent.job.universal.RestJob;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.PoliceForce;

public class EmptyAntAgent {
	public static class EmptyAntPoliceForce extends AbstractJobBasedAntAgent<PoliceForce> {

		@Override
		protected List<AbstractJob> produceJobs() {
			// A new list is built on every call. Nothing is cached between cycles, so each call
			// hands back a fresh single-job list.
			List<AbstractJob> ret = new ArrayList<AbstractJob>();
			ret.add(new RestJob(context));
			return ret;
		}

	}

	public static class EmptyAntFireBrigade extends AbstractJobBasedAntAgent<FireBrigade> {

		@Override
		protected List<AbstractJob> produceJobs() {
			List<AbstractJob> ret = new ArrayList<AbstractJob>();
			ret.add(new RestJob(context));
			return ret;
		}

	}

	public static class EmptyAntAmbulanceTeam extends AbstractJobBasedAntAgent<AmbulanceTeam> {

		@Override
		protected List<AbstractJob> produceJobs() {
			List<AbstractJob> ret = new ArrayList<AbstractJob>();
			ret.add(new RestJob(context));
			return ret;
		}

	}

}
