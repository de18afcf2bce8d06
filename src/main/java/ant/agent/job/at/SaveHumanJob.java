/*
 * Drives an ambulance team to dig out, load and carry buried humans: civilians, or fellow agents
 * when forAgent is set. The ambulance memory component calls updateRescueInfo. That method turns
 * radio reports and nearby sightings into SaveHumanTask entries and drops tasks that are finished,
 * unreachable or invalid. shouldExecute derives the next state through getExpectedDo and, for the
 * two moving states, also stores a path. execute then turns that stored state into a move, rescue,
 * load or unload command, so it acts on whatever shouldExecute last left. The task list, the saved
 * set and the drop-time history are shared by all of these steps.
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
import ant.component.universal.AgentPartitionAssignComponent;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentBuried;
import ant.liaison.message.MAgentRescued;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MFindCivilianInBuilding;
import ant.liaison.message.MRescueUnreachNear;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MVoiceRescuingCivilian;
import ant.map.partition.Partition;
import ant.utils.civilian.RescueInfoListener;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityConstants;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Registered as a rescue-info listener in the constructor, so task bookkeeping runs whenever the
 * memory component notifies it, independently of shouldExecute and execute.
 */
public class SaveHumanJob extends AntAmbulanceTeamJob implements RescueInfoListener {
	public static Log log = LogFactory.getLog(SaveHumanJob.class);
	private StandardWorldModel world;
	private AgentPartitionAssignComponent apac;

	private AmbulanceMemComponent amc;
	private List<SaveHumanTask> saveHumanTasks;
	/**
	 * Humans treated as done; addSaveTask refuses them for good, unlike humans that are only
	 * dropped into noSavedHistory.
	 */
	private Set<EntityID> savedHumans;
	/**
	 * Human ID to the timestamp at which its task was dropped without a rescue; addSaveTask and
	 * shouldExecute use it for a 20-step cool-down.
	 */
	private Map<EntityID, Integer> noSavedHistory;
	/**
	 * Set by getExpectedDo and read by execute as the target of rescue, load and unload.
	 */
	private EntityID currentHuman;
	/**
	 * Counter for announcing the loaded civilian: LoadingHuman sets it to 1, MovingToRefuge
	 * consumes it and leaves it at 0.
	 */
	private int sendResuced;
	/**
	 * Route stored by shouldExecute for the two moving states and sent as is by execute.
	 */
	private List<EntityID> path;

	/**
	 * Chooses the target kind: true handles buried agents and agent messages, false handles
	 * civilians and civilian messages.
	 */
	private boolean forAgent = false;

	private AgentMover amover;

	public SaveHumanJob(AgentContext context, boolean forAgent) {
		super(context);
		this.forAgent = forAgent;

		this.world = context.getWorld();
		this.amc = (AmbulanceMemComponent) context.getAntComponentKit().getAntComponent(AmbulanceMemComponent.class);
		this.amc.addRescueInfoListener(this);
		this.saveHumanTasks = new ArrayList<SaveHumanTask>();
		this.savedHumans = new HashSet<EntityID>();
		this.noSavedHistory = new HashMap<EntityID, Integer>();

		this.amover = new AgentMover(context);
		this.apac = (AgentPartitionAssignComponent) context.getAntComponentKit()
				.getAntComponent(AgentPartitionAssignComponent.class);

	}

	@Override
	public void overtaken() {
		// A job that is overtaken while carrying a civilian to a refuge keeps that state; every
		// other state falls back to Inactive.
		if (this.state != JobState.MovingToRefuge) {
			this.state = JobState.Inactive;
		}
	}

	@Override
	public boolean shouldExecute() {
		JobState expectedDo = this.getExpectedDo();
		if (expectedDo == JobState.MovingToHuman) {
			// Also removes tasks in burning or burnt-out buildings as a side effect, so the list
			// below may be empty even when tasks existed.
			List<Building> buildingsWithHuman = getBuildingsWithHuman();
			if (buildingsWithHuman.isEmpty()) {
				log.debug(agent.getID() + " no human to rescue");
				this.state = JobState.Inactive;
				return false;
			}
			if (buildingsWithHuman.size() > 1) {
				Collections.sort(buildingsWithHuman, new BuildingDistanceComparator(this.agent));
			}
			List<SaveHumanTask> saveTaskToRemove = new ArrayList<SaveHumanTask>();
			// Takes the first building in sorted order that the mover can reach; each unreachable
			// building's tasks are queued for the clean-up below.
			for (int i = 0; i < buildingsWithHuman.size(); ++i) {

				if (this.amover.canMove(buildingsWithHuman.get(i).getID())) {
					this.path = this.amover.getPath();
					this.state = expectedDo;
					return true;
				} else {
					this.requestPathTo(buildingsWithHuman.get(i).getID());
					for (SaveHumanTask task : getTaskByBuilding(buildingsWithHuman.get(i))) {
						saveTaskToRemove.add(task);
					}
				}

			}

			// Reached only when no building was reachable; a return inside this loop leaves the
			// remaining queued tasks untouched for this step.
			for (SaveHumanTask task : saveTaskToRemove) {
				Integer dorpTime = noSavedHistory.get(task.getHuman());
				if (dorpTime != null) {
					// 已經掉落20秒還沒救到 且 已經在移動路徑上被block 且 找不到傷亡者 就移除
					if (context.getTimestamp() - dorpTime >= 20 * 1) {
						if (!behavior.canSee(task.getHuman())) {
							AgentLocationComponent alc = context.getAntComponentKit().getAgentLocationComponent();
							List<AgentLocationComponent.AgentLocationInfo> list = alc
									.getAgentLocationInfos(context.getAgentID());
							// With fewer than three location records there is no proof the agent
							// is stuck, so it keeps walking a static-graph route to the human's
							// building.
							if (list.size() < 3) {
								this.state = expectedDo;
								this.path = context.getAntComponentKit().getStaticCityGraphComponent()
										.getStaticMoveRoute(context.getHuman().getPosition(),
												task.getLocationOfHuman().getID());
								return true;
							}
							AgentLocationComponent.AgentLocationInfo al0 = list.get(list.size() - 1);
							AgentLocationComponent.AgentLocationInfo al1 = list.get(list.size() - 2);
							AgentLocationComponent.AgentLocationInfo al2 = list.get(list.size() - 3);

							// Unless the last three recorded locations are the same, the agent is
							// still moving, so it retries along the static route rather than
							// giving up.
							if (!al0.getLocation().equals(al1.getLocation())
									|| !al0.getLocation().equals(al2.getLocation())) {
								this.state = expectedDo;
								this.path = context.getAntComponentKit().getStaticCityGraphComponent()
										.getStaticMoveRoute(context.getHuman().getPosition(),
												task.getLocationOfHuman().getID());
								return true;
							}

						}
					}
				}
				// 如果 自己無法移動去目的地 就回報無法達到
				Area cp = (Area) context.getWorld().getEntity(task.getLocationOfHuman().getID());
				if (cp instanceof Building) {
					// No unreachable reports in the first seven steps; after that, targets within
					// 41000 * 3 = 123000 Manhattan units are also reported as near by radio and
					// voice.
					if (context.getTimestamp() > 7) {
						this.addRadioMessage(new MRescueUnreachable(cp.getID()));
						if (GeoUtils.manhattanDistance(cp, context.getHuman().getX(),
								context.getHuman().getY()) < (41000 * 3)) {

							this.addRadioMessage(new MRescueUnreachNear(cp.getID()));
							this.addVoiceMessage(new MRescueUnreachNear(cp.getID()));
						}
					}
				}
				// Dropped without being marked saved, which starts a new 20-step cool-down in
				// noSavedHistory.
				removeSaveTaskNoSaved(task, context.getTimestamp());
			}
			log.debug(agent.getID() + " can't move to any building.");
			return false;
		}

		if (expectedDo == JobState.RescuingHuman) {
			this.state = expectedDo;
			return true;
		}

		if (expectedDo == JobState.LoadingHuman) {
			this.state = expectedDo;
			// Loading removes the task as saved, so this human is never re-added, and arms the
			// rescued announcement for the trip to the refuge.
			this.sendResuced = 1;
			removeSaveTask(this.currentHuman);
			return true;
		}

		if (expectedDo == JobState.MovingToRefuge) {

			// With the counter at 1, this block and the next one both run in the same call, so the
			// rescued message is queued twice and the counter ends at 0; later calls send nothing.
			if (this.sendResuced == 1) {
				EntityID c = this.behavior.getLoadedCivilian();
				if (c != null) {
					this.addRadioMessage(new MCivilianRescued(c));
				}
				this.sendResuced = 2;

			}

			if (this.sendResuced == 2) {
				EntityID c = this.behavior.getLoadedCivilian();
				if (c != null) {
					this.addRadioMessage(new MCivilianRescued(c));
				}
				this.sendResuced = 0;

			}
			Refuge refuge = behavior.getNearestRefuge();
			if (refuge == null) {
				log.info("No refuge can move.");
				return false;
			}
			// Returning false here leaves state as it was, so execute would act on the previous
			// state.
			if (this.amover.canMove(refuge.getID())) {
				this.path = this.amover.getPath();
				this.state = expectedDo;
				return true;
			}
			return false;
		}

		if (expectedDo == JobState.UnloadingHuman) {

			this.state = expectedDo;
			return true;
		}

		log.debug(agent.getID() + " unexpected move request: " + expectedDo);
		this.state = JobState.Inactive;
		return false;
	}

	@Override
	public AntCommand execute() {
		JobState state = JobState.Inactive;
		if (this.state == JobState.MovingToHuman) {
			// A null path logs fatally and falls through the remaining checks, ending in a null
			// command.
			if (this.path != null) {
				return new AntMove(this.context.getTimestamp(), this.path);

			} else {
				log.fatal("path == null");
			}
		}

		if (this.state == JobState.RescuingHuman) {
			// Memory is told who is being rescued; only civilian rescues are also announced by
			// voice.
			amc.setRescuing(currentHuman, forAgent);
			if (!forAgent) {
				addVoiceMessage(new MVoiceRescuingCivilian(currentHuman));
			}

			return new AntRescue(this.context.getTimestamp(), this.currentHuman);
		}

		if (this.state == JobState.LoadingHuman) {
			amc.setLoading(currentHuman);
			addRadioMessage(new MCivilianRescued(currentHuman));
			addVoiceMessage(new MCivilianRescued(currentHuman));
			return new AntLoad(this.context.getTimestamp(), this.currentHuman);
		}

		if (this.state == JobState.MovingToRefuge) {
			if (this.path != null) {
				return new AntMove(this.context.getTimestamp(), this.path);
			} else {
				log.fatal("path == null");
			}

		}

		if (this.state == JobState.UnloadingHuman) {
			// Marking the human saved stops any later report from creating a task for it.
			savedHumans.add(currentHuman);
			return new AntUnload(this.context.getTimestamp());
		}

		return null;
	}

	@Override
	public void updateRescueInfo() {

		for (IMessage msg : context.getAntCommunicationKit().getRadioReceiveBox()) {
			// Agent reports name no position, so the last known location of the sending agent
			// stands in for where it is buried.
			if (msg instanceof MAgentBuried && this.forAgent) {
				MAgentBuried ab = (MAgentBuried) msg;

				EntityID agentid = ab.getSender();
				EntityID location = context.getAntComponentKit().getAgentLocationComponent()
						.getAgentLastLocation(agentid);
				int hp = ab.getHp();
				int dmg = ab.getDamage();
				int bur = ab.getBuriedness();

				Area here = (Area) this.world.getEntity(this.agent.getPosition());
				Area cp = (Area) this.world.getEntity(location);
				Partition partition = apac.getPartition(this.context.getAgentID());
				// Reports are kept when the location is in this agent's partition or closer than
				// 80000 Manhattan units; otherwise they are skipped.
				if (!partition.getAreaIDSet().contains(location)
						&& !(GeoUtils.manhattanDistance(here, cp) < 80000.0)) {
					continue;
				}

				if (!hasTaskForHuman(agentid)) {
					StandardEntity se = (StandardEntity) this.world.getEntity(location);
					SaveHumanTask st = new SaveHumanTask(agentid, se,
							this.behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()));

					addSaveTask(st, context.getTimestamp());
				} else {
					updateDeathtimeOfTask(agentid,
							this.behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()));
				}
			} else if (msg instanceof MFindCivilianInBuilding && !forAgent) {

				MFindCivilianInBuilding fcm = (MFindCivilianInBuilding) msg;

				EntityID cid = fcm.getId();
				EntityID location = fcm.getPosition();
				int hp = fcm.getHp();
				int dmg = fcm.getDamage();
				int bur = fcm.getBuriedness();

				Area here = (Area) this.world.getEntity(this.agent.getPosition());
				Area cp = (Area) this.world.getEntity(location);
				Partition partition = apac.getPartition(this.context.getAgentID());

				// Civilian reports are skipped only when all three hold: outside the partition,
				// tasks already queued, and at least 320000 units away; with an empty task list
				// any report is accepted.
				if (!partition.getAreaIDSet().contains(location)
						&& saveHumanTasks.size() != 0
						&& !(GeoUtils.manhattanDistance(here, cp) < 320000.0)) {
					continue;
				}

				if (!hasTaskForHuman(cid)) {
					StandardEntity se = (StandardEntity) this.world.getEntity(location);
					SaveHumanTask st = new SaveHumanTask(cid, se,
							this.behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()));

					addSaveTask(st, context.getTimestamp());
				} else {
					updateDeathtimeOfTask(cid, this.behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()));
				}

			} else if (msg instanceof MCivilianRescued && !forAgent) {
				MCivilianRescued crd = (MCivilianRescued) msg;
				EntityID cid = crd.getCivilian();
				// broking information
				removeSaveTask(cid);

			} else if (msg instanceof MAgentRescued && this.forAgent) {
				MAgentRescued ard = (MAgentRescued) msg;
				EntityID aid = ard.getAgent();
				// broking information
				removeSaveTask(aid);
			} else if (msg instanceof MRescueUnreachNear) {
				MRescueUnreachNear ru = (MRescueUnreachNear) msg;
				EntityID loaction = ru.getLoaction();
				List<SaveHumanTask> toRemove = new ArrayList<SaveHumanTask>();
				for (SaveHumanTask task : this.saveHumanTasks) {
					if (task.location.getID().equals(loaction)) {
						toRemove.add(task);
					}
				}

				for (SaveHumanTask task : toRemove) {
					// Recording one step earlier shortens the cool-down by one: a drop at step 50
					// is stored as 49, so addSaveTask accepts it again from step 69.
					removeSaveTaskNoSaved(task, context.getTimestamp() - 1);
				}
			}

		}
		// Runs after the messages so local sightings can confirm, update or cancel tasks just
		// created from reports.
		this.updateHumanAroundInfo();
		this.removeInvalidTasks();
	}

	private void requestPathTo(EntityID destination) {
		// TODO request a path to destination
	}

	/**
	 * Collects the human IDs of every task whose recorded location is this building.
	 */
	private List<EntityID> getHumenInBuilding(Building building) {
		List<EntityID> ret = new ArrayList<EntityID>();
		for (SaveHumanTask task : this.saveHumanTasks) {
			if (building.getID().equals(task.getLocationOfHuman().getID())) {
				ret.add(task.getHuman());
			}
		}
		return ret;
	}

	private List<SaveHumanTask> getTaskByBuilding(Building building) {
		List<SaveHumanTask> ret = new ArrayList<SaveHumanTask>();
		for (SaveHumanTask task : this.saveHumanTasks) {
			if (building.getID().equals(task.getLocationOfHuman().getID())) {
				ret.add(task);
			}
		}
		return ret;
	}

	/**
	 * Returns one entry per pending task, so a building holding several humans appears several
	 * times.
	 */
	private List<Building> getBuildingsWithHuman() {
		List<Building> buildings = new ArrayList<Building>();
		Set<SaveHumanTask> saveTaskToRemove = new HashSet<SaveHumanTask>();
		for (SaveHumanTask task : this.saveHumanTasks) {
			if (!savedHumans.contains(task.getHuman())) {
				StandardEntity position = task.getLocationOfHuman();
				if (position != null && position instanceof Building) {
					Building building = (Building) position;
					// Tasks in a burning or burnt-out building are removed as saved, so they are
					// never re-added later.
					if (building.isOnFire()
							|| building.getFierynessEnum() == StandardEntityConstants.Fieryness.BURNT_OUT) {
						// 如果火很大就先不救了
						saveTaskToRemove.add(task);
						continue;
					}
					buildings.add(building);
				} else {
					log.info(agent.getID() + " position is nol or not a building" + task);
				}
			} else {
				log.info(agent.getID() + " already saved" + task);
			}
		}
		// Removal is deferred until after the loop because removing from saveHumanTasks while
		// iterating it would throw.
		for (SaveHumanTask task : saveTaskToRemove) {
			this.removeSaveTask(task);
		}

		return buildings;
	}

	private void removeInvalidTasks() {
		Area area = this.behavior.getMyPosition();
		// Iterates a copy because removeSaveTask changes saveHumanTasks inside the loop.
		List<SaveHumanTask> temp = new ArrayList<SaveHumanTask>(this.saveHumanTasks);

		if (area instanceof Building) {
			for (SaveHumanTask task : temp) {
				// Agent is inside the building.
				if (area.equals(task.getLocationOfHuman())) {
					// Human not canSee
					if (!behavior.canSee(task.getHuman())) {// 看不見人
						log.info("Invaliad task is removed.");
						if (hasTaskForHuman(task.getHuman())) {
							if (this.forAgent) {
								addRadioMessage(new MAgentRescued(task.getHuman()));
							}
							removeSaveTask(task);
						}

					}
				}
			}
		}
		if (this.forAgent) {
			for (SaveHumanTask task : temp) {
				if (this.behavior.isAgentRescued(task.getHuman())) {
					this.removeSaveTask(task.getHuman());
				}
			}

		}
	}

	/**
	 * Priority order: unload or carry a civilian already loaded, then load an unburied civilian
	 * here, then dig out a visible buried human here, else move to the next building.
	 */
	private JobState getExpectedDo() {

		if (!this.forAgent) {
			EntityID human = this.behavior.getLoadedCivilian();
			if (human != null) {
				this.currentHuman = human;
				Human ci = (Human) world.getEntity(human);
				// A loaded civilian whose HP is known to be zero or less is unloaded at once
				// instead of being carried to a refuge.
				if (ci.isHPDefined() && ci.getHP() <= 0) {
					return JobState.UnloadingHuman;
				}
				if (this.behavior.isInRefuge()) {
					return JobState.UnloadingHuman;
				}
				return JobState.MovingToRefuge;
			}
		}

		EntityID human = this.getHumanToLoad();
		if (human != null) {
			if (this.behavior.isCivilian(human)) {
				this.currentHuman = human;
				return JobState.LoadingHuman;
			}
			// A loadable human that is not a civilian gets its task closed instead.
			removeSaveTask(human);
		}

		human = this.getHumanToRescue();
		if (human != null) {
			this.currentHuman = human;
			return JobState.RescuingHuman;
		}

		return JobState.MovingToHuman;
	}

	private EntityID getHumanToRescue() {

		List<Human> humans = new ArrayList<Human>();
		List<Human> humansAround = null;
		if (!this.forAgent) {
			List<Human> tmp = new ArrayList<Human>();
			for (Civilian next : this.behavior.getNearbyCivilian()) {
				tmp.add(next);
			}

			humansAround = tmp;
		} else {
			humansAround = this.behavior.getNearbyAgents();
		}

		// Only humans in the agent's own building are rescue candidates; humans outside any
		// building or in a refuge close their tasks.
		for (Human human : humansAround) {
			if (human.isPositionDefined()) {
				EntityID positionId = human.getPosition();
				StandardEntity position = (StandardEntity) world.getEntity(positionId);
				if (!(position instanceof Building)) {
					checkTaskList(human);
				} else if (positionId.equals(agent.getPosition())) {// 人就在這棟建物上
					if (position instanceof Refuge) {
						checkTaskList(human);
					} else if (human.isBuriednessDefined() && human.getBuriedness() > 0) {
						if (human.isHPDefined()) {
							if (human.getHP() > 0) {
								// A visible buried human with HP above zero is added twice; one
								// that cannot be seen is added once and also has its task closed.
								humans.add(human);
								if (behavior.canSee(human.getID())) {
									humans.add(human);
								} else {
									checkTaskList(human);
								}

							} else {
								checkTaskList(human);
							}
						} else {
							checkTaskList(human);// 因為沒有hp因此也不能挖人
						}
					}
				}
			}
		}

		if (humans.isEmpty()) {
			return null;
		}
		BuriedHumanComparator comparator = new BuriedHumanComparator();
		// The first human after sorting with BuriedHumanComparator is the one rescued this step.
		Collections.sort(humans, comparator);
		return humans.get(0).getID();
	}

	private void updateHumanAroundInfo() {
		List<Human> humansAround = null;
		if (!this.forAgent) {
			List<Human> tmp = new ArrayList<Human>();
			for (Civilian next : this.behavior.getNearbyCivilian()) {
				tmp.add(next);
			}

			humansAround = tmp;
		} else {
			humansAround = this.behavior.getNearbyAgents();
		}

		// Unlike getHumanToRescue, humans in any building are checked; unknown buriedness or HP
		// skips the human without touching its task.
		for (Human human : humansAround) {
			if (human.isPositionDefined()) {
				EntityID positionId = human.getPosition();
				StandardEntity position = (StandardEntity) world.getEntity(positionId);
				if (!(position instanceof Building)) {
					checkTaskList(human);
					continue;
				}
				if (position instanceof Refuge) {
					checkTaskList(human);
					continue;
				}

				if (!human.isBuriednessDefined()) {
					continue;
				}
				if (human.getBuriedness() <= 0) {
					checkTaskList(human);
					continue;
				}
				if (!human.isHPDefined()) {
					continue;
				}
				if (human.getHP() <= 0) {
					checkTaskList(human);
					continue;
				}
				if (!behavior.canSee(human.getID())) {
					checkTaskList(human);
					continue;
				}
				int hp = human.getHP();
				int dmg = human.getDamage();
				int bur = human.getBuriedness();
				if (hasTaskForHuman(human.getID())) {
					// A visible, buried, living human either refreshes the death-time estimate of
					// its task or gets a new task.
					updateDeathtimeOfTask(human.getID(),
							this.behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()));
				} else {

					SaveHumanTask se = new SaveHumanTask(human.getID(), position,
							this.behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()));

					addSaveTask(se, context.getTimestamp());
				}
			}
		}

	}

	/**
	 * A task is announced as rescued by radio and voice only once, because it is removed right
	 * after the announcement.
	 */
	private void checkTaskList(Human human) {
		if (hasTaskForHuman(human.getID())) {

			if (!this.forAgent) {
				this.addRadioMessage(new MCivilianRescued(human.getID()));
				this.addVoiceMessage(new MCivilianRescued(human.getID()));
			} else {
				this.addRadioMessage(new MAgentRescued(human.getID()));
				this.addVoiceMessage(new MAgentRescued(human.getID()));
			}

			this.removeSaveTask(human.getID());
		}
	}

	/**
	 * Agents are never loaded; for civilians it returns the first unburied, living one in this
	 * agent's non-refuge building that memory ranks as this agent's to load.
	 */
	private EntityID getHumanToLoad() {
		if (this.forAgent) {
			return null;
		}

		List<Human> tmp = new ArrayList<Human>();
		for (Civilian next : this.behavior.getNearbyCivilian()) {
			tmp.add(next);
		}

		List<Human> humans = tmp;

		for (Human human : humans) {
			if (!human.isPositionDefined()) {
				continue;
			}
			EntityID positionId = human.getPosition();
			StandardEntity position = (StandardEntity) world.getEntity(positionId);
			if (position instanceof Refuge) {
				continue;
			}
			if (!positionId.equals(agent.getPosition())) {// 不在這棟建物內
				continue;
			}
			if (!(position instanceof Building)) {// 不在建物上
				continue;
			}
			if (!human.isBuriednessDefined()) {// buriedness undefined
				continue;
			}
			if (human.getBuriedness() > 0) {// 被土掩著不能動
				continue;
			}
			if (!human.isHPDefined()) {// hp undefined
				continue;
			}
			if (human.getHP() <= 0) {// hp isDead
				continue;

			}

			// When memory does not rank this agent for the civilian, the loop keeps looking at the
			// rest.
			if (amc.isTheMinToLoad(human.getID())) {
				return human.getID();
			}

		}
		return null;
	}

	private boolean hasTaskForHuman(EntityID human) {

		for (SaveHumanTask task : this.saveHumanTasks) {
			if (task.getHuman().equals(human)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts a task only for a new, unsaved human in a non-refuge building, and still within 20
	 * steps of a drop only on extra evidence.
	 */
	private void addSaveTask(SaveHumanTask saveHumanTask, int time) {
		AgentLocationComponent alc = context.getAntComponentKit().getAgentLocationComponent();
		Map<EntityID, EntityID> atol = null;
		EntityID human = saveHumanTask.getHuman();
		StandardEntity location = saveHumanTask.getLocationOfHuman();
		if (!hasTaskForHuman(human)) {
			if (!savedHumans.contains(human) && !(location instanceof Refuge)) {
				if (location instanceof Building) {
					Integer dorpTime = noSavedHistory.get(human);
					// Example: dropped at step 100, so a report at step 120 is added outright,
					// while one at step 110 needs the check below.
					if (dorpTime == null || time - dorpTime >= 20 * 1) {
						saveHumanTasks.add(saveHumanTask);
					} else {
						// atol is always null at this point, so the agents' last locations are
						// fetched each time this branch runs.
						if (atol == null) {
							atol = alc.getAgentsLastLocation();
						}

						for (Map.Entry<EntityID, EntityID> next : atol.entrySet()) {
							// 如果有agent在傷亡者所在的位置 且 那不是它原始的位置 就加進去
							if (next.getValue().equals(location.getID())) {
								// The task returns early only if some agent is now at the building
								// and that building is not where the agent started.
								if (!alc.getAgentInitialLocation(next.getKey()).equals(next.getValue())) {
									saveHumanTasks.add(saveHumanTask);
									break;
								}

							}
						}

					}
				}
			}
		}
	}

	private void removeSaveTask(EntityID humanId) {
		SaveHumanTask saveHumanTask = null;
		for (SaveHumanTask next : this.saveHumanTasks) {
			// Matches by the IDs' integer values; only the first matching task is removed.
			if (next.getHuman().getValue() == humanId.getValue()) {
				saveHumanTask = next;
				break;
			}
		}
		if (saveHumanTask != null) {
			this.removeSaveTask(saveHumanTask);
		}
	}

	/**
	 * Removing also marks the human saved, which blocks addSaveTask for that human from then on.
	 */
	private void removeSaveTask(SaveHumanTask task) {
		if (task != null) {
			saveHumanTasks.remove(task);
			this.savedHumans.add(task.getHuman());
		}
	}

	private void removeSaveTaskNoSaved(EntityID humanId, int time) {
		SaveHumanTask saveHumanTask = null;
		for (SaveHumanTask next : this.saveHumanTasks) {
			if (next.getHuman().getValue() == humanId.getValue()) {
				saveHumanTask = next;
				break;
			}
		}
		if (saveHumanTask != null) {
			this.removeSaveTaskNoSaved(saveHumanTask, time);
		}
	}

	private void removeSaveTaskNoSaved(SaveHumanTask task, int time) {
		if (task != null) {
			saveHumanTasks.remove(task);
			// Overwrites any earlier drop time, so each drop restarts the 20-step cool-down.
			this.noSavedHistory.put(task.getHuman(), time);
		}
	}

	/**
	 * Updates only the first task for this human; does nothing when no task exists.
	 */
	private void updateDeathtimeOfTask(EntityID humanId, int deathTime) {
		for (SaveHumanTask next : this.saveHumanTasks) {
			if (next.getHuman().getValue() == humanId.getValue()) {
				next.setDeathtime(deathTime);
				break;
			}
		}
	}

	@Override
	public String getJobName() {
		return "SaveHumanJob";
	}

}
