/*
 * Splits the team's pf agents into Workers, each tied to one map partition, and Sprites, once at
 * setup. initRace groups the agents by where they stand and orders them. It then matches Worker
 * candidates to partitions using the Manhattan distance from the agent's area to the partition
 * center. initJigsawPart tags every objective jigsaw with the partitions its areas fall in.
 * ObjectiveProbeWorkerComponent reads getMyPartition during its own setup, so this component has
 * to be initialized first. update does nothing, so roles never change after setup.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.component.AntMapBasisComponent;
import ant.map.jigsaw.JigsawMarkerComponent;
import ant.map.partition.Partition;
import ant.map.partition.PartitionAreaComponent;
import ant.utils.CounterSet;
import ant.utils.DualisticFunction;
import ant.utils.IdempotentMatch;
import ant.utils.RLMatch;
import ant.utils.comparator.EntityIDComparator;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 计算该分配给robot 的任务
 * 
 *
 */

public class ObjectiveRaceComponent implements AntComponent {

	private static final Log log = LogFactory
			.getLog(ObjectiveRaceComponent.class);

	private StandardWorldModel world;
	private AgentContext context;

	private PartitionAreaComponent pc;

	private AntMapBasisComponent amb;

	private ObjectiveJigsawMetaComponent ojmc;

	private JigsawMarkerComponent ojmk;

	/**
	 * Number of Worker slots, equal to the number of partitions.
	 */
	private int workerCount;

	/**
	 * 我的职业
	 */
	private Race myrace;

	/**
	 * 我的分区
	 */
	private Partition mypart;

	/**
	 * 为人类代理分配的种族
	 */
	private HashMap<EntityID, Race> racemap;

	/**
	 * 为人类代理分配的分区
	 */
	private HashMap<EntityID, Integer> workerPartitionAssignment;

	/**
	 * 统计所有Sprite的id
	 */
	private HashSet<EntityID> spriteSet;

	@Override
	public String getComponentName() {

		return ObjectiveRaceComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;

		this.pc = context.getAntComponentKit()
				.getPartitionAreaComponent();

		this.amb = context.getAntComponentKit()
				.getAntMapBasisComponent();

		this.ojmc = (ObjectiveJigsawMetaComponent) context.getAntComponentKit()
				.getAntComponent(ObjectiveJigsawMetaComponent.class);

		this.ojmk = (JigsawMarkerComponent) context.getAntComponentKit()
				.getAntComponent(JigsawMarkerComponent.class);

		initRace();

		initJigsawPart();

	}

	@Override
	public void update() {

	}

	/**
	 * A jigsaw whose areas lie in several partitions receives several partition indexes, so it
	 * counts as inside each of them for ObjectiveProbeWorkerComponent.isInMyPartition.
	 */
	private void initJigsawPart() {
		for (ObjectiveJigsaw oj : this.ojmc.getObjectiveJigsaws()) {
			for (Area a : oj.getJigsawObject().getObjects()) {
				int pi = this.pc.findPartitionIndex(a.getID());
				oj.addPartId(pi);
			}
		}

	}

	private void initRace() {

		spriteSet = new HashSet<EntityID>();

		List<EntityID> pflist = new ArrayList<EntityID>();
		// 在Building的 注意
		List<EntityID> buildingpflist = new ArrayList<EntityID>();
		// 在Road上，区块里有复数个人类代理的
		List<EntityID> roadtogpflist = new ArrayList<EntityID>();
		// 仅仅在区块出入口的，区块里只有自己
		List<EntityID> smallroadonlypflist = new ArrayList<EntityID>();
		// 仅仅在一般道路的
		List<EntityID> bigroadonlypflist = new ArrayList<EntityID>();

		// Counts every agent in the agent set by position. A pf agent on a road shared with any
		// other agent, of any kind, therefore lands in the shared-road group.
		CounterSet<EntityID> loccount = new CounterSet<EntityID>();
		for (Human atid : this.amb.getAgentSet()) {
			loccount.inc(atid.getPosition());
		}

		for (Human pf : this.amb.getPfSet()) {
			Area a = (Area) pf.getPosition(this.world);
			if (a instanceof Building) {
				buildingpflist.add(pf.getID());
			} else {
				if (loccount.count(a.getID()) > 1) {
					roadtogpflist.add(pf.getID());
				} else {
					// 数目为1
					JigsawMarkerComponent.RoadMark mark = ojmk.getMark(a.getID());
					if (mark == JigsawMarkerComponent.RoadMark.Entrance) {
						smallroadonlypflist.add(pf.getID());
					} else {
						// mark 为空的也认为是大道路
						bigroadonlypflist.add(pf.getID());
					}
				}
			}
		}

		// Sorting each group by ID makes the final order depend only on IDs and positions, not on
		// set iteration order.
		Collections.sort(buildingpflist, new EntityIDComparator());
		Collections.sort(roadtogpflist, new EntityIDComparator());
		Collections.sort(smallroadonlypflist, new EntityIDComparator());
		Collections.sort(bigroadonlypflist, new EntityIDComparator());

		// 先填大道路，再填小道路，再填一般道路，最后填建筑
		for (EntityID id : bigroadonlypflist) {
			pflist.add(id);
		}
		for (EntityID id : smallroadonlypflist) {
			pflist.add(id);
		}
		for (EntityID id : roadtogpflist) {
			pflist.add(id);
		}
		for (EntityID id : buildingpflist) {
			pflist.add(id);
		}

		workerCount = this.pc.getPartitionCount();

		log.info("WorkerCount: " + workerCount + " InOnlyBigRoad: "
				+ bigroadonlypflist.size() + " InOnlySmallRoad: "
				+ smallroadonlypflist.size() + " InBuilding:"
				+ buildingpflist.size() + " InRoad: " + roadtogpflist.size());

		// 分PF
		racemap = new HashMap<EntityID, Race>();
		workerPartitionAssignment = new HashMap<EntityID, Integer>();
		ArrayList<EntityID> wlist = new ArrayList<EntityID>();
		ArrayList<Partition> plist = new ArrayList<Partition>();

		// With fewer plain-road agents than partitions, the first workerCount agents in priority
		// order become Workers and the rest become Sprites. For example, 3 partitions and agents
		// [big, entrance, building1, building2] give three Workers, with building2 left as a
		// Sprite. If there are fewer agents than partitions, only the first partitions get a
		// candidate.
		if (bigroadonlypflist.size() < workerCount) {
			// IM Match
			log.info("IM Match!!");
			for (int i = 0; i < pflist.size(); i++) {
				if (i < workerCount) {

					racemap.put(pflist.get(i), Race.Worker);
					wlist.add(pflist.get(i));
					plist.add(this.pc.getPartitions().get(i));
				} else {
					racemap.put(pflist.get(i), Race.Sprite);
					spriteSet.add(pflist.get(i));
				}
			}

			// Pairs the Worker list with a partition list of the same length. The cost of each
			// pair is the Manhattan distance from the agent's area to the partition center, or to
			// the origin when the partition has no center.
			IdempotentMatch<EntityID, Partition> im = new IdempotentMatch<EntityID, Partition>(
					wlist, plist, new DualisticFunction<EntityID, Partition>() {

						@Override
						public double invoke(EntityID agentId, Partition partition) {
							Area a = (Area) ((Human) world.getEntity(agentId))
									.getPosition(world);
							Area c = partition.getCenter();
							if (c != null) {
								return GeoUtils.manhattanDistance(a, c);
							} else {
								return GeoUtils.manhattanDistance(a, 0, 0);
							}
						}

					});
			im.minMatch();
			for (EntityID h : wlist) {
				this.workerPartitionAssignment.put(h, im.getAmatch(h).getID());
			}

		} else {
			// RL Match
			log.info("RL Match!!");
			// Here only the plain-road agents are candidates, and they sit at the front of pflist;
			// all partitions are offered to them.
			for (int i = 0; i < bigroadonlypflist.size(); i++) {
				wlist.add(pflist.get(i));
			}
			for (int i = 0; i < workerCount; i++) {
				plist.add(this.pc.getPartitions().get(i));
			}

			// 分配一些
			RLMatch<EntityID, Partition> rlm = new RLMatch<EntityID, Partition>(
					wlist, plist, new DualisticFunction<EntityID, Partition>() {

						@Override
						public double invoke(EntityID agentId, Partition partition) {
							Area a = (Area) ((Human) world.getEntity(agentId))
									.getPosition(world);
							Area c = partition.getCenter();
							if (c != null) {
								return GeoUtils.manhattanDistance(a, c);
							} else {
								return GeoUtils.manhattanDistance(a, 0, 0);
							}
						}

					});
			rlm.minMatch();

			// Everyone starts as a Sprite, and only candidates that received a partition are
			// turned into Workers. With 5 plain-road agents and 3 partitions, any candidate the
			// match leaves without a partition stays a Sprite.
			for (int i = 0; i < pflist.size(); i++) {
				racemap.put(pflist.get(i), Race.Sprite);
				spriteSet.add(pflist.get(i));
			}
			for (EntityID h : wlist) {
				if (rlm.getAmatch(h) != null) {
					racemap.put(h, Race.Worker);
					spriteSet.remove(h);
					this.workerPartitionAssignment.put(h, rlm.getAmatch(h)
							.getID());
				}
			}
		}
		// myrace stays null if this agent is not in the pf set. mypart is set only for Workers,
		// using the stored partition ID as an index into getPartitions().
		this.myrace = racemap.get(this.context.getAgentID());
		if (myrace == Race.Worker) {
			this.mypart = this.pc.getPartitions().get(
					workerPartitionAssignment.get(this.context.getAgentID()));
		}
	}

	/**
	 * 获取我属于那个种族，Worker or Sprite
	 * 
	 * @return
	 */
	public Race getMyRace() {
		return this.myrace;
	}

	/**
	 * 获取我属于那个分区
	 * 
	 * @return
	 */
	public Partition getMyPartition() {
		return this.mypart;
	}

	/**
	 * Returns the component's own set, so callers see the same instance.
	 */
	public HashSet<EntityID> getSpriteSet() {
		return this.spriteSet;
	}

}
