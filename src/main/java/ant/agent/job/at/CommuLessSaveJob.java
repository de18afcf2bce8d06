/*
 * Runs an ambulance's rescue cycle without relying on coordination messages. getExpectedDo decides
 * the state from the behavior and from the target chosen by AmbulanceCommuless: unload, carry to
 * refuge, load, rescue, or move to the civilian. shouldExecute computes any needed path and
 * handles unreachable civilians by recording them in AmbulanceMemComponent and radioing reports.
 * execute then converts the state and path into a command and queues voice or radio messages. The
 * state and path are shared between the two calls, so execute depends on shouldExecute having run
 * first in the same step.
 */
package ant.agent.job.at;

import ant.AgentContext;
import ant.agent.command.AntCommand;
import ant.agent.command.AntLoad;
import ant.agent.command.AntMove;
import ant.agent.command.AntRescue;
import ant.agent.command.AntUnload;
import ant.agent.job.AntAmbulanceTeamJob;
import ant.agent.job.JobState;
import ant.component.at.AmbulanceMemComponent;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.AgentLocationComponent.AgentLocationInfo;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MRescueUnreachNear;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MVoiceRescuingCivilian;
import ant.utils.civilian.AmbulanceCommuless;
import ant.utils.civilian.CivilianInfo;
import ant.utils.civilian.RescueInfoListener;
import ant.utils.geo.GeoUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.worldmodel.EntityID;

public class CommuLessSaveJob extends AntAmbulanceTeamJob implements RescueInfoListener {

	private static Log log = LogFactory.getLog(CommuLessSaveJob.class);
	
	/**
	 * Set in shouldExecute for the moving states and read in execute; it is not cleared between
	 * steps.
	 */
	private List<EntityID> path;
	/**
	 * The loaded civilian while carrying, otherwise the target chosen by AmbulanceCommuless.
	 */
	private EntityID currentTarget = null;
	private AmbulanceMemComponent amc;
	private AmbulanceCommuless acl;
	private AgentMover amover;
	
	/**
	 * Both branches below run on every MovingToRefuge call: starting from 0 the first sets it to
	 * 2, and the second adds another message and sets it back to 0.
	 */
	private int sendRescued = 0;
	
	public CommuLessSaveJob(AgentContext context) {
		super(context);
		this.amc = (AmbulanceMemComponent) context.getAntComponentKit().getAntComponent(AmbulanceMemComponent.class);
		this.amc.addRescueInfoListener(this);
		this.amover = new AgentMover(context);
		this.acl = new AmbulanceCommuless(amc, behavior);
	}

	@Override
	public void overtaken() {
		state = JobState.Inactive;
	}

	@Override
	public boolean shouldExecute() {
		// The state is recomputed from the behavior on every call, so a reset by overtaken lasts
		// only until the next call.
		this.state = getExpectedDo();
		if (this.state == JobState.UnloadingHuman) {
		}
		else if (this.state == JobState.MovingToRefuge) {
			if (sendRescued <= 1) {
				addRadioMessage(new MCivilianRescued(currentTarget));
				sendRescued = 2;
			}
			if (sendRescued <= 2) {
				addRadioMessage(new MCivilianRescued(currentTarget));
				sendRescued = 0;
			}
			
			// Without a refuge or an acceptable route there, the job declines this step.
			Refuge refuge = behavior.getNearestRefuge();
			if (refuge == null) {
				log.info("No refuge can move.");
				return false;
			} else if (amover.canMove(refuge.getID())) {
				path = amover.getPath();
			} else
				return false;
		}
		else if (this.state == JobState.LoadingHuman) {
		}
		else if (this.state == JobState.RescuingHuman) {
		}
		else if (this.state == JobState.MovingToHuman){
			CivilianInfo ci = amc.getCivilianInfoMap().get(currentTarget);
			if (ci == null) {
				log.error("ci == null");
				return false;
			}

			// When no route is found, the last three recorded agent locations decide whether the
			// civilian is treated as unreachable.
			if (amover.canMove(ci.getPosition())) {
				path = amover.getPath();
			} else {
				AgentLocationComponent alc = context.getAntComponentKit().getAgentLocationComponent();
				List<AgentLocationInfo> list = alc.getAgentLocationInfos(context.getAgentID());
				if (list.size() >= 3) {
					AgentLocationInfo al0 = list.get(list.size() - 1);
					AgentLocationInfo al1 = list.get(list.size() - 2);
					AgentLocationInfo al2 = list.get(list.size() - 3);
					
					// If agt's position is not change in 3 frames.
					if (al0.getLocation().equals(al1.getLocation()) &&
							al0.getLocation().equals(al2.getLocation())) {
						// Add to unreachableList.
						// If a civilian was inserted into the unreachableList recently, delay it by 40 frames
						// so it is not added over and over again.
						if (amc.getUnreachableCivs().containsKey(ci.getID())) {
							// For example, an entry stored at 100 and checked at 120 gives 20 <
							// 50, so it becomes 160. An entry 50 or more steps older than now is
							// left unchanged.
							int timebefore = amc.getUnreachableCivs().get(ci.getID());
							if (context.getTimestamp() - timebefore < 50) {
								amc.getUnreachableCivs().put(ci.getID(), context.getTimestamp() + 40);
							}
						}
						else {
							amc.getUnreachableCivs().put(ci.getID(), context.getTimestamp());
						}
						
						Area cp = (Area)context.getWorld().getEntity(ci.getPosition());
						if (cp instanceof Building) {
							// Inform other agents (fb, pf) by radio.
							addRadioMessage(new MRescueUnreachable(ci.getPosition()));
							
							// Also report it when the target is near my location.
							if (GeoUtils.manhattanDistance(cp, context.getHuman().getX(), 
									context.getHuman().getY()) < 41000 * 3) {
								addRadioMessage(new MRescueUnreachNear(ci.getPosition()));
							}
						}
						// After the reports, the job declines so that another job can act.
						return false;
					}
				}
				
				// When the agent has not been stationary for three frames, a route from the static
				// city graph is used instead.
				path = context.getAntComponentKit().getStaticCityGraphComponent().
						getStaticMoveRoute(context.getHuman().getPosition(), ci.getPosition());
			}
		}
		else if (this.state == JobState.Inactive)
			return false;
		else {
			// Any state not handled above is logged and reset, and the job declines.
			log.debug(agent.getID() + " unexpected move request: " + state);
			state = JobState.Inactive;
			return false;
		}
		return true;
	}
	
	/**
	 * Priority order: a loaded civilian first (unload in a refuge, otherwise go to a refuge), then
	 * no target means Inactive. A loadable target is loaded only if amc.isTheMinToLoad agrees;
	 * otherwise a target is requested again and checked for rescue, and the fallback is to move to
	 * it.
	 */
	private JobState getExpectedDo() {
		EntityID civilian = behavior.getLoadedCivilian();
		if (civilian != null) {
			currentTarget = civilian;
			if (behavior.isInRefuge()) {
				return JobState.UnloadingHuman;
			}
				
			return JobState.MovingToRefuge;
		}
		
		currentTarget = acl.getTarget();
		if (currentTarget == null) {
			return JobState.Inactive;
		}
		
		if (behavior.canLoadCivilian(currentTarget)) {
			if (amc.isTheMinToLoad(currentTarget))
				return JobState.LoadingHuman;
			else
				currentTarget = acl.getTarget();
		}
		
		if (behavior.canRescueHuman(currentTarget)) {
			return JobState.RescuingHuman;
		}
		
		return JobState.MovingToHuman;
	}

	@Override
	public AntCommand execute() {
		JobState state = JobState.Inactive;
		// A null path is only logged here; control falls through the later checks and ends with a
		// null command.
		if (this.state == JobState.MovingToHuman) {
			if (path != null) {
				return new AntMove(context.getTimestamp(), path);
			} else {
				log.fatal("path == null");
			}
		}
		
		if (this.state == JobState.RescuingHuman) {
			// Clears the rescuing flag for the target and announces the rescue by voice before
			// issuing the command.
			amc.setRescuing(currentTarget, false);
			addVoiceMessage(new MVoiceRescuingCivilian(currentTarget));
			return new AntRescue(context.getTimestamp(), currentTarget);
		}
		
		if (this.state == JobState.LoadingHuman) {
			// Marks the civilian as being loaded before the load command is issued, and announces
			// it on both radio and voice.
			amc.setLoading(currentTarget);	/* Added to avoid repeated load */
			
			addRadioMessage(new MCivilianRescued(currentTarget));
			addVoiceMessage(new MCivilianRescued(currentTarget));
			return new AntLoad(context.getTimestamp(), currentTarget);
		}
		
		if (this.state == JobState.MovingToRefuge) {
			if (path != null) {
				return new AntMove(context.getTimestamp(), path);
			} else {
				log.fatal("path == null");
			}
		}
		
		if (this.state == JobState.UnloadingHuman) {
			return new AntUnload(context.getTimestamp());
		}
		return null;
	}

	@Override
	public String getJobName() {
		return "CommuLessSaveJob";
	}

	/**
	 * For complicate rescue strategies, this is a good place
	 * to update/maintain an evaluation model for all civilians' statuses.
	 */
	@Override
	public void updateRescueInfo() {
	}

}
