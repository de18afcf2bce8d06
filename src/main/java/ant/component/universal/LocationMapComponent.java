/*
 * Keeps one AreaNode per area of the map basis, recording the latest timestamp and the number of
 * times agents were reported there. initial fetches AgentLocationComponent from the component kit.
 * Each update feeds that component's updated location reports into the matching nodes, so it
 * relies on those reports already being collected for the step. AreaNodeComparator ranks nodes:
 * areas in a given partition first, then earlier last visit, fewer visits and shorter distance
 * from the agent. hasAreaBeenRecentlyVisited and getNodeValue turn a node's history into a yes/no
 * test or a score.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.partition.Partition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.WorldModel;

public class LocationMapComponent implements AntComponent {

	public static class AreaNodeComparator implements Comparator<AreaNode> {
		private StandardEntity here;
		private StandardWorldModel world;
		private Set<Area> partitionAreas;

		public AreaNodeComparator(AgentContext context, Partition partition) {
			world = context.getWorld();
			// The agent's position is taken once here, so distance ties are resolved against where
			// the agent stood when the comparator was built.
			here = context.getHuman().getPosition((WorldModel) context.getWorld());

			partitionAreas = partition.getAreaSet();
		}

		@Override
		public int compare(AreaNode o1, AreaNode o2) {
			if (partitionAreas.contains(o1.getArea()) && !partitionAreas.contains(o2.getArea())) {
				return -1;
			} else if (!partitionAreas.contains(o1.getArea()) && partitionAreas.contains(o2.getArea())) {
				return 1;
			}

			if (o1.getLastVisitTime() != o2.getLastVisitTime()) {
				// Earlier lastVisitTime sorts first; for example, times 3 and 9 give -6.
				return o1.getLastVisitTime() - o2.getLastVisitTime();
			}

			if (o1.getVisitCount() != o2.getVisitCount()) {
				return o1.getVisitCount() - o2.getVisitCount();
			}

			// Final tie-break: the area closer to the captured position comes first.
			return world.getDistance(o1.getArea(), here) - world.getDistance(o2.getArea(), here);
		}
	}

	private static Log log = LogFactory.getLog(LocationMapComponent.class);

	private AgentLocationComponent alc;

	private HashMap<EntityID, AreaNode> locationMap;

	private AgentContext context;

	@Override
	public String getComponentName() {
		return this.getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		alc = (AgentLocationComponent) context.getAntComponentKit().getAntComponent(AgentLocationComponent.class);

		locationMap = new HashMap<EntityID, AreaNode>();
		// Only areas in the map basis set get a node, and update expects each reported location to
		// be one of them.
		for (Area a : context.getAntComponentKit().getAntMapBasisComponent().getAreaSet()) {
			locationMap.put(a.getID(), new AreaNode(a));
		}
	}

	@Override
	public void update() {
		for (AgentLocationComponent.AgentLocationInfo info : alc.getUpdatedAgentLocationInfoSet()) {
			AreaNode node = locationMap.get(info.getLocation());
			node.update(info);
		}
	}

	public AreaNode getAreaNode(EntityID areaID) {
		return locationMap.get(areaID);
	}

	/**
	 * 
	 * @param areaID
	 * @param recentTime
	 * @return true, if currentTime - this.lastVisitTime < recentTime
	 */
	public boolean hasAreaBeenRecentlyVisited(EntityID areaID, int recentTime) {
		if (recentTime < 0) {
			log.error("recentTime < 0!, set it to default value 0");
			// With recentTime 0, the result is true only if lastVisitTime is later than the
			// current timestamp.
			recentTime = 0;
		}

		AreaNode node = getAreaNode(areaID);
		if (node == null) {
			log.error("Are u sure that " + areaID + " is an areaID??");
			return false;
		}

		// A never-visited node has lastVisitTime 0, so at timestamp 5 with recentTime 10 it still
		// counts as recently visited.
		int lastVisitTime = node.getLastVisitTime();
		int currentTime = context.getTimestamp();

		int dTime = currentTime - lastVisitTime;

		if (dTime < recentTime) {
			return true;
		} else {
			return false;
		}
	}

	public static class AreaNode {
		private Area area;
		private int lastVisitTime;
		private int visitCount;
		private ArrayList<AgentLocationComponent.AgentLocationInfo> agentLocationInfos;

		public AreaNode(Area area) {
			this.area = area;
			this.lastVisitTime = 0;
			this.visitCount = 0;
			agentLocationInfos = new ArrayList<AgentLocationComponent.AgentLocationInfo>();
		}

		public Area getArea() {
			return area;
		}

		/**
		 * A recent visit adds up to 20, fading by one per step, plus the visit count capped at 10.
		 * Example: time 30, last visit 25, 14 visits gives 15 + 10 = 25.
		 */
		public int getNodeValue(int currentTime) {
			final int r1 = 20, r2 = 10;

			int dTime = currentTime - lastVisitTime;

			return Math.max(0, r1 - dTime) + Math.min(visitCount, r2);
		}

		public int getLastVisitTime() {
			return lastVisitTime;
		}

		public int getVisitCount() {
			return visitCount;
		}

		/**
		 * A report at or after the last visit moves lastVisitTime and adds a visit. One exactly a
		 * step earlier only adds a visit, and older ones are ignored. Example: last 8, a report at
		 * 7 counts and a report at 6 does not.
		 */
		void update(AgentLocationComponent.AgentLocationInfo newInfo) {
			int newInfoTimestamp = newInfo.getTimestamp();

			if (newInfoTimestamp >= lastVisitTime) {
				lastVisitTime = newInfoTimestamp;
				visitCount++;
			} else if (newInfoTimestamp == lastVisitTime - 1) {
				visitCount++;
			}

		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("AreaNode [area=");
			sb.append(area);
			sb.append(", lastVisitTime=");
			sb.append(lastVisitTime);
			sb.append(", visitCount=");
			sb.append(visitCount);
			sb.append("]");
			return sb.toString();
		}
	}

}
