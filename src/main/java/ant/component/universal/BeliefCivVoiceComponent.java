/*
 * Estimates where civilians who have been heard calling for help may be, for civilians not yet in
 * the human-info map. Each hearing yields the buildings within a radius of the listener that are
 * neither visited by this agent nor marked civilian-free. The listener is either this agent or,
 * from voice messages, another agent. A civilian's first hearing stores that set, and later
 * hearings intersect with it. Each update also drops buildings that have since been visited,
 * marked civilian-free or found to be refuges. The two score methods let callers rank buildings by
 * how many candidate sets contain them.
 */
package ant.component.universal;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.liaison.message.AbstractCivilianMessage;
import ant.liaison.message.IMessage;
import ant.liaison.message.MVoiceHearCivHelp;
import ant.utils.civilian.CivilianInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class BeliefCivVoiceComponent extends AbstractMessageProducerComponent
		implements AntComponent {
	private final static Log log = LogFactory
			.getLog(BeliefCivVoiceComponent.class);

	private AgentContext context;

	private int voiceRange;

	private StandardWorldModel world;

	/**
	 * Civilian ID to candidate buildings. A set can shrink to empty and stays empty under later
	 * intersections, because only the incremental and deletion lists from hic remove an entry.
	 */
	private Map<EntityID, Set<Building>> civ2bmap;

	/**
	 * IDs of buildings this agent has stood in; it only grows, so a building once visited never
	 * becomes a candidate again.
	 */
	private Set<EntityID> visitedBuilding;

	private HumanInfoComponent hic;

	private BuildingWithNoCivilianComponent bwncc;

	/**
	 * Widen the radius for hearings relayed by other agents, taking it from 30000 to 33000 when
	 * the sender's coordinates are known and to 36000 when only its area centre is.
	 */
	private static final double RELEX_FACTOR_1 = 1.1;
	private static final double RELEX_FACTOR_2 = 1.2;

	@Override
	public String getComponentName() {
		return BeliefCivVoiceComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		// The radius is fixed here rather than read from the config.
		voiceRange = 30000;
		civ2bmap = new HashMap<EntityID, Set<Building>>();
		visitedBuilding = new HashSet<EntityID>();
		hic = context.getAntComponentKit().getHumanInfoComponent();
		bwncc = context.getAntComponentKit()
				.getBuildingWithNoCivilianComponent();
		alc = context.getAntComponentKit().getAgentLocationComponent();
		csd = context.getAntComponentKit().getChangeSetDetailComponent();
	}

	@Override
	public void update() {
		// Nothing is gathered until the ignore time has passed and this agent's position and
		// coordinates are defined, since its own hearings are centred on its X/Y.
		if (context.getTimestamp() < ConfigKey.getIgnoreTime(context
				.getConfig()))
			return;
		if (!context.getHuman().isPositionDefined())
			return;
		if (!context.getHuman().isXDefined())
			return;
		if (!context.getHuman().isYDefined())
			return;
		context.getHuman().getPosition();
		// listen civilian's messages
		for (AbstractCivilianMessage msg : context.getAntCommunicationKit()
				.getMessagesFromCivilian()) {
			// Each of the agent's own hearings is also queued as a voice message, so other agents
			// can apply the same constraint centred on this agent's last location.
			if (msg instanceof AbstractCivilianMessage.MCivilianSayHelp) {
				AbstractCivilianMessage.MCivilianSayHelp mcsh = (AbstractCivilianMessage.MCivilianSayHelp) msg;
				if (mcsh.getCivilianID() != null) {
					pushCivMsg(mcsh.getCivilianID(), context.getHuman().getX(),
							context.getHuman().getY(), voiceRange);
					addVoiceMessage(new MVoiceHearCivHelp(mcsh.getCivilianID()));
				}
			}
		}

		for (IMessage im : context.getAntCommunicationKit()
				.getVoiceReceiveBox()) {
			// hearings reported by other agents; messages sent by myself are skipped
			if (im instanceof MVoiceHearCivHelp) {
				MVoiceHearCivHelp mvhch = (MVoiceHearCivHelp) im;
				EntityID sender = mvhch.getSender();
				if (sender == null || mvhch.getCivID() == null
						|| sender.equals(context.getAgentID()))
					continue;
				// The sender's last known location is used because the message carries no
				// coordinates of its own.
				AgentLocationComponent.AgentLocationInfo ali = alc
						.getAgentLastLocationInfo(sender);

				if (ali.isCoordinateDefined()) {
					pushCivMsg(mvhch.getCivID(), ali.getX(), ali.getY(),
							(int) (voiceRange * RELEX_FACTOR_1));
				} else {
					// Fallback to the centre of the sender's area; an unknown location or one that
					// is not an Area is skipped.
					EntityID loc = ali.getLocation();
					if (loc == null)
						continue;
					if (!(world.getEntity(loc) instanceof Area))
						continue;
					Area loca = (Area) world.getEntity(loc);
					pushCivMsg(mvhch.getCivID(), loca.getX(), loca.getY(),
							(int) (voiceRange * RELEX_FACTOR_2));
				}
			}
		}

		// Civilians in this cycle's hic incremental or deletion lists lose their voice-based
		// candidate set.
		for (CivilianInfo ci : hic.getCivIncNow()) {
			if (civ2bmap.containsKey(ci.getID()))
				civ2bmap.remove(ci.getID());
		}
		for (CivilianInfo ci : hic.getCivDelNow()) {
			if (civ2bmap.containsKey(ci.getID()))
				civ2bmap.remove(ci.getID());
		}

		StandardEntity se = context.getHuman().getPosition(
				(WorldModel<? extends StandardEntity>) context.getWorld());
		if (se instanceof Building) {
			visitedBuilding.add(se.getID());
		}

		// Refuges are pruned only here because pushCivMsg does not exclude them, so a refuge can
		// stay a candidate until the next update.
		for (Map.Entry<EntityID, Set<Building>> entry : civ2bmap.entrySet()) {
			Set<Building> bs = entry.getValue();
			Iterator<Building> iter = bs.iterator();
			while (iter.hasNext()) {
				Building b = iter.next();
				if (bwncc.isBuildingWithNoCivilian(b.getID())) {
					iter.remove();
					continue;
				}
				if (visitedBuilding.contains(b.getID())) {
					iter.remove();
					continue;
				}
				if (b instanceof Refuge) {
					iter.remove();
					continue;
				}
			}
		}//End for
	}

	private AgentLocationComponent alc;

	private ChangeSetDetailComponent csd;

	/**
	 * Civilians already present in hic's civilian map are ignored. For example, a first hearing
	 * giving {A,B,C} and a second giving {B,C,D} leave {B,C}; the intersection is done in place on
	 * the stored set.
	 */
	private void pushCivMsg(EntityID civilianID, int x, int y, int range) {
		if (hic.getCivilianInfoMap().containsKey(civilianID))
			return;
		Set<Building> waits = new HashSet<Building>();
		for (StandardEntity se : world.getObjectsInRange(x, y, range)) {
			if (!(se instanceof Building))
				continue;
			if (bwncc.isBuildingWithNoCivilian(se.getID()))
				continue;
			if (visitedBuilding.contains(se.getID()))
				continue;
			waits.add((Building) se);
		}
		if (civ2bmap.containsKey(civilianID)) {
			// intersection;
			Set<Building> have = civ2bmap.get(civilianID);
			Iterator<Building> iter = have.iterator();
			while (iter.hasNext()) {
				Building b = iter.next();
				if (!waits.contains(b))
					iter.remove();
			}
		} else {
			// new one;
			civ2bmap.put(civilianID, waits);
		}
	}

	/**
	 * Counts the civilians whose candidate set contains b; for example, two civilians that both
	 * list b give 2.
	 */
	public int getScoreInBuilding(Building b) {
		int c = 0;
		for (Map.Entry<EntityID, Set<Building>> entry : civ2bmap.entrySet()) {
			if (entry.getValue().contains(b))
				c++;
		}
		return c;
	}
	
	/**
	 * Each civilian listing b adds 1/size of its set, computed in float. For example, one civilian
	 * with {b,x} and another with {b} give 0.5 + 1 = 1.5.
	 */
	public double getProbScoreInBuilding(Building b){
		double c=0d;
		for (Map.Entry<EntityID, Set<Building>> entry : civ2bmap.entrySet()) {
			if (entry.getValue().contains(b)){
				if (entry.getValue().size()!=0){
					c+=(1.f/entry.getValue().size());
				}else{
					log.error("Civilian:"+entry.getValue()+" cannot found");
				}
			}
		}
		return c;
	}
}
