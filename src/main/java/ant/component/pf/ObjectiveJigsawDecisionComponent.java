/*
 * Picks which police force takes each highly spotted ObjectiveJigsaw. update() broadcasts this
 * agent's current job as MJigsawDoing. From radio messages by other agents it records their
 * applications in each jigsaw's Discuss, with a cost this agent computes from their last known
 * location, and records the time each jigsaw was last announced as taken. decide() drops recently
 * taken jigsaws, and for the Worker race those outside its partition, then walks the rest nearest
 * first. With usable bandwidth it runs the apply-wait-compare protocol on Discuss; otherwise it
 * decides alone by counting closer police forces.
 */
package ant.component.pf;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;
import ant.liaison.channel.assign.ChannelAssignResult.BandwidthLevel;
import ant.liaison.message.IMessage;
import ant.liaison.message.MJigsawApplication;
import ant.liaison.message.MJigsawDoing;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 决定由哪个PF负责有High spot的OJ。
 * 有无线电时: 通过MJigsawApplication申请(Discuss), DISCUSS_DELAY个周期后代价(到OJ的曼哈顿距离)最小的申请者负责;
 * 负责者每周期广播MJigsawDoing, 别人不再申请该OJ。
 * 无线电不足时各自决定: 选比自己近的PF不超过CLOSER_LIMIT个的最近的OJ。
 */
public class ObjectiveJigsawDecisionComponent extends AbstractMessageProducerComponent {
	private static final Log log = LogFactory.getLog(ObjectiveJigsawDecisionComponent.class);

	/**
	 * Cycles between applying for a jigsaw and comparing the applicants.
	 */
	private static final int DISCUSS_DELAY = 3;
	/** 收到MJigsawDoing后这么多周期内认为该OJ有人负责; 讨论结束后这么多周期负责者还没广播就重新讨论 */
	private static final int DOING_EXPIRE = 3;
	/**
	 * A jigsaw is taken alone if at most this many other police forces are closer, that is, if
	 * this agent is among the four nearest.
	 */
	private static final int CLOSER_LIMIT = 3;

	private AgentContext context;
	private StandardWorldModel world;
	private ObjectiveJigsawMetaComponent ojmc;
	private ObjectiveMiscComponent omc;
	private ObjectiveRaceComponent orc;
	private AgentLocationComponent alc;
	/**
	 * All police forces on the map, used only for the no-radio closeness count.
	 */
	private Set<Human> pfset;
	/** jigsawID -> 最后一次收到别人的MJigsawDoing的时间 */
	private Map<Integer, Integer> othersDoing;

	@Override
	public String getComponentName() {
		return ObjectiveJigsawDecisionComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);
		omc = (ObjectiveMiscComponent) context.getAntComponentKit().getAntComponent(ObjectiveMiscComponent.class);
		orc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(ObjectiveRaceComponent.class);
		alc = context.getAntComponentKit().getAgentLocationComponent();
		pfset = context.getAntComponentKit().getAntMapBasisComponent().getPfSet();
		othersDoing = new HashMap<Integer, Integer>();
	}

	@Override
	public void update() {
		if (omc.getDoing() != null) {
			addRadioMessage(new MJigsawDoing(omc.getDoing().getJigsawObject().getJigsawID()));
		}
		for (IMessage im : context.getAntCommunicationKit().getRadioReceiveBox()) {
			// Own messages are skipped so this agent never registers itself twice or marks its own
			// job as taken by someone else.
			if (context.getAgentID().equals(im.getSender())) {
				continue;
			}
			if (im instanceof MJigsawApplication) {
				ObjectiveJigsaw oj = ojmc.getObjectiveJigsaw(((MJigsawApplication) im).getObjectiveJigsawID());
				if (oj != null && oj.isHighlySpoted()) {
					// The applicant's cost is computed here from its last known location, not read
					// from the message.
					oj.getDiscuss().putApplicant(im.getSender(), getCost(im.getSender(), oj));
				}
			} else if (im instanceof MJigsawDoing) {
				othersDoing.put(((MJigsawDoing) im).getJigsawID(), context.getTimestamp());
			}
		}
	}

	/**
	 * @return 该由自己负责的有High spot的OJ, 没有(或还在讨论中)返回null
	 */
	public ObjectiveJigsaw decide() {
		final int now = context.getTimestamp();
		final EntityID me = context.getAgentID();
		List<ObjectiveJigsaw> cands = new ArrayList<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : ojmc.getHighlySpotedJigsaws()) {
			Integer doing = othersDoing.get(oj.getJigsawObject().getJigsawID());
			// Example: announced at cycle 20, the jigsaw is skipped up to cycle 23 and offered
			// again at 24 if no new announcement came.
			if (doing != null && now - doing <= DOING_EXPIRE) {
				continue;
			}
			if (orc.getMyRace() == Race.Worker && !oj.belongPartId(orc.getMyPartition().getID())) {
				continue;
			}
			cands.add(oj);
		}
		Collections.sort(cands, new Comparator<ObjectiveJigsaw>() {
			@Override
			public int compare(ObjectiveJigsaw o1, ObjectiveJigsaw o2) {
				return Integer.compare(getCost(me, o1), getCost(me, o2));
			}
		});
		BandwidthLevel bwl = context.getAntCommunicationKit().getBandwidthLevel();
		// Only None, Poor and Unknown count as no radio; any other level uses the discussion.
		boolean radio = bwl != BandwidthLevel.None && bwl != BandwidthLevel.Poor && bwl != BandwidthLevel.Unknown;
		for (ObjectiveJigsaw oj : cands) {
			if (!radio) {
				if (countCloserThanMe(oj) <= CLOSER_LIMIT) {
					return oj;
				}
				continue;
			}
			Discuss d = oj.getDiscuss();
			// Once won, a jigsaw is returned on every call without repeating the discussion.
			if (d.isBestApplicant()) {
				return oj;
			}
			// A negative timestamp means no discussion has started for this jigsaw. Returning null
			// here means nothing is taken this cycle, and farther candidates wait until this
			// discussion ends.
			if (d.getDiscussDelayedTimestamp() < 0) {
				d.putApplicant(me, getCost(me, oj));
				d.setDiscussDelayedTimestamp(now + DISCUSS_DELAY);
				addRadioMessage(new MJigsawApplication(oj.getObjectiveID()));
				return null;
			}
			if (now < d.getDiscussDelayedTimestamp()) {
				return null;
			}
			// Example: an application at cycle 10 sets the deadline to 13, and from cycle 13 on
			// the applicants are compared.
			if (isBestApplicant(me, d)) {
				d.setBestApplicant(true);
				return oj;
			}
			// A losing applicant stays in that state until more than DOING_EXPIRE cycles have
			// passed since the deadline (with deadline 13, at cycle 17). Then the discussion is
			// cleared so it can restart; meanwhile the loop moves on to the next candidate.
			if (now - d.getDiscussDelayedTimestamp() > DOING_EXPIRE) {
				log.info("@" + now + " nobody is doing " + oj + ", discuss again");
				d.clear();
			}
		}
		return null;
	}

	private boolean isBestApplicant(EntityID me, Discuss d) {
		// The caller put this agent in the applicants when it applied, so the entry exists. Lower
		// cost wins, and equal costs go to the lower agent ID, so every agent agrees on one
		// winner.
		int mine = d.getApplicants().get(me);
		for (Map.Entry<EntityID, Integer> e : d.getApplicants().entrySet()) {
			if (e.getValue() < mine || (e.getValue() == mine && e.getKey().getValue() < me.getValue())) {
				return false;
			}
		}
		return true;
	}

	private int countCloserThanMe(ObjectiveJigsaw oj) {
		int mine = getCost(context.getAgentID(), oj);
		int c = 0;
		for (Human pf : pfset) {
			// Only a strictly smaller cost counts; a police force at the same distance is not
			// counted as closer.
			if (!pf.getID().equals(context.getAgentID()) && getCost(pf.getID(), oj) < mine) {
				c++;
			}
		}
		return c;
	}

	/**
	 * @return agent(最后已知的位置)到OJ的曼哈顿距离
	 */
	private int getCost(EntityID agent, ObjectiveJigsaw oj) {
		// Own position is read directly; other agents use the last location seen or reported. An
		// unknown location gives MAX_VALUE, which ranks that agent last.
		EntityID loc = agent.equals(context.getAgentID()) ? context.getHuman().getPosition()
				: alc.getAgentLastLocation(agent);
		if (loc == null) {
			return Integer.MAX_VALUE;
		}
		return (int) GeoUtils.manhattanDistance(oj, (Area) world.getEntity(loc));
	}
}
