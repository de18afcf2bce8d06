/*
 * Builds the three agent types for the rescue simulation (ambulance teams, police forces and fire
 * brigades), each a subclass of AbstractJobBasedAntAgent whose only own code is produceJobs. Each
 * produceJobs call returns a fresh list of job objects, all bound to that agent's context. main
 * hands the three classes, not instances, to AntStandardLaunchTool and then starts it with the
 * command-line arguments, so creating the agents and calling produceJobs are left to the tool.
 */
package ant.agent;

import ant.AbstractJobBasedAntAgent;
import ant.agent.job.AbstractJob;
import ant.agent.job.at.IsStuckOrBuriedCallHelpJob;
import ant.agent.job.at.SaveCivilianJobAdv;
import ant.agent.job.at.SaveHumanJob;
import ant.agent.job.fb.ExtinguishEntityJobWithFSC;
import ant.agent.job.fb.GetWaterJob;
import ant.agent.job.fb.GotoPartitionJob;
import ant.agent.job.fb.StuckInBuildingJobForFB;
import ant.agent.job.fb.TraceFireJob;
import ant.agent.job.pf.PFSaveMySelfJob;
import ant.agent.job.pf.PFStuckInBuildingJob;
import ant.agent.job.pf.PFStuckInRoadJob;
import ant.agent.job.pf.adv.PFPartitionalObjectiveJobAdv;
import ant.agent.job.pf.adv.PFPartitionalProbeJobAdv;
import ant.agent.job.pf.adv.PFPartitionalWantedJobAdv;
import ant.agent.job.universal.AdvancedStuckInBuildingJob;
import ant.agent.job.universal.AgentBuriedJob;
import ant.agent.job.universal.AntSaveMyselfJob;
import ant.agent.job.universal.IgnorationJob;
import ant.agent.job.universal.SearchJobForATAndFB;
import ant.agent.job.universal.StuckInRoadJob;
import ant.utils.agent.AntStandardLaunchTool;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.PoliceForce;

public class ServerLauncher {
	
	/**
	 * Ambulance agent. Its list starts with the stuck, buried and self-rescue jobs, then the human
	 * and civilian rescue jobs, and ends with fire tracing and searching; the returned list keeps
	 * exactly this insertion order.
	 */
	public static class ServerLauncherAT extends AbstractJobBasedAntAgent<AmbulanceTeam> {

		@Override
		protected List<AbstractJob> produceJobs() {
			List<AbstractJob> list=new ArrayList<AbstractJob>();
			list.add(new AdvancedStuckInBuildingJob(this.context));
			list.add(new StuckInRoadJob(this.context));
			list.add(new IsStuckOrBuriedCallHelpJob(this.context));
			list.add(new AntSaveMyselfJob(this.context));
			list.add(new SaveHumanJob(this.context,true));
			list.add(new SaveCivilianJobAdv(this.context));
			list.add(new TraceFireJob(this.context));
			list.add(new SearchJobForATAndFB(this.context));
			return list;
		}
		
	}

	/**
	 * Police agent. The jobs for ignoring, being stuck and saving itself come first, then the
	 * three partitional jobs.
	 */
	public static class ServerLauncherPF extends AbstractJobBasedAntAgent<PoliceForce> {

		@Override
		protected List<AbstractJob> produceJobs() {
			List<AbstractJob> list = new ArrayList<AbstractJob>();
			list.add(new IgnorationJob(context));
			list.add(new PFStuckInBuildingJob(context));
			list.add(new PFStuckInRoadJob(context));
			list.add(new PFSaveMySelfJob(context));
			
			list.add(new PFPartitionalObjectiveJobAdv(context));
			list.add(new PFPartitionalWantedJobAdv(context));
			list.add(new PFPartitionalProbeJobAdv(context));
			return list;
		}
		
	}
	
	/**
	 * Fire brigade agent. StuckInRoadJob, AntSaveMyselfJob, TraceFireJob and SearchJobForATAndFB
	 * are the same job classes the ambulance list uses, each built here with this agent's own
	 * context.
	 */
	public static class ServerLauncherFB extends AbstractJobBasedAntAgent<FireBrigade>{

		@Override
		protected List<AbstractJob> produceJobs() {
			List<AbstractJob> list=new ArrayList<AbstractJob>();
			list.add(new AgentBuriedJob(this.context));
			list.add(new StuckInRoadJob(this.context));
			list.add(new StuckInBuildingJobForFB(this.context));
			list.add(new AntSaveMyselfJob(this.context));
			list.add(new GetWaterJob(this.context));
			list.add(new TraceFireJob(this.context));
			list.add(new ExtinguishEntityJobWithFSC(this.context));
			list.add(new GotoPartitionJob(this.context));
			list.add(new SearchJobForATAndFB(this.context));
			return list;
		}
		
	}
	/**
	 * The declared reflection exceptions only propagate out; nothing here catches them.
	 */
	public static void main(String[] args) throws InstantiationException, IllegalAccessException {
		AntStandardLaunchTool launcher = new AntStandardLaunchTool();
		launcher.setNoAgent(false);
		launcher.setPoliceForceAnt(ServerLauncherPF.class);
		launcher.setAmbulanceTeamAnt(ServerLauncherAT.class);
		launcher.setFireBrigadeAnt(ServerLauncherFB.class);
		launcher.launch(args);
	}
}
