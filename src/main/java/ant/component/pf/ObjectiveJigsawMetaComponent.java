/*
 * Builds the list of police work units once, in initial(): one ObjectiveJigsaw per Avenue or Cross
 * jigsaw. Each objectiveID equals its index in that list, so getObjectiveJigsaw(id) is a direct
 * lookup, and IDs match across agents that see the same jigsaws. Two area maps are filled
 * alongside. abstractMap covers only the areas of those jigsaws. exMap also covers every area of
 * Attach jigsaws, mapped to the objective of the attached fixed enclosed jigsaw or, when there is
 * none, to the objective nearest by Manhattan distance. update() does nothing, and the query
 * methods only read this state.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.AntComponent;
import ant.map.jigsaw.JigsawAttach;
import ant.map.jigsaw.JigsawAvenue;
import ant.map.jigsaw.JigsawCross;
import ant.map.jigsaw.JigsawMainComponent;
import ant.map.jigsaw.JigsawObject;
import ant.map.jigsaw.JigsawType;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 警察的工作单元: 每个Avenue和Cross拼图生成一个ObjectiveJigsaw, objectiveID按拼图ID升序从0开始(各PF一致, 用于消息)。
 * Attach(建筑群和入口)不生成, 扩展映射到它的fixed enclosed(面积最大的邻接体), 孤立的Attach映射到最近的。
 */
public class ObjectiveJigsawMetaComponent implements AntComponent {
	private static final Log log = LogFactory.getLog(ObjectiveJigsawMetaComponent.class);

	/**
	 * The index in this list is the objectiveID used in messages.
	 */
	private List<ObjectiveJigsaw> objectives;
	/** area -> 它所在的Avenue/Cross的OJ */
	private Map<EntityID, ObjectiveJigsaw> abstractMap;
	/** area -> OJ, 包括Attach里的area */
	private Map<EntityID, ObjectiveJigsaw> exMap;

	@Override
	public String getComponentName() {
		return ObjectiveJigsawMetaComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		JigsawMainComponent jmc = (JigsawMainComponent) context.getAntComponentKit()
				.getAntComponent(JigsawMainComponent.class);
		objectives = new ArrayList<ObjectiveJigsaw>();
		abstractMap = new HashMap<EntityID, ObjectiveJigsaw>();
		// Lets the second pass find the objective made for an attach's fixed enclosed jigsaw.
		Map<JigsawObject, ObjectiveJigsaw> byJigsaw = new HashMap<JigsawObject, ObjectiveJigsaw>();
		// getJigsawObjects()按拼图ID排序
		for (JigsawObject jo : jmc.getJigsawObjects()) {
			ObjectiveJigsaw oj;
			if (jo.getType() == JigsawType.Avenue) {
				// objectives.size() before adding is the new objective's ID, so IDs run 0, 1, 2...
				// without gaps even though Attach jigsaws are skipped.
				oj = new ObjectiveJigsawAvenue(context, (JigsawAvenue) jo, objectives.size());
			} else if (jo.getType() == JigsawType.Cross) {
				oj = new ObjectiveJigsawCross(context, (JigsawCross) jo, objectives.size());
			} else {
				continue;
			}
			objectives.add(oj);
			byJigsaw.put(jo, oj);
			for (Area a : jo.getObjects()) {
				abstractMap.put(a.getID(), oj);
			}
		}
		// Started as a copy so that abstractMap stays free of attach areas.
		exMap = new HashMap<EntityID, ObjectiveJigsaw>(abstractMap);
		// Second pass, run after all objectives exist, because attach mapping needs byJigsaw and
		// getNearest.
		for (JigsawObject jo : jmc.getJigsawObjects()) {
			if (jo.getType() != JigsawType.Attach) {
				continue;
			}
			JigsawObject fixed = ((JigsawAttach) jo).getFixedEnclosed();
			ObjectiveJigsaw oj = fixed != null ? byJigsaw.get(fixed) : getNearest(jo.getX(), jo.getY());
			for (Area a : jo.getObjects()) {
				exMap.put(a.getID(), oj);
			}
		}
		log.info("ObjectiveJigsaw count: " + objectives.size());
	}

	private ObjectiveJigsaw getNearest(int x, int y) {
		// Strict less-than keeps the earliest objective on ties; with no objectives the result is
		// null.
		ObjectiveJigsaw pick = null;
		double min = Double.MAX_VALUE;
		for (ObjectiveJigsaw oj : objectives) {
			double d = GeoUtils.manhattanDistance(oj, x, y);
			if (d < min) {
				min = d;
				pick = oj;
			}
		}
		return pick;
	}

	@Override
	public void update() {
	}

	public List<ObjectiveJigsaw> getObjectiveJigsaws() {
		return objectives;
	}

	public int getObjectiveJigsawCount() {
		return objectives.size();
	}

	public ObjectiveJigsaw getObjectiveJigsaw(int objectiveID) {
		// Out-of-range IDs give null instead of an exception.
		if (objectiveID < 0 || objectiveID >= objectives.size()) {
			return null;
		}
		return objectives.get(objectiveID);
	}

	/**
	 * @return 包含该area的Avenue/Cross的OJ, Attach里的area返回null
	 */
	public ObjectiveJigsaw getAbstractObjectiveJigsaw(EntityID areaId) {
		return abstractMap.get(areaId);
	}

	/**
	 * @return 该area所属的OJ, Attach里的area返回它所连接的OJ
	 */
	public ObjectiveJigsaw getExMappingObjectiveJigsaw(EntityID areaId) {
		return exMap.get(areaId);
	}

	public Set<ObjectiveJigsaw> getSpotedJigsaws() {
		// Each of these getters scans all objectives and returns a new set, reflecting the spot
		// flags at the time of the call.
		Set<ObjectiveJigsaw> ret = new HashSet<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : objectives) {
			if (oj.isSpoted()) {
				ret.add(oj);
			}
		}
		return ret;
	}

	public Set<ObjectiveJigsaw> getMidSpotedJigsaws() {
		Set<ObjectiveJigsaw> ret = new HashSet<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : objectives) {
			if (oj.isMidSpoted()) {
				ret.add(oj);
			}
		}
		return ret;
	}

	public Set<ObjectiveJigsaw> getHighlySpotedJigsaws() {
		Set<ObjectiveJigsaw> ret = new HashSet<ObjectiveJigsaw>();
		for (ObjectiveJigsaw oj : objectives) {
			if (oj.isHighlySpoted()) {
				ret.add(oj);
			}
		}
		return ret;
	}
}
