/*
 * Assembles the set of components an agent runs with, chosen by its entity type, and passes their
 * outgoing messages to the communication kit on each update. The constructor registers a shared
 * base set. It then adds type-specific components for ambulance teams, fire brigades and police
 * forces, each followed by externally configured classes. Other types get only the shared set, and
 * civilians or a null type get no components at all. The typed getters fetch a registered
 * component by its class through the inherited lookup and cast the result.
 */
package ant;

import ant.component.at.AmbulanceKernelComponent;
import ant.component.at.AmbulanceMemComponent;
import ant.component.at.ExplorationRecordComponent;
import ant.component.fb.ActiveFireBrigadeComponent;
import ant.component.fb.EstimationFireConvexHullComponent;
import ant.component.fb.EstimationFireSplitComponent;
import ant.component.fb.ExtinguishRecordComponent;
import ant.component.fb.FireConfirmComponent;
import ant.component.fb.FireConvexHullComponent;
import ant.component.fb.FireConvexHullPickComponent;
import ant.component.fb.FireSimulatorComponent;
import ant.component.fb.FireSplitComponent;
import ant.component.fb.FireTraceComponent;
import ant.component.fb.RealTimeFireTraceBuildingManagerComponent;
import ant.component.pf.ObjectiveJigsawDecisionComponent;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveJigsawSystemComponent;
import ant.component.pf.ObjectiveMiscComponent;
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.pf.adv.ObjectiveAdvProbeComponent;
import ant.component.pf.adv.ObjectiveWantedComponent;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.AgentPartitionAssignComponent;
import ant.component.universal.BeliefCivVoiceComponent;
import ant.component.universal.BeliefClearComponent;
import ant.component.universal.BeliefTrailComponent;
import ant.component.universal.BuildingConditionComponent;
import ant.component.universal.BuildingWithNoCivilianComponent;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.HumanInfoComponent;
import ant.component.universal.JamComponent;
import ant.component.universal.LineOfSightPerceptionComponent;
import ant.component.universal.LocationMapComponent;
import ant.component.universal.RoadInfoCacheComponent;
import ant.component.universal.RoutineMessageComponent;
import ant.component.universal.TrafficStepSimComponent;
import ant.exception.AntComponentRegisterException;
import ant.liaison.message.IMessage;
import ant.map.component.AbstractRouteComponent;
import ant.map.component.AntMapBasisComponent;
import ant.map.component.RoadPassObjectsComponent;
import ant.map.component.StaticCityGraphComponent;
import ant.map.component.WorldMaintainComponent;
import ant.map.jigsaw.JigsawMainComponent;
import ant.map.jigsaw.JigsawMarkerComponent;
import ant.map.partition.PartitionAreaComponent;
import ant.map.search.astar.TrailsAdvancedAStarRouteComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardEntityURN;

public class AntComponentKit extends AbstractAntKit {
	private static final Log log = LogFactory.getLog(AntComponentKit.class);

	/**
	 * Set once in the constructor before registration, so that registerComponents can branch on
	 * it.
	 */
	private StandardEntityURN agentType;

	public AntComponentKit(StandardEntityURN agentType) throws AntComponentRegisterException {
		this.agentType = agentType;
		// Civilian and null types skip registration entirely, which also keeps registerComponents
		// from calling equals on a null type.
		if (agentType != StandardEntityURN.CIVILIAN && agentType != null)
			registerComponents();
	}

	@Override
	public void update(AgentContext context) {
		// The inherited update runs first, before any messages are collected from components.
		super.update(context);
		AbstractAntCommunicationKit ack = context.getAntCommunicationKit();
		if (ack == null) {
			log.warn("Not found CommunicationKit!");
			// Returning here skips polling, so no producer is asked for its messages in this
			// cycle.
			return;
		}
		// Each component that produces messages hands over its radio messages before its voice
		// messages.
		for (AntComponent comp : components) {
			if (comp instanceof MessageProducer) {
				for (IMessage msg : ((MessageProducer) comp).pollRadioMessages()) {
					ack.sendRadio(msg);
				}
				for (IMessage msg : ((MessageProducer) comp).pollVoiceMessages()) {
					ack.sendVoice(msg);
				}
			}
		}
	}

	/**
	 * Called only from the constructor, with a type that is neither null nor civilian. The shared
	 * components come first, then the externally configured shared classes, then one branch by
	 * type. Any exception from a registration propagates out of the constructor.
	 */
	private void registerComponents() throws AntComponentRegisterException {
		// common components
		registerComponent(WorldMaintainComponent.class);
		registerComponent(AntMapBasisComponent.class);
		registerComponent(ChangeSetDetailComponent.class);
		registerComponent(LineOfSightPerceptionComponent.class);
		registerComponent(PartitionAreaComponent.class);
		registerComponent(RoadInfoCacheComponent.class);
		registerComponent(StaticCityGraphComponent.class);
		registerComponent(HumanInfoComponent.class);
		registerComponent(AgentLocationComponent.class);
		registerComponent(JamComponent.class);
		registerComponent(BuildingConditionComponent.class);
		registerComponent(BuildingWithNoCivilianComponent.class);
		registerComponent(RoutineMessageComponent.class);
		registerComponent(LocationMapComponent.class);
		registerComponent(BeliefClearComponent.class);
		registerComponent(JigsawMarkerComponent.class);
		registerComponent(BeliefCivVoiceComponent.class);

		// external common components
		for (Class<? extends AntComponent> clazz : AntProperties.getExternalCommonComponents()) {
			// Externally configured classes come from AntProperties and are registered after all
			// built-in shared components.
			registerComponent(clazz);
		}

		if (agentType.equals(StandardEntityURN.AMBULANCE_TEAM)) {
			// Road passability, trail belief and A* routing are registered here and again in the
			// fire brigade branch. The remaining classes are specific to ambulance teams.
			registerComponent(RoadPassObjectsComponent.class);
			registerComponent(BeliefTrailComponent.class);
			registerComponent(TrailsAdvancedAStarRouteComponent.class);
			registerComponent(RealTimeFireTraceBuildingManagerComponent.class);
			registerComponent(FireTraceComponent.class);
			registerComponent(AgentPartitionAssignComponent.class);
			registerComponent(AmbulanceMemComponent.class);
			registerComponent(AmbulanceKernelComponent.class);
			registerComponent(ExplorationRecordComponent.class);

			// external components of ambulance
			for (Class<? extends AntComponent> clazz : AntProperties.getExternalATComponents()) {
				registerComponent(clazz);
			}

		} else if (agentType.equals(StandardEntityURN.FIRE_BRIGADE)) {
			// The first three match the ambulance branch. The rest cover fire simulation,
			// splitting, convex hulls, confirmation and estimation.
			registerComponent(RoadPassObjectsComponent.class);
			registerComponent(BeliefTrailComponent.class);
			registerComponent(TrailsAdvancedAStarRouteComponent.class);
			registerComponent(ActiveFireBrigadeComponent.class);
			registerComponent(ExtinguishRecordComponent.class);
			registerComponent(FireSimulatorComponent.class);
			registerComponent(FireSplitComponent.class);
			registerComponent(FireConvexHullComponent.class);
			registerComponent(AgentPartitionAssignComponent.class);
			registerComponent(FireTraceComponent.class);
			registerComponent(FireConfirmComponent.class);
			registerComponent(EstimationFireSplitComponent.class);
			registerComponent(EstimationFireConvexHullComponent.class);
			registerComponent(FireConvexHullPickComponent.class);

			// external components of fire brigade
			for (Class<? extends AntComponent> clazz : AntProperties.getExternalFBComponents()) {
				registerComponent(clazz);
			}

		} else if (agentType.equals(StandardEntityURN.POLICE_FORCE)) {
			// Police forces register neither RoadPassObjectsComponent nor
			// TrailsAdvancedAStarRouteComponent, which are the classes that
			// getRoadPassObjectsComponent and getAbstractRouteComponent look up.
			registerComponent(JigsawMainComponent.class);
			registerComponent(TrafficStepSimComponent.class);

			registerComponent(BeliefTrailComponent.class);
			registerComponent(ObjectiveMiscComponent.class);
			registerComponent(ObjectiveJigsawMetaComponent.class);
			registerComponent(ObjectiveRaceComponent.class);
			registerComponent(ObjectiveJigsawSystemComponent.class);

			// 新队形决策层component
			registerComponent(ObjectiveJigsawDecisionComponent.class);
			registerComponent(ObjectiveWantedComponent.class);
			registerComponent(ObjectiveAdvProbeComponent.class);

			// external components of police force
			for (Class<? extends AntComponent> clazz : AntProperties.getExternalPFComponents()) {
				registerComponent(clazz);
			}

		} else if (agentType.equals(StandardEntityURN.AMBULANCE_CENTRE) || agentType.equals(StandardEntityURN.FIRE_STATION)) {
			// Do nothing

		} else if (agentType.equals(StandardEntityURN.POLICE_OFFICE)) {

		} else {
		}
	}

	// map component getter

	public AntMapBasisComponent getAntMapBasisComponent() {
		// Each getter passes a class key to the inherited lookup and casts the result. The cast is
		// only checked at runtime, so the key and the cast type have to stay matched.
		return (AntMapBasisComponent) getAntComponent(AntMapBasisComponent.class);
	}

	public ChangeSetDetailComponent getChangeSetDetailComponent() {
		return (ChangeSetDetailComponent) getAntComponent(ChangeSetDetailComponent.class);
	}

	public AbstractRouteComponent getAbstractRouteComponent() {
		// Looked up by the concrete TrailsAdvancedAStarRouteComponent class but returned typed as
		// its AbstractRouteComponent base. Among the built-in components, only the ambulance and
		// fire brigade kits register that class.
		return (AbstractRouteComponent) getAntComponent(TrailsAdvancedAStarRouteComponent.class);
	}

	public StaticCityGraphComponent getStaticCityGraphComponent() {
		return (StaticCityGraphComponent) getAntComponent(StaticCityGraphComponent.class);
	}

	public RoadPassObjectsComponent getRoadPassObjectsComponent() {
		// Among the built-in components, this class is registered only for ambulance teams and
		// fire brigades.
		return (RoadPassObjectsComponent) getAntComponent(RoadPassObjectsComponent.class);
	}

	public AgentLocationComponent getAgentLocationComponent() {
		return (AgentLocationComponent) getAntComponent(AgentLocationComponent.class);
	}

	public PartitionAreaComponent getPartitionAreaComponent() {
		return (PartitionAreaComponent) getAntComponent(PartitionAreaComponent.class);
	}

	// belief component getter

	public BeliefClearComponent getBeliefClearComponent() {
		// Part of the shared set, so every kit that registers components has it.
		return (BeliefClearComponent) getAntComponent(BeliefClearComponent.class);
	}

	public BuildingWithNoCivilianComponent getBuildingWithNoCivilianComponent() {
		return (BuildingWithNoCivilianComponent) getAntComponent(BuildingWithNoCivilianComponent.class);
	}

	// state information component getter

	public LocationMapComponent getLocationMapComponent() {
		return (LocationMapComponent) getAntComponent(LocationMapComponent.class);
	}

	public HumanInfoComponent getHumanInfoComponent() {
		return (HumanInfoComponent) getAntComponent(HumanInfoComponent.class);
	}

	public RoadInfoCacheComponent getRoadInfoCacheComponent() {
		return (RoadInfoCacheComponent) getAntComponent(RoadInfoCacheComponent.class);
	}

	public BuildingConditionComponent getBuildingConditionComponent() {
		return (BuildingConditionComponent) getAntComponent(BuildingConditionComponent.class);
	}
}
