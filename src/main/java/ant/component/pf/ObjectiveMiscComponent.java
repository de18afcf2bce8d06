/*
 * Keeps two pieces of per-agent state on each update. One is a growing set of buildings where
 * police forces in the Active jam state were last located; ObjectiveJigsawSystemComponent uses it
 * to stop adding spots for those buildings. The other is a running count of clear commands, plus
 * the jigsaw currently being worked on, which callers set and read.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.AntComponent;
import ant.agent.command.AntClear;
import ant.agent.command.AntCommand;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.JamComponent;
import ant.map.component.AntMapBasisComponent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveMiscComponent implements AntComponent {
	private static final Log log = LogFactory.getLog(ObjectiveMiscComponent.class);

	private final static double TARGET_CLEAR_PENALTY = 0.5;

	private AgentContext context;
	private StandardWorldModel world;

	private AgentLocationComponent alc;
	private JamComponent jc;
	private AntMapBasisComponent ambc;

	/**
	 * Only ever grows, and the getter hands out this same set rather than a copy.
	 */
	private Set<EntityID> activeVisitedBuildingSet;
	private Set<Human> pfset;

	private int clearCommandCount = 0;
	private int bnsc = 0;

	private ObjectiveJigsaw doing;

	@Override
	public String getComponentName() {
		return ObjectiveMiscComponent.class.getName();

	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		alc = context.getAntComponentKit().getAgentLocationComponent();
		jc = (JamComponent) context.getAntComponentKit().getAntComponent(JamComponent.class);
		ambc = context.getAntComponentKit().getAntMapBasisComponent();

		pfset = ambc.getPfSet();
		activeVisitedBuildingSet = new HashSet<EntityID>();

	}

	@Override
	public void update() {
		updateVisitedBuildings();
		updateCommandStat();

	}

	/**
	 * Adds the number of AntClear entries in the context's command map on each update; the total
	 * is never reset here.
	 */
	private void updateCommandStat() {

		for (Map.Entry<Integer, AntCommand> entry : context.getCommands().entrySet()) {
			AntCommand cc = entry.getValue();
			if (cc instanceof AntClear) {
				clearCommandCount++;
			}
		}
	}

	private void updateVisitedBuildings() {
		for (Human h : pfset) {
			// Jammed, stuck or buried forces are ignored, so a building is recorded only when an
			// active police force has been there.
			if (jc.getJam(h.getID()).getState() == JamComponent.JamState.Active) {
				EntityID loc = alc.getAgentLastLocation(h.getID());
				if (world.getEntity(loc) instanceof Building) {
					activeVisitedBuildingSet.add(loc);
				}
			}
		}
	}

	public Set<EntityID> getActivePoliceForceVisitedBuildingSet() {
		return activeVisitedBuildingSet;
	}

	public void setDoing(ObjectiveJigsaw oj) {
		this.doing = oj;
	}

	public ObjectiveJigsaw getDoing() {
		return this.doing;
	}

}
