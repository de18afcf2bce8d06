/*
 * Tracks buildings believed to hold no civilians and reports the ones found empty by sight to
 * other agents. Each update applies received building-civilian messages, then this cycle's
 * civilian additions and removals from HumanInfoComponent, and finally the agent's own view, so
 * later steps override earlier ones for the same building. Buildings cleared by sight are sent by
 * both radio and voice through the message producer base class.
 */
package ant.component.universal;

import ant.AbstractAntCommunicationKit;
import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.agent.behavior.AntBehavior;
import ant.liaison.message.IBuildingCivilianMessage;
import ant.liaison.message.IMessage;
import ant.liaison.message.MBuildingCivilian;
import ant.utils.civilian.CivilianInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class BuildingWithNoCivilianComponent extends AbstractMessageProducerComponent {
	private static Log log = LogFactory.getLog(BuildingWithNoCivilianComponent.class);
	private AntBehavior<? extends Human> behavior;
	private AgentContext context;

	private ChangeSetDetailComponent csd;
	private LineOfSightPerceptionComponent los;
	private HumanInfoComponent hic;
	private Map<EntityID, Set<EntityID>> buildingCivilianMap;
	private AbstractAntCommunicationKit cmu;

	/**
	 * IDs believed free of civilians; an entry leaves when a civilian is found or reported there.
	 */
	private HashSet<EntityID> buildingWithNoCivilianSet;
	private int checkValidCount;

	public String getComponentName() {
		return getClass().getName();
	}

	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.behavior = context.getBehavior();

		csd = context.getAntComponentKit().getChangeSetDetailComponent();
		los = ((LineOfSightPerceptionComponent)context.getAntComponentKit().getAntComponent(LineOfSightPerceptionComponent.class));
		hic = ((HumanInfoComponent)context.getAntComponentKit().getAntComponent(HumanInfoComponent.class));
		buildingCivilianMap = hic.getBuildingCivilianMap();

		cmu = context.getAntCommunicationKit();

		buildingWithNoCivilianSet = new HashSet<EntityID>();
		checkValidCount = 0;
	}

	public void update() {
		updateFromMessage(this.cmu.getRadioReceiveBox());
		updateFromMessage(this.cmu.getVoiceReceiveBox());
		updateFromOtherComponents();
		checkAroundBuildings();
	}
	/**
	 * A newly known civilian removes its position from the set; a removed civilian adds its former
	 * position only if the civilian map shows nobody left there.
	 */
	private void updateFromOtherComponents() {
		//根据本轮新增与移除的市民信息更新无市民建筑集合
		for (CivilianInfo ci : hic.getCivIncNow()) {
			buildingWithNoCivilianSet.remove(ci.getPosition());
		}

		for (CivilianInfo ci : hic.getCivDelNow()) {
			EntityID location = ci.getPosition();
			if (!isBuildingWithCivilian(location)) {
				buildingWithNoCivilianSet.add(location);
			}
		}
	}
	/**
	 * Each building-civilian message adds or removes its location as it reports, so the last
	 * message for a location wins.
	 */
	private void updateFromMessage(Set<IMessage> messages) {
		for (IMessage msg : messages) {
			if (msg instanceof IBuildingCivilianMessage) {
				IBuildingCivilianMessage bcm = (IBuildingCivilianMessage)msg;
				if (bcm.isCivilianInBuilding()) {
					buildingWithNoCivilianSet.remove(bcm.getLocation());
				}
				else {
					buildingWithNoCivilianSet.add(bcm.getLocation());
				}
			}
		}
	}
	/**
	 * Marks a visible building as empty when neither the set nor the civilian map gives a civilian
	 * there and the sight line from the agent to the building centre is clear of the walls of
	 * every visible building.
	 */
	private void checkAroundBuildings() {
		StandardEntity here = this.context.getHuman().getPosition((WorldModel)this.context.getWorld());
		// Stops when the agent's position is not an Area.
		if (!(here instanceof Area)) {
			return;
		}

		// Wall lines of all visible buildings are gathered first, because any of them can block
		// the sight line to another.
		Set<LineOfSightPerceptionComponent.LineInfo> lines = new HashSet<LineOfSightPerceptionComponent.LineInfo>();
		for (StandardEntity entity : this.csd.getEntitiesInSight(StandardEntityURN.BUILDING)) {
			lines.addAll(this.los.getBuidlingLines((Building)entity));
		}
		for (StandardEntity entity : this.csd.getEntitiesInSight(StandardEntityURN.BUILDING)) {
			Building b = (Building)entity;
			if ((!buildingWithNoCivilianSet.contains(b.getID()))
					&& (!isBuildingWithCivilian(b.getID()))
					&& (this.los.canSeeBuildingXY(this.context.getHuman().getX(), this.context.getHuman().getY(), b.getX(), b.getY(), lines))) {
				// Each newly emptied building is announced once, because it is skipped while it
				// stays in the set.
				buildingWithNoCivilianSet.add(b.getID());
				checkValidCount++;
				MBuildingCivilian msg = new MBuildingCivilian(b.getID(), false);
				addRadioMessage(msg);
				addVoiceMessage(msg);
			}
		}
	}
	/**
	 * 判断该建筑是否有市民
	 * @param builduingID  建筑物id
	 * @return 该建筑有市民时返回true
	 */
	private boolean isBuildingWithCivilian(EntityID builduingID) {
		// A missing or empty civilian set counts as no civilian.
		Set<EntityID> set = this.buildingCivilianMap.get(builduingID);
		if ((set != null) && (!set.isEmpty())) {
			return true;
		}
		return false;
	}
	public boolean isBuildingWithNoCivilian(EntityID buildingID) {
		return this.buildingWithNoCivilianSet.contains(buildingID);
	}
}
