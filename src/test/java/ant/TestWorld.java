package ant;

import ant.agent.CommonAgent;
import ant.liaison.LiaisonCommunicationKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

/**
 * A small world of rectangular areas for the tests, and agent contexts over it driven step by step as CommonAgent
 * does (sense, communication kit, component kit). Roads sharing a side are joined, a building only to its doors.
 */
public class TestWorld {
	/**
	 * Must stay equal to the kernel.agents.ignoreuntil value set in the constructor.
	 */
	public static final int IGNORE_TIME = 3;
	/**
	 * Side of a grid cell: cell (2, 1) spans x 20000-30000 and y 10000-20000, with its centre at
	 * (25000, 15000).
	 */
	public static final int CELL = 10000;

	public final StandardWorldModel world = new StandardWorldModel();
	public final Config config = new Config();
	private final Set<Set<EntityID>> doors = new HashSet<Set<EntityID>>();
	/**
	 * road() and building() take ids from this counter, starting at 1. Ids passed to area() and
	 * blockade() do not come from it, so the caller keeps them from clashing.
	 */
	private int nextId = 1;

	public TestWorld() {
		config.setIntValue("kernel.agents.ignoreuntil", IGNORE_TIME);
		// Channel 0 is voice and channel 1 is radio. A platoon may listen to one channel and a
		// centre to two.
		config.setIntValue("comms.channels.count", 2);
		config.setValue("comms.channels.0.type", "voice");
		config.setIntValue("comms.channels.0.messages.size", 256);
		config.setIntValue("comms.channels.0.messages.max", 1);
		config.setValue("comms.channels.1.type", "radio");
		config.setIntValue("comms.channels.1.bandwidth", 1000);
		config.setIntValue("comms.channels.max.platoon", 1);
		config.setIntValue("comms.channels.max.centre", 2);
		for (String type : new String[] { "fb", "pf", "at" }) {
			config.setIntValue("scenario.agents." + type, 1);
		}
		config.setIntValue("perception.los.precision.hp", 1000);
		config.setIntValue("perception.los.precision.damage", 100);
		config.setIntValue("perception.los.max-distance", 30000);
		config.setIntValue("clear.repair.distance", 10000);
		config.setIntValue("fire.tank.maximum", 7500);
		config.setIntValue("fire.extinguish.max-sum", 1000);
		config.setIntValue("fire.extinguish.max-distance", 30000);
	}

	/** A rectangle with no blockades, joined to the given roads; call link() once every area is added. */
	public <A extends Area> A area(A a, int x1, int y1, int x2, int y2, Road... doorRoads) {
		// An empty list marks the blockades as known to be none. road() leaves them unset.
		a.setBlockades(new ArrayList<EntityID>());
		return add(a, x1, y1, x2, y2, doorRoads);
	}

	/** A road in the square cell (col, row), its blockades unknown; cell ids count from 1. */
	public Road road(int col, int row) {
		return add(new Road(new EntityID(nextId++)), col * CELL, row * CELL, (col + 1) * CELL, (row + 1) * CELL);
	}

	/** A building in the cell (col, row), joined only to the given roads. */
	public Building building(int col, int row, Road... doorRoads) {
		return add(new Building(new EntityID(nextId++)), col * CELL, row * CELL, (col + 1) * CELL, (row + 1) * CELL,
				doorRoads);
	}

	private <A extends Area> A add(A a, int x1, int y1, int x2, int y2, Road... doorRoads) {
		a.setX((x1 + x2) / 2);
		a.setY((y1 + y2) / 2);
		// The corners go (x1,y1), (x2,y1), (x2,y2), (x1,y2), so every area is wound the same way.
		// A shared side therefore runs in opposite directions on its two areas.
		a.setApexList(new int[] { x1, y1, x2, y1, x2, y2, x1, y2 });
		for (Road r : doorRoads) {
			// Stored as an unordered pair, so joined() finds the door from either area.
			doors.add(pair(a.getID(), r.getID()));
		}
		world.addEntity(a);
		return a;
	}

	/** Gives every area its edges: a side another area has too is passable to it if they are joined, else a wall. */
	public void link() {
		Collection<StandardEntity> areas = world.getEntitiesOfType(StandardEntityURN.ROAD, StandardEntityURN.BUILDING,
				StandardEntityURN.REFUGE);
		for (StandardEntity se : areas) {
			int[] p = ((Area) se).getApexList();
			List<Edge> edges = new ArrayList<Edge>();
			for (int i = 0; i < 4; i++) {
				// Side i goes from apex i to apex i+1, wrapping through % 8; side 3 runs from
				// (x1,y2) back to (x1,y1).
				int sx = p[2 * i], sy = p[2 * i + 1], ex = p[(2 * i + 2) % 8], ey = p[(2 * i + 3) % 8];
				EntityID neighbour = null;
				for (StandardEntity other : areas) {
					// Only a side matching exactly counts; a partial overlap becomes a wall. If
					// several areas match, the last one found is the neighbour.
					if (other != se && hasSide((Area) other, sx, sy, ex, ey) && joined(se, other)) {
						neighbour = other.getID();
					}
				}
				edges.add(neighbour == null ? new Edge(sx, sy, ex, ey) : new Edge(sx, sy, ex, ey, neighbour));
			}
			((Area) se).setEdges(edges);
		}
	}

	private boolean joined(StandardEntity a, StandardEntity b) {
		// && binds tighter than ||, so two roads are always joined and any other pair needs a
		// door.
		return a instanceof Road && b instanceof Road || doors.contains(pair(a.getID(), b.getID()));
	}

	private static Set<EntityID> pair(EntityID a, EntityID b) {
		return new HashSet<EntityID>(Arrays.asList(a, b));
	}

	private static boolean hasSide(Area a, int sx, int sy, int ex, int ey) {
		int[] p = a.getApexList();
		for (int i = 0; i < 4; i++) {
			// Looks for the side in reverse, since a neighbour wound the same way runs the shared
			// side the other way.
			if (p[2 * i] == ex && p[2 * i + 1] == ey && p[(2 * i + 2) % 8] == sx && p[(2 * i + 3) % 8] == sy) {
				return true;
			}
		}
		return false;
	}

	public Blockade blockade(int id, Road road, int x1, int y1, int x2, int y2) {
		Blockade b = new Blockade(new EntityID(id));
		b.setApexes(new int[] { x1, y1, x2, y1, x2, y2, x1, y2 });
		b.setPosition(road.getID());
		b.setX((x1 + x2) / 2);
		b.setY((y1 + y2) / 2);
		b.setRepairCost(10);
		world.addEntity(b);
		// Copies the road's current list before adding, so the road needs a list set, as area()
		// gives it.
		List<EntityID> ids = new ArrayList<EntityID>(road.getBlockades());
		ids.add(b.getID());
		road.setBlockades(ids);
		return b;
	}

	public <H extends Human> H human(H h, Area position, int x, int y) {
		h.setPosition(position.getID());
		h.setX(x);
		h.setY(y);
		// Every human starts at hp 10000, with no damage and not buried.
		h.setHP(10000);
		h.setDamage(0);
		h.setBuriedness(0);
		world.addEntity(h);
		return h;
	}

	/** The context of an agent controlling h, with both kits initialised on the whole world. */
	public AgentContext context(Human h, StandardEntityURN type) throws Exception {
		// The component kit is initialised before the communication kit.
		AgentContext context = context(h, type, new AntComponentKit(type), new LiaisonCommunicationKit());
		context.getAntComponentKit().initial(context, world);
		context.getAntCommunicationKit().initial(context, world);
		return context;
	}

	/** The context of an agent controlling h with the given kits, which are not initialised yet. */
	public AgentContext context(final Human h, final StandardEntityURN type, AntComponentKit kit,
			AbstractAntCommunicationKit cmu) {
		// The overrides give the type, human and id directly, so no kernel connection is needed.
		CommonAgent<Human> agent = new CommonAgent<Human>(null) {
			@Override
			public StandardEntityURN getAgentType() {
				return type;
			}

			@Override
			public Human getHuman() {
				return h;
			}

			@Override
			public EntityID getID() {
				return h.getID();
			}

			@Override
			protected EnumSet<StandardEntityURN> getRequestedEntityURNsEnum() {
				return EnumSet.of(type);
			}
		};
		return new AgentContext(agent, world, cmu, kit, config);
	}

	/** One step of the agent: it sees the given entities (and itself) and hears the given commands. */
	public void sense(AgentContext context, int time, Collection<Command> heard, StandardEntity... seen) {
		ChangeSet cs = new ChangeSet();
		// The agent always sees itself, whatever else it is given.
		cs.addEntity(context.getHuman());
		for (StandardEntity se : Arrays.asList(seen)) {
			cs.addEntity(se);
		}
		context.setSense(new KASense(context.getAgentID(), time, cs, heard));
		// The communication kit takes each step before the component kit.
		context.getAntCommunicationKit().update(context);
		context.getAntComponentKit().update(context);
	}
}
