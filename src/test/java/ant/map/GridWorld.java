package ant.map;

import ant.AgentContext;
import ant.AntComponentKit;
import ant.agent.CommonAgent;
import ant.liaison.LiaisonCommunicationKit;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * A test world of square cells (CELL mm wide): roads next to each other are joined, a building is joined only to the
 * roads given as its doors. {@link #context} starts a fire brigade's whole component kit on it, as the agent does.
 */
public class GridWorld {
	public static final int CELL = 10000;

	public final StandardWorldModel world = new StandardWorldModel();
	private final Map<EntityID, int[]> cells = new HashMap<EntityID, int[]>();
	private final Set<Set<EntityID>> doors = new HashSet<Set<EntityID>>();
	private int nextId = 1;

	public Road road(int col, int row) {
		return add(new Road(new EntityID(nextId++)), col, row);
	}

	public Building building(int col, int row, Road... doorRoads) {
		Building b = add(new Building(new EntityID(nextId++)), col, row);
		for (Road r : doorRoads) {
			doors.add(pair(b.getID(), r.getID()));
		}
		return b;
	}

	private <A extends Area> A add(A a, int col, int row) {
		int x1 = col * CELL, y1 = row * CELL, x2 = x1 + CELL, y2 = y1 + CELL;
		a.setX(x1 + CELL / 2);
		a.setY(y1 + CELL / 2);
		a.setApexList(new int[] { x1, y1, x2, y1, x2, y2, x1, y2 });
		cells.put(a.getID(), new int[] { col, row });
		world.addEntity(a);
		return a;
	}

	/** Sets every area's edges (passable where two areas are joined) and starts a fire brigade's kit on road start. */
	public AgentContext context(Road start) throws Exception {
		for (EntityID id : cells.keySet()) {
			Area a = (Area) world.getEntity(id);
			int[] ap = a.getApexList();
			List<Edge> edges = new ArrayList<Edge>();
			int[][] sides = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } }; // in apex order: bottom, right, top, left
			for (int i = 0; i < 4; i++) {
				EntityID other = joined(a, sides[i][0], sides[i][1]);
				edges.add(new Edge(ap[2 * i], ap[2 * i + 1], ap[(2 * i + 2) % 8], ap[(2 * i + 3) % 8], other));
			}
			a.setEdges(edges);
		}
		final FireBrigade fb = new FireBrigade(new EntityID(nextId++));
		fb.setPosition(start.getID());
		fb.setX(start.getX());
		fb.setY(start.getY());
		fb.setHP(10000);
		fb.setDamage(0);
		fb.setBuriedness(0);
		fb.setWater(7500);
		world.addEntity(fb);

		Config config = new Config();
		config.setIntValue("kernel.agents.ignoreuntil", 3);
		config.setIntValue("comms.channels.count", 2);
		config.setValue("comms.channels.0.type", "voice");
		config.setIntValue("comms.channels.0.messages.size", 256);
		config.setIntValue("comms.channels.0.messages.max", 1);
		config.setValue("comms.channels.1.type", "radio");
		config.setIntValue("comms.channels.1.bandwidth", 1024);
		config.setIntValue("comms.channels.max.platoon", 1);
		config.setIntValue("comms.channels.max.centre", 2);
		config.setIntValue("scenario.agents.fb", 4);
		config.setIntValue("scenario.agents.pf", 0);
		config.setIntValue("scenario.agents.at", 0);
		config.setIntValue("perception.los.max-distance", 30000);
		config.setIntValue("clear.repair.distance", 10000);
		config.setIntValue("fire.tank.maximum", 7500);
		config.setIntValue("fire.extinguish.max-sum", 1000);
		config.setIntValue("fire.extinguish.max-distance", 30000);

		CommonAgent<Human> agent = new CommonAgent<Human>(null) {
			@Override
			public StandardEntityURN getAgentType() {
				return StandardEntityURN.FIRE_BRIGADE;
			}

			@Override
			public Human getHuman() {
				return fb;
			}

			@Override
			public EntityID getID() {
				return fb.getID();
			}

			@Override
			protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
				return EnumSet.of(StandardEntityURN.FIRE_BRIGADE);
			}
		};
		AntComponentKit kit = new AntComponentKit(StandardEntityURN.FIRE_BRIGADE);
		LiaisonCommunicationKit cmu = new LiaisonCommunicationKit();
		AgentContext context = new AgentContext(agent, world, cmu, kit, config);
		kit.initial(context, world);
		cmu.initial(context, world);
		return context;
	}

	/** the area joined to a through its side towards (dc,dr), or null for a wall */
	private EntityID joined(Area a, int dc, int dr) {
		int[] c = cells.get(a.getID());
		for (Map.Entry<EntityID, int[]> e : cells.entrySet()) {
			if (e.getValue()[0] == c[0] + dc && e.getValue()[1] == c[1] + dr) {
				boolean roads = a instanceof Road && world.getEntity(e.getKey()) instanceof Road;
				return roads || doors.contains(pair(a.getID(), e.getKey())) ? e.getKey() : null;
			}
		}
		return null;
	}

	private static Set<EntityID> pair(EntityID a, EntityID b) {
		Set<EntityID> s = new HashSet<EntityID>();
		s.add(a);
		s.add(b);
		return s;
	}
}
