/*
 * Picks a "mid" spotted jigsaw inside this agent's partition for the agent to work on, using one
 * of two policies. initial must run first: it fetches the sibling components, the sprite set, the
 * partition and a random generator seeded from the agent ID. update switches the policy once, two
 * steps after the ignore time, according to the bandwidth level. Under the nearest policy, getTask
 * picks at random among jigsaws found within a doubling Manhattan radius. Otherwise it keeps
 * jigsaws with at most QUERY_CLOSE_IGNORE_COUNT closer sprites and returns the one with the
 * smallest static graph distance; either path returns null when nothing qualifies.
 */
package ant.component.pf.adv;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.JamComponent;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.map.component.StaticCityGraphComponent;
import ant.map.partition.Partition;
import ant.utils.RandomSelector;
import ant.utils.geo.GeoUtils;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveWorkerWantedComponent implements AntComponent {
	private static final Log log = LogFactory
			.getLog(ObjectiveWorkerWantedComponent.class);

	/**
	 * 如果比我更接近某个jigsaw的人数超过这个值，就不考虑这个jigsaw
	 */
	private static final int QUERY_CLOSE_IGNORE_COUNT = 3;

	private AgentContext context;
	private StandardWorldModel world;
	private AgentLocationComponent alc;
	private ObjectiveJigsawMetaComponent ojmc;
	private ObjectiveRaceComponent orc;
	private StaticCityGraphComponent scg;
	private JamComponent jc;

	/*
	 * 2つの戦略: 
	 * nearestPolicy = true : 自分の周りのJigsawからランダムに選ぶ 
	 * nearestPolicy = false: 自分より近い人が少ないJigsawの中で一番近いものを選ぶ
	 */
	private boolean nearestPolicy;
	private Random rand;

	private HashSet<EntityID> sprites;

	/**
	 * 自分のPartitionを記憶しておく
	 */
	private Partition mypart;

	public ObjectiveWorkerWantedComponent() {
		// Defaults to the nearest policy, so getTask uses random local selection until
		// updatePolicy runs, and keeps doing so if it never runs.
		this.nearestPolicy = true;
	}

	@Override
	public String getComponentName() {
		return ObjectiveWorkerWantedComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		this.alc = context.getAntComponentKit().getAgentLocationComponent();
		this.ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);
		this.jc = (JamComponent) context.getAntComponentKit().getAntComponent(
				JamComponent.class);
		this.orc = (ObjectiveRaceComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveRaceComponent.class);
		this.scg = context.getAntComponentKit().getStaticCityGraphComponent();
		this.sprites = orc.getSpriteSet();
		// Seeding from the agent ID plus one makes each agent's random picks repeatable from run
		// to run while still differing between agents.
		this.rand = new Random(context.getAgentID().getValue() + 1);
		mypart = orc.getMyPartition();
	}

	@Override
	public void update() {
		// Equality rather than >= means the policy is re-evaluated at exactly one step; if update
		// is not called on that step, the policy stays at its default.
		if (context.getTimestamp() == ConfigKey.getIgnoreTime(context
				.getConfig()) + 2) {
			updatePolicy();
		}
	}

	private void updatePolicy() {
		// 根据带宽级别启用不同的策略
		ChannelAssignResult.BandwidthLevel bwl = context.getAntCommunicationKit()
				.getBandwidthLevel();
		// None, Poor and Unknown bandwidth all fall back to random nearest selection; any other
		// level enables the selection that counts closer sprites.
		if (bwl == ChannelAssignResult.BandwidthLevel.None
				|| bwl == ChannelAssignResult.BandwidthLevel.Poor
				|| bwl == ChannelAssignResult.BandwidthLevel.Unknown) {
			nearestPolicy = true;
		} else {
			nearestPolicy = false;
		}
	}

	public ObjectiveJigsaw getTask() {
		if (nearestPolicy) {
			return getTaskNearest();
		} else {
			// 选择处于中等状态的，附近人数相对较少的jigsaw
			// （我是人数多的那个人，或者是和我人数一样多，但是EntityID比我的小的人）
			return getTaskSelect();
		}
	}

	/*
	 * 根据当前的情况来选择一个jigsaw 
	 * 只在自己的QUERY_CLOSE_IGNORE_COUNT之内的jigsaw里面挑
	 * cadidate中可能不会存在任何jigsaw
	 */
	private ObjectiveJigsaw getTaskSelect() {
		// An empty mid set yields null at once, so callers must handle a null task.
		Set<ObjectiveJigsaw> queries = this.ojmc.getMidSpotedJigsaws();
		if (queries.isEmpty()) {
			return null;
		}
		
		Set<ObjectiveJigsaw> cands = new HashSet<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : queries) {
			// 如果这个Jigsaw不属于我的区域,无视
			if (!oj.belongPartId(this.mypart.getID())) {
				continue;
			}
			// A jigsaw is kept when three or fewer sprites rank ahead of this agent; for example
			// three closer sprites keeps it, while four drops it.
			if (countCloseThanMe(oj.getJigsawObject().getCenter().getID()) <= QUERY_CLOSE_IGNORE_COUNT) {
				cands.add(oj);
			}
		}
		
		if (cands.isEmpty()) {
			return null;
		} else {
			return closestQueriesSelectInner(cands);
		}
	}

	/**
	 * 里面会计算一遍所有JS的距离，并返回最近的那个JS
	 */
	private ObjectiveJigsaw closestQueriesSelectInner(
			Set<ObjectiveJigsaw> cands) {
		// Ties keep the first candidate met in HashSet iteration order; if every distance were
		// Double.MAX_VALUE, no candidate would pass the strict comparison and null would be
		// returned.
		ObjectiveJigsaw pick = null;
		double mindist = Double.MAX_VALUE;
		for (ObjectiveJigsaw oj : cands) {
			// Distance is the static city-graph value between the jigsaw centre area and the area
			// holding this agent, not a straight-line measure.
			double tempdist = this.scg.getStaticDistanceToTreeRoot(oj
					.getJigsawObject().getCenter().getID(), context.getHuman()
					.getPosition());
			if (tempdist < mindist) {
				mindist = tempdist;
				pick = oj;
			}
		}
		return pick;
	}

	/**
	 * 统计有多少与我距离更接近的human
	 */
	private int countCloseThanMe(EntityID tar) {
		// The jigsaw centre ID must name an Area in the world model, or this cast fails.
		Area targetArea = (Area) this.world.getEntity(tar);
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		int c = 0;
		// This agent is measured from its exact coordinates, whereas every other sprite is
		// measured from the area of its last known location.
		double mydist = GeoUtils.manhattanDistance(targetArea, x, y);
		for (EntityID other : this.sprites) {
			// Buried sprites are never counted as competitors for the jigsaw.
			if (jc.getJam(other).getState() == JamComponent.JamState.Buried) {
				continue;
			}
			Area oa = (Area) this.world.getEntity(alc
					.getAgentLastLocation(other));
			double otherdist = GeoUtils.manhattanDistance(targetArea, oa);
			// Equal distances are broken by ID: with this agent's ID 9, a sprite with ID 5 at the
			// same distance counts as closer, giving agents a consistent ordering.
			if (otherdist < mydist) {
				c++;
			} else if (otherdist == mydist
					&& other.getValue() < context.getHuman().getID().getValue()) {
				c++;
			}
		}
		return c;
	}

	/*
	 * 选择一个最近的，状态"mid"的jigsaw
	 */
	private ObjectiveJigsaw getTaskNearest() {
		// Same partition filter as getTaskSelect, applied before the radius search.
		Set<ObjectiveJigsaw> queries = new HashSet<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : this.ojmc.getMidSpotedJigsaws()) {
			if (oj.belongPartId(this.mypart.getID())) {
				queries.add(oj);
			}
		}

		if (queries.isEmpty()) {
			return null;
		} else {
			return multiscaleSelect(queries);
		}
	}
	
	/**
	 * 逐步加倍搜索范围，直到范围内有jigsaw，然后从中随机选一个
	 */
	private ObjectiveJigsaw multiscaleSelect(Set<ObjectiveJigsaw> cands) {
		if (cands.isEmpty()) {
			return null;
		}
		
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		// The range doubles before the first check, so the tested radii are 400000, 800000,
		// 1600000 and so on; because the comparison is strict, a jigsaw at exactly 400000 joins
		// only in the second round.
		int range = 200000;
		Set<ObjectiveJigsaw> candidate = new HashSet<ObjectiveJigsaw>();
		do {
			candidate.clear();
			range *= 2;
			for (ObjectiveJigsaw a : cands) {
				if (GeoUtils.manhattanDistance(x, y, a.getX(), a.getY()) < range) {
					candidate.add(a);
				}
			}
		} while (candidate.isEmpty());

		// One element is drawn from the innermost non-empty ring using the agent-seeded generator.
		ObjectiveJigsaw pick = RandomSelector.randomSelect(candidate, 1, this.rand)
				.iterator().next();
		return pick;

	}
	
}
