/*
 * Assigns each agent of this agent's own type to a partition once, in initial, and afterwards only
 * answers lookups. A greedy loop over precomputed agent-to-partition distances picks, in each
 * round, the closest pair left. It then adds the largest distance seen to that partition for every
 * agent. A partition therefore gets a second agent only when even its raised distance is the
 * smallest left.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.partition.Partition;
import ant.map.partition.PartitionAreaComponent;
import ant.utils.Pair;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AgentPartitionAssignComponent implements AntComponent {
	private static Log log = LogFactory.getLog(AgentPartitionAssignComponent.class);
	private PartitionAreaComponent pac;
	private ArrayList<Human> agents;
	private HashMap<EntityID, Partition> partitionMap;
	/**
	 * Largest agent-to-partition distance found, added as a penalty to a partition each time it is
	 * taken.
	 */
	private double maxDistance;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		pac = context.getAntComponentKit().getPartitionAreaComponent();
		partitionMap = new HashMap<EntityID, Partition>();
		agents = new ArrayList<Human>();
		StandardEntityURN urn = context.getAgentType();
		for (StandardEntity e : world.getEntitiesOfType(urn)) {
			agents.add((Human) e);
		}
		// Double.MIN_VALUE is the smallest positive double, so any real distance replaces it.
		maxDistance = Double.MIN_VALUE;
		assign(agents);
	}

	@Override
	public void update() {
	}

	public Partition getPartition(EntityID agentID) {
		return partitionMap.get(agentID);
	}

	/*
	 * modify agents!
	 */
	private void assign(ArrayList<Human> agents) {
		HashMap<EntityID, Map<Partition, Double>> distances = calculateDistanceToPartitions(agents,
				pac.getPartitions());
		// agentSize is read once, so the loop runs once per original agent even though each round
		// removes one.
		for (int i = 0, agentSize = agents.size(); i < agentSize; i++) {
			Pair<Human, Partition> assign = partitionAssign(agents, distances);
			Human agent = assign.first();
			Partition partition = assign.second();
			partitionMap.put(agent.getID(), partition);
			agents.remove(agent);
			// set partition distance to max.
			for (Map<Partition, Double> map : distances.values()) {
				// Example: agents P and Q, partitions A and B, with P–A 10, P–B 40, Q–A 20 and Q–B
				// 30, so maxDistance is 40. Round one takes P for A and raises Q–A to 60. Round
				// two takes Q for B at 30.
				Double dis = map.get(partition);
				dis += maxDistance;
				map.put(partition, dis);
			}
		}
	}

	public void print() {
		String info = "partition result " + partitionMap.size() + ":";
		for (Iterator<Map.Entry<EntityID, Partition>> it = partitionMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<EntityID, Partition> entry = it.next();
			info += "(" + entry.getKey() + "," + entry.getValue().getID() + ")";
		}
		log.info(info);
	}

	private HashMap<EntityID, Map<Partition, Double>> calculateDistanceToPartitions(ArrayList<Human> agents,
			ArrayList<Partition> partitions) {
		HashMap<EntityID, Map<Partition, Double>> distanceMap = new HashMap<EntityID, Map<Partition, Double>>();
		for (Human agent : agents) {
			HashMap<Partition, Double> map = new HashMap<Partition, Double>();
			distanceMap.put(agent.getID(), map);
			double dis;
			for (Partition p : partitions) {
				dis = GeoUtils.dist(agent.getX(), agent.getY(), p.getX(), p.getY());
				map.put(p, dis);
				if (dis > maxDistance) {
					maxDistance = dis;
				}
			}
		}
		return distanceMap;
	}

	private Pair<Human, Partition> partitionAssign(ArrayList<Human> agents,
			HashMap<EntityID, Map<Partition, Double>> distances) {
		double minDis = Double.MAX_VALUE;
		Partition partition = null;
		Human agent = null;
		Human a;
		for (int i = 0; i < agents.size(); i++) {
			a = agents.get(i);
			for (Iterator<Map.Entry<Partition, Double>> it = distances.get(a.getID()).entrySet().iterator(); it.hasNext();) {
				Map.Entry<Partition, Double> entry = it.next();
				// Strict less-than keeps the first pair met on a tie, in HashMap iteration order.
				if (entry.getValue() < minDis) {
					minDis = entry.getValue();
					partition = entry.getKey();
					agent = a;
				}
			}
		}
		if (agent == null || partition == null) {
			log.error("Partition assign failed!");
			return null;
		}
		return new Pair<Human, Partition>(agent, partition);
	}
}
