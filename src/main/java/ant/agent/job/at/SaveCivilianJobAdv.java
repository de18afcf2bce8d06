/*
 * Each cycle, decides and issues one ambulance action: unload or carry a loaded civilian to the
 * nearest refuge, load an unburied civilian at the agent's own spot, dig out a buried civilian
 * there, or move toward an injured civilian on the agent's road or in a building known to hold
 * civilians. shouldExecute runs the priority check in getExpectedDo, plans a route with AgentMover
 * when moving, and stores the chosen state and path in fields. execute then turns those fields
 * into AntMove, AntRescue, AntLoad or AntUnload, so it must follow shouldExecute in the same
 * cycle. AmbulanceMemComponent holds the current target and the ignored and unreachable civilian
 * records shared by these steps.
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
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.HumanInfoComponent;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MRescueUnreachNear;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MVoiceRescuingCivilian;
import ant.utils.civilian.CivilianInfo;
import ant.utils.civilian.RescueAciton;
import ant.utils.civilian.RescueInfoListener;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class SaveCivilianJobAdv extends AntAmbulanceTeamJob implements
		RescueInfoListener {

	private static Log log = LogFactory.getLog(SaveCivilianJobAdv.class);

	/**
	 * Number of consecutive calls for which a medium-urgency civilian keeps being chosen in
	 * getCivilianToRescue once stableCounter is reset to 0.
	 */
	public static final int KEEP_RESCEUING = 3;
	
	private StandardWorldModel world;
	private ChangeSetDetailComponent csd;
	private HumanInfoComponent hic;
	private AmbulanceMemComponent amc;
	private BuildingConditionComponent bcc;

	/**
	 * Message phase after loading: 1 is set on LoadingHuman, and the next MovingToRefuge pass
	 * steps it 1 to 2 to 0.
	 */
	private int sendResuced;
	/**
	 * Starts at the limit, so the keep-rescuing branch is off until a matching MovingToHuman
	 * action resets it to 0.
	 */
	private int stableCounter = KEEP_RESCEUING;

	/**
	 * Route read from amover right after a successful canMove, and replayed by execute as an
	 * AntMove.
	 */
	private List<EntityID> path;

	private AgentMover amover;

	public SaveCivilianJobAdv(AgentContext context) {
		super(context);
		this.world = context.getWorld();
		this.csd = context.getAntComponentKit()
				.getChangeSetDetailComponent();
		this.hic = context.getAntComponentKit().getHumanInfoComponent();
		this.amc = (AmbulanceMemComponent) context.getAntComponentKit()
				.getAntComponent(AmbulanceMemComponent.class);
		this.bcc = context.getAntComponentKit()
				.getBuildingConditionComponent();
		// Registers with the memory component as a rescue-info listener.
		this.amc.addRescueInfoListener(this);
		this.amover = new AgentMover(context);
	}

	/**
	 * Priority order: a loaded civilian first (unload if dead or already in a refuge, else go to a
	 * refuge), then a loadable civilian, then a buried one to dig out, else MovingToHuman.
	 */
	private JobState getExpectedDo() {

		EntityID human = behavior.getLoadedCivilian();
		if (human != null) {
			amc.setCurrenTarget(human);
			Human ci = (Human) world.getEntity(human);
			if (ci.isHPDefined() && ci.getHP() <= 0)
				return JobState.UnloadingHuman;

			if (behavior.isInRefuge())
				return JobState.UnloadingHuman;

			return JobState.MovingToRefuge;
		}

		human = getCivilianToLoad();
		if (human != null) {
			// A load candidate that the agent's behavior does not treat as a civilian is ignored
			// and the search falls through to rescue.
			if (behavior.isCivilian(human)) {
				amc.setCurrenTarget(human);
				amc.ignoreCivlian(human);
				return JobState.LoadingHuman;
			}
			amc.ignoreCivlian(human);
		}

		human = getCivilianToRescue();
		if (human != null) {
			amc.setCurrenTarget(human);
			return JobState.RescuingHuman;
		}
		return JobState.MovingToHuman;
	}

	/**
	 * Keeps only living, buried humans in a non-refuge building at the agent's own position.
	 * Humans in view enter the list twice; those out of view are ignored in amc after one entry.
	 */
	private EntityID getCivilianToRescue() {
		List<Human> humansAround = new ArrayList<Human>();
		List<Human> humans = new ArrayList<Human>();
		
		for (Civilian next : behavior.getNearbyCivilian()) {
			humansAround.add(next);
		}

		for (Human human : humansAround) {
			if (hic.isCivilianIgnored(human.getID()))
				continue;

			if (!human.isPositionDefined())
				continue;
			EntityID positionId = human.getPosition();
			StandardEntity position = (StandardEntity) world
					.getEntity(positionId);

			// 人不在建筑或者不在自身位置不管
			if (!(position instanceof Building)
					|| !positionId.equals(agent
							.getPosition()))
				continue;

			// 人在避难所就不管
			if (position instanceof Refuge) {
				amc.ignoreCivlian(human.getID());
				continue;
			}

			// 人没有被埋,港监队自觉忽略
			if (!human.isBuriednessDefined() || human.getBuriedness() <= 0)
				continue;

			// 貌似刚出生的人
			if (!human.isHPDefined()) {
				amc.ignoreCivlian(human.getID());
				continue;
			}

			if(human.getHP() <= 0){
				amc.ignoreCivlian(human.getID());
				continue;
			}
			
			humans.add(human);
			// 视野内的人加入两次,视野外的人标记为忽略
			if (behavior.canSee(human.getID())) {
				humans.add(human);
			} else {
				amc.ignoreCivlian(human.getID());
			}
		}

		if (humans.isEmpty())
			return null;
		
		Collections.sort(humans, new BuriedHumanComparator());
		for (Human next : humans) {
			
			CivilianInfo ci = this.hic.getCivilianInfoMap().get(next.getID());
			if(ci != null){
				// Slack is the time to death minus now minus the trip to a refuge. For example,
				// timeToDie 120 at timestamp 100 with a refuge cost of 17 gives 3.
				int availableTime = ci.getTimeToDie() - context.getTimestamp() - ci.getTimeCostToRefuge();
				if(availableTime < 5){
					int atnum = behavior.getNearbyTeammates().size() + 1;
					int buriedness = ci.getBuriedness();
					// Digging time is estimated by sharing the buriedness among this agent and its
					// nearby teammates. With two teammates and buriedness 6, 6 / 3 = 2, which is
					// under a slack of 3, so this civilian is picked.
					int timeNeed = buriedness / atnum;
					if(timeNeed < availableTime){
						stableCounter = KEEP_RESCEUING;
						return next.getID();
					}
					continue;
				}else if(availableTime < 15){
					// Slack from 5 to 14: if the last action was moving to this civilian and at
					// most five ambulances are here, the counter restarts, so the civilian stays
					// chosen for KEEP_RESCEUING calls.
					RescueAciton lastaciton = amc.getLastRescueAction();
					if(lastaciton != null
							&&lastaciton.getState().equals(JobState.MovingToHuman)
							&& behavior.getNearbyTeammates().size() + 1<=5 
							&& ci.getID().equals(lastaciton.getTarget())){
						stableCounter = 0;
					}
				
					if(stableCounter < KEEP_RESCEUING){
						stableCounter++;
						return next.getID();
					}
					
					// The team count is weighted by 1.5 and truncated, so with no teammates it is
					// (int)1.5 = 1 and never zero. With two teammates it is (int)4.5 = 4.
					int atnum = (int)((behavior.getNearbyTeammates().size() + 1) * 1.5);
					int buriedness = ci.getBuriedness();
					int timeNeed = buriedness / atnum;
					if(timeNeed < availableTime){
						return next.getID();
					}
					continue;
				}else{
					// A slack of 15 or more means no deadline pressure, so the first sorted
					// candidate is taken at once.
					stableCounter = KEEP_RESCEUING;
					return next.getID();
				}
			}else{
				log.error("ci == null!!!!");
			}
			
		}

		return null;
	}

	/**
	 * Accepts an unburied, living civilian at the agent's position outside any refuge, if it is
	 * inside a building or is damaged, and only when amc.isTheMinToLoad accepts it.
	 */
	private EntityID getCivilianToLoad() {

		List<Human> tmp = new ArrayList<Human>();
		for (Civilian next : behavior.getNearbyCivilian()) {
			tmp.add(next);
		}

		List<Human> humans = tmp;
		for (Human human : humans) {
			if (!human.isPositionDefined())
				continue;
			EntityID positionId = human.getPosition();
			StandardEntity position = (StandardEntity) world
					.getEntity(positionId);

			if (position instanceof Refuge)
				continue;

			// 人不在自身位置不管
			if (!positionId.equals(agent.getPosition()))
				continue;

			if (!human.isBuriednessDefined() || human.getBuriedness() > 0)
				continue;

			// 貌似刚出生的人,以及被Blockade压住的人
			if (!human.isHPDefined() || human.getHP() <= 0)
				continue;

			if (position instanceof Building
					|| (human.isDamageDefined() && human.getDamage() > 0)) {
				// 人是建筑内未被埋或者受伤
				if (amc.isTheMinToLoad(human.getID())) {
					return human.getID();
				}
			}
		}
		return null;
	}

	/**
	 * Collects civilians currently in view that stand on the same road as the agent, are alive and
	 * have damage above zero.
	 */
	private Set<Human> getNeedHelpCivilianOnRoadInSight() {

		Set<Human> ret = new HashSet<Human>();

		// 所有视野内可见entity
		List<StandardEntity> civsInSight = csd
				.getEntitiesInSight(StandardEntityURN.CIVILIAN);

		// 判断救哪个平民：同一区域 并且 在同一区域
		for (StandardEntity se : civsInSight) {
			Human civ = (Human) se;

			Area posa = behavior.getArea(civ.getPosition());
			if (!(posa instanceof Road))
				continue;

			if (!context.getHuman().getPosition().equals(civ.getPosition()))
				continue; // 不在同一区域

			if (!civ.isHPDefined() || civ.getHP() <= 0)
				continue;

			if (!civ.isDamageDefined() || civ.getDamage() <= 0)
				continue;

			ret.add(civ);
		}
		return ret;
	}

	@Override
	public boolean shouldExecute() {

		JobState expectedDo = getExpectedDo();
		// -----------------------------------------------------
		if (expectedDo == JobState.MovingToHuman) {
			/*
			 * Move to casualty
			 */
			Set<Human> civsOnRoad = getNeedHelpCivilianOnRoadInSight();
			if (civsOnRoad.size() > 0) {
				for (Human civ : civsOnRoad) {
					if (behavior.canBeSavedNaive(civ.getHP(), civ
							.getDamage(), civ.getBuriedness(), context
							.getTimestamp())) {
						// 能去到就行!!!
						if (!amover.canMove(civ.getPosition()))
							continue;

						// 通知AmbulanceMemComponent做登记
						amc.setCurrenTarget(civ.getID());
						amc.setMovingToHuman(civ.getID());

						path = amover.getPath();
						state = expectedDo;
						return true;
					}
				}
			}
			
			List<Building> buildingsWithCivilian = getBuildingsWithCivilian();
			if (buildingsWithCivilian.isEmpty()) {
				log.debug(agent.getID() + " no human to rescue");
				state = JobState.Inactive;
				return false;
			}
			if (buildingsWithCivilian.size() > 1)
				Collections.sort(buildingsWithCivilian,
						new BuildingDistanceComparator(agent));

			for (Building b : buildingsWithCivilian) {
				// Buildings here come from the same map filtered to non-empty sets, so this lookup
				// yields a set.
				Set<EntityID> civsInBuilding = this.hic
						.getBuildingCivilianMap().get(b.getID());
				for (EntityID cid : civsInBuilding) {
					if (hic.isCivilianIgnored(cid))
						continue;
					
					CivilianInfo ci = this.hic.getCivilianInfoMap().get(cid);
					if(ci == null) continue;
					
					if(amc.isUnreachableCiv(cid)) continue;
					
					int timeCostMoveToArea = behavior
							.getTimeCostMoveToAreaNaive(b
									.getID());
					
					// The civilian must outlive travel plus the refuge trip plus a margin of 4.
					// For example, timeToDie 150 at timestamp 100 with travel 20 and a refuge cost
					// of 25 passes, because 150 > 149.
					if (ci.getTimeToDie() > timeCostMoveToArea
							+ context.getTimestamp() + ci.getTimeCostToRefuge()+4) {
						// When enough ambulances are already judged to cover this civilian and
						// more than three buildings remain, it is left to the others.
						if(behavior.isATEnough(ci)){
							if(buildingsWithCivilian.size() > 3){
								continue;
							}
						}
						if (!amover.canMove(b.getID())) {
							// After timestamp 5, an unreachable building within a Manhattan
							// distance of 41000 triggers both the near and the unreachable
							// reports. Up to 205000 triggers only the radio unreachable report,
							// and the civilian is recorded as unreachable either way.
							if(context.getTimestamp()>5){
								double dist = GeoUtils.manhattanDistance(b, context.getHuman().getX(), context.getHuman().getY());
								if(dist <= 41000){
									addRadioMessage(new MRescueUnreachNear(b.getID()));
									addVoiceMessage(new MRescueUnreachNear(b.getID()));
									amc.addUnreacheableCiv(cid, context.getTimestamp());
								}
								if (dist <= 41000*5) {
									addRadioMessage(new MRescueUnreachable(b.getID()));
									amc.addUnreacheableCiv(cid, context.getTimestamp());
								}
							}
							continue;
						}
						// 通知AmbulanceMemComponent做登记
						amc.setCurrenTarget(cid);
						amc.setMovingToHuman(cid);

						path = amover.getPath();
						state = expectedDo;
						return true;
					}
				}
			}
			log.debug(agent.getID() + " can't move to any building.");
			return false;
			
		} else if (expectedDo == JobState.RescuingHuman) {
			state = expectedDo;
			return true;
		} else if (expectedDo == JobState.LoadingHuman) {
			state = expectedDo;
			sendResuced = 1;
			return true;
		} else if (expectedDo == JobState.MovingToRefuge) {
			// Both blocks run in the same pass when the phase is 1, so the first refuge trip sends
			// two radio reports and one voice report, then the phase returns to 0.
			if (sendResuced == 1) {
				EntityID c = behavior.getLoadedCivilian();
				if (c != null) {
					addRadioMessage(new MCivilianRescued(c));
					addVoiceMessage(new MCivilianRescued(c));
				}
				sendResuced = 2;
			}

			if (sendResuced == 2) {
				EntityID c = behavior.getLoadedCivilian();
				if (c != null)
					addRadioMessage(new MCivilianRescued(c));
				sendResuced = 0;
			}

			Refuge refuge = behavior.getNearestRefuge();

			// Without a refuge, or without a route to it, the job declines and the state stays
			// unchanged.
			if (refuge == null) {
				log.info("No refuge can move.");
				return false;
			}

			if (amover.canMove(refuge.getID())) {
				path = amover.getPath();
				state = expectedDo;
				return true;
			}
			return false;

		} else if (expectedDo == JobState.UnloadingHuman) {
			state = expectedDo;
			return true;
		}

		log.debug(agent.getID() + " unexpected move request: " + expectedDo);
		state = JobState.Inactive;
		return false;
	}
	
	/**
	 * Lists buildings whose civilian set is non-empty and whose condition marks them worth
	 * searching.
	 */
	private List<Building> getBuildingsWithCivilian() {
		List<Building> ret = new ArrayList<Building>();
		for (Map.Entry<EntityID, Set<EntityID>> entry : this.hic
				.getBuildingCivilianMap().entrySet()) {
			if (!entry.getValue().isEmpty()) {
				BuildingConditionComponent.BuildingCondition bc = this.bcc.getBuildingCondition(entry
						.getKey());
				if (bc.isWorthyOfSearch()) {
					Building building = (Building) this.world.getEntity(entry
							.getKey());
					ret.add(building);
				}
			}
		}
		return ret;
	}

	@Override
	public void updateRescueInfo() {
	}

	@Override
	public AntCommand execute() {
		JobState state = JobState.Inactive;

		// -----------------------------------------------------
		if (this.state == JobState.MovingToHuman) {
			// If the path is missing, the fatal log is followed by a fall-through to the final
			// return of null.
			if (path != null) {
				return new AntMove(context.getTimestamp(), path);
			} else
				log.fatal("path == null");
		}
		// -----------------------------------------------------
		if (this.state == JobState.RescuingHuman) {

			// Records the rescue with amc and announces it by voice before issuing the dig command
			// on the current target.
			amc.setRescuing(amc.getCurrenTarget(), false);
			addVoiceMessage(new MVoiceRescuingCivilian(amc.getCurrenTarget()));
			return new AntRescue(context.getTimestamp(), amc.getCurrenTarget());
		}
		// -----------------------------------------------------
		else if (this.state == JobState.LoadingHuman) {
			amc.setLoading(amc.getCurrenTarget());

			// A loaded civilian is reported as rescued on radio and voice as soon as it is loaded.
			addRadioMessage(new MCivilianRescued(amc.getCurrenTarget()));
			addVoiceMessage(new MCivilianRescued(amc.getCurrenTarget()));

			return new AntLoad(context.getTimestamp(), amc.getCurrenTarget());
		}
		// -----------------------------------------------------
		else if (this.state == JobState.MovingToRefuge) {
			if (path != null) {
				return new AntMove(context.getTimestamp(), path);
			} else
				log.fatal("path == null");
		}
		// -----------------------------------------------------
		else if (this.state == JobState.UnloadingHuman) {
			// The unloaded civilian is marked ignored so that later rescue and load searches skip
			// it.
			amc.ignoreCivlian(amc.getCurrenTarget());
			return new AntUnload(context.getTimestamp());
		}
		return null;
	}

	@Override
	public void overtaken() {
		// Only a refuge trip keeps its state when another job takes over; every other state is
		// reset to Inactive.
		if (state != JobState.MovingToRefuge) {
			state = JobState.Inactive;
		}

	}

	@Override
	public String getJobName() {
		// Job name is the fully qualified class name.
		return getClass().getName();
	}

}
