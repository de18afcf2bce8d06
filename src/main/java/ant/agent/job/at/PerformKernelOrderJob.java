/*
 * Carries out rescue orders sent to this ambulance over radio. The memory component calls
 * updateRescueInfo, which reads MRescueOrder and MRescueNextOrder messages addressed to this agent
 * into firstTarget and nextTarget. Each cycle, shouldExecute recomputes state and currentTarget
 * through getExpectedDo and builds a move path when one is needed. execute then turns that state
 * and path into one command, so shouldExecute must run before execute in the same cycle.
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
import ant.liaison.message.IMessage;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MRescueNextOrder;
import ant.liaison.message.MRescueOrder;
import ant.liaison.message.MRescueUnreachNear;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MVoiceRescuingCivilian;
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

/**
 * 
 * 
 * This job responses to the order given by kernel and perform it directly.
 * 
 */

public class PerformKernelOrderJob extends AntAmbulanceTeamJob implements RescueInfoListener {
	private static Log log = LogFactory.getLog(PerformKernelOrderJob.class);

	/**
	 * Written only in the MovingToRefuge and MovingToHuman branches of shouldExecute and read by
	 * execute; in other states it may still hold an older route.
	 */
	private List<EntityID> path;

	/**
	 * Set from MRescueOrder and tried before nextTarget. It is cleared when the civilian becomes
	 * ignored, or when it can be loaded but is not the minimum to load.
	 */
	private EntityID firstTarget = null;

	private EntityID nextTarget = null;

	/**
	 * Recomputed on every shouldExecute: either the civilian already loaded or the result of
	 * getExpectTarget.
	 */
	private EntityID currentTarget = null;

	private AmbulanceMemComponent amc;

	private AgentMover amover;

	private int sendRescued = 0;

	/**
	 * Registering as a listener is what lets incoming orders reach updateRescueInfo.
	 */
	public PerformKernelOrderJob(AgentContext context) {
		super(context);
		amc = (AmbulanceMemComponent) context.getAntComponentKit().getAntComponent(AmbulanceMemComponent.class);
		amc.addRescueInfoListener(this);
		amover = new AgentMover(context);
	}

	/**
	 * Left empty, so the order targets survive another job taking over and are resumed later.
	 */
	@Override
	public void overtaken() {
	}

	@Override
	public boolean shouldExecute() {
		// The state is derived afresh each cycle rather than carried over from the last command.
		state = getExpectedDo();

		log.debug("state:" + state);
		log.debug("fisrtTarget=" + firstTarget);
		log.debug("nextTarget=" + nextTarget);
		log.debug("currentTarget=" + currentTarget);

		if (state == JobState.UnloadingHuman) {
			// when i unloaded the human, then we think the human save

			return true;

		} else if (state == JobState.MovingToRefuge) {
			if (sendRescued <= 1) {

				addRadioMessage(new MCivilianRescued(currentTarget));

				sendRescued = 2;

			}
			if (sendRescued <= 2) {

				addRadioMessage(new MCivilianRescued(currentTarget));

				sendRescued = 0;

			}

			// Returns false when there is no nearest refuge or no move path to it, so the loaded
			// civilian stays aboard.
			Refuge refuge = behavior.getNearestRefuge();
			if (refuge == null) {
				log.info("No refuge can move.");
				return false;
			}
			if (amover.canMove(refuge.getID())) {
				path = amover.getPath();
				return true;
			}

			return false;
		} else if (state == JobState.LoadingHuman) {
			return true;
		} else if (state == JobState.RescuingHuman) {
			addVoiceMessage(new MVoiceRescuingCivilian(currentTarget));
			return true;
		} else if (state == JobState.MovingToHuman) {
			if (this.currentTarget == null) {
				return false;
			}

			CivilianInfo ci = amc.getCivilianInfoMap().get(currentTarget);

			if (ci == null) {
				log.error("ci == null");
				return false;
			}

			// On success the mover's path is cached for execute.
			if (amover.canMove(ci.getPosition())) {
				path = amover.getPath();
				return true;
			} else {

				// 判断是否到达了一个平民不可达点
				AgentLocationComponent alc = context.getAntComponentKit().getAgentLocationComponent();
				// The civilian is counted unreachable when the last three recorded locations are
				// the same. For example, with the history A, B, B, B the last three are all B, so
				// the branch runs.
				List<AgentLocationComponent.AgentLocationInfo> list = alc.getAgentLocationInfos(context.getAgentID());
				if (list.size() >= 3) {
					AgentLocationComponent.AgentLocationInfo al0 = list.get(list.size() - 1);
					AgentLocationComponent.AgentLocationInfo al1 = list.get(list.size() - 2);
					AgentLocationComponent.AgentLocationInfo al2 = list.get(list.size() - 3);

					if (al0.getLocation().equals(al1.getLocation()) && al0.getLocation().equals(al2.getLocation())) {
						// 到了平民不可达点,将不可达点放入map中

						if (amc.getUnreachableCivs().containsKey(ci.getID())) {
							// For example, if the entry holds 100 and it is now cycle 120, then 20
							// < 50 and the entry becomes 140. If it is now 160, the entry stays
							// 100.
							int timebefore = amc.getUnreachableCivs().get(ci.getID());
							if (context.getTimestamp() - timebefore < 50) { // 如果放到map里还不到50个周期

								amc.getUnreachableCivs().put(ci.getID(), context.getTimestamp() + 20);

							}

						} else {
							amc.getUnreachableCivs().put(ci.getID(), context.getTimestamp());
						}

						// Unreachable messages go out only for a civilian inside a building. A
						// near-unreachable message is sent by both radio and voice when the
						// Manhattan distance to the agent is under 41000.
						Area cp = (Area) context.getWorld().getEntity(ci.getPosition());
						if (cp instanceof Building) {

							addRadioMessage(new MRescueUnreachable(ci.getPosition()));

							// 如果这个不可到达的目标离自己足够近,会发voice
							if (GeoUtils.manhattanDistance(cp, context.getHuman().getX(), context.getHuman()
									.getY()) < 41000.0) {
								addRadioMessage(new MRescueUnreachNear(ci.getPosition()));
								addVoiceMessage(new MRescueUnreachNear(ci.getPosition()));

							}

						}

						return false;

					}
				}

			}

			// Used when the mover fails but the unreachable test does not apply, for example with
			// fewer than three records. It falls back to a static city route to the civilian's
			// position.
			path = context.getAntComponentKit().getStaticCityGraphComponent()
					.getStaticMoveRoute(context.getHuman().getPosition(), ci.getPosition());

			return true;
		}
		else if (state == JobState.Inactive) {
			// can't reach human
			// and do nothing.
			return false;
		}
		// Any state not handled above is forced to Inactive, so execute returns null.
		log.debug(agent.getID() + " unexpected move request: " + state);
		state = JobState.Inactive;
		return false;
	}

	/**
	 * Priority: a carried civilian goes first (unload in a refuge, else go to one). Then the order
	 * target is loaded, rescued or approached.
	 */
	private JobState getExpectedDo() {
		// Check AT load state
		EntityID civilian = behavior.getLoadedCivilian();
		if (civilian != null) {
			currentTarget = civilian;
			if (behavior.isInRefuge()) {
				return JobState.UnloadingHuman;
			} else {
				return JobState.MovingToRefuge;
			}
		}

		// here the priority of 'firstTarget' > 'nextTarget'

		currentTarget = getExpectTarget();
		if (null == currentTarget) { // no more rescue
			return JobState.Inactive;
		}

		// A loadable target that is not the minimum to load is dropped from its order slot. It
		// still goes on to the rescue check for this cycle.
		if (behavior.canLoadCivilian(currentTarget)) {// 死亡时间较短的市民垫底了必须立刻load
			if (amc.isTheMinToLoad(currentTarget)) {
				return JobState.LoadingHuman;
			}

			if (null != firstTarget && currentTarget.equals(firstTarget)) {
				firstTarget = null;

			}
			if (null != nextTarget && currentTarget.equals(nextTarget)) {
				nextTarget = null;

			}
		}

		if (behavior.canRescueHuman(currentTarget)) {
			return JobState.RescuingHuman;
		} else {
			return JobState.MovingToHuman;
		}

	}

	/**
	 * 
	 * @return the current order target that is not ignored, or null if there is none
	 */
	public EntityID getExpectTarget() {
		if (null != firstTarget) {
			if (!amc.isCivilianIgnored(firstTarget)) {
				return firstTarget;
			} else {// 舍弃firstTarget

				addRadioMessage(new MCivilianRescued(firstTarget));
				addVoiceMessage(new MCivilianRescued(firstTarget));

				firstTarget = null;

			}
		}

		if (null != nextTarget) {
			if (!amc.isCivilianIgnored(nextTarget)) {
				return nextTarget;
			} else {// 舍弃nextTarget

				addRadioMessage(new MCivilianRescued(nextTarget));

				nextTarget = null;

			}
		}

		return null;
	}

	@Override
	public AntCommand execute() {
		JobState state = JobState.Inactive;
		// A null path in either move state falls through to the final return, giving null.
		if (this.state == JobState.MovingToHuman) {
			if (path != null) {
				return new AntMove(context.getTimestamp(), path);
			} else {
				log.fatal("path == null");
			}

		}
		// The rescuing flag is set to false on the target, and a voice note is sent before the
		// rescue command.
		if (this.state == JobState.RescuingHuman) {
			amc.setRescuing(currentTarget, false);
			addVoiceMessage(new MVoiceRescuingCivilian(currentTarget));
			return new AntRescue(context.getTimestamp(), currentTarget);
		}
		// The target is marked as loading and announced as rescued by radio and voice before
		// loading.
		if (this.state == JobState.LoadingHuman) {
			amc.setLoading(currentTarget);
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
		return "PerformKernelOrderJob";
	}

	/**
	 * Every order for this agent overwrites its slot, so the last matching message in the box
	 * wins.
	 */
	@Override
	public void updateRescueInfo() {
		for (IMessage msg : context.getAntCommunicationKit().getRadioBoxWithSelf()) {
			if (msg instanceof MRescueOrder) {

				MRescueOrder ro = (MRescueOrder) msg;
				if (ro.getAmbulanceTeam().equals(context.getAgentID())) {// received
																			// the
																			// rescue
																			// order

					if (!amc.getCivilianInfoMap().containsKey(ro.getCivilian())) {
						// A missing civilian gets a new record with fixed values, stamped one
						// cycle back, and the refuge travel time from its location.
						CivilianInfo ci = new CivilianInfo(ro.getCivilian(), ro.getLoaction(),
								10000, 0,
								1, context.getTimestamp() - 1);

						ci.setTimeCostToRefuge(amc.getTimeToNearestRefugeOfMap(ro.getLoaction()));
						amc.getCivilianInfoMap().put(ro.getCivilian(), ci);
					}

					firstTarget = ro.getCivilian();
				}
			} else if (msg instanceof MRescueNextOrder) {

				MRescueNextOrder rno = (MRescueNextOrder) msg;
				if (rno.getAmbulanceTeam().equals(context.getAgentID())) {// received
																			// the
																			// rescue
																			// order

					if (!amc.getCivilianInfoMap().containsKey(rno.getCivilian())) {
						CivilianInfo ci = new CivilianInfo(rno.getCivilian(), rno.getLoaction(),
								10000, 0,
								1, context.getTimestamp() - 1);

						ci.setTimeCostToRefuge(amc.getTimeToNearestRefugeOfMap(rno.getLoaction()));
						amc.getCivilianInfoMap().put(rno.getCivilian(), ci);
					}
					nextTarget = rno.getCivilian();
				}
			}
		}

	}
}
