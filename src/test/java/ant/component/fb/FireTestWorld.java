package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.AntComponentKit;
import ant.agent.CommonFireBrigade;
import ant.utils.agent.DummyAntCommunicationKit;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

/**
 * A world of square buildings (20 m wide) and one fire brigade, with a kit holding only the given components.
 */
public class FireTestWorld {
	public static final int SIZE = 20000;

	public final StandardWorldModel world = new StandardWorldModel();
	public final Config config = new Config();
	public final FireBrigade me = new FireBrigade(new EntityID(1000));
	public AgentContext context;
	public AntComponentKit kit;

	public FireTestWorld(int x, int y) {
		config.setIntValue("kernel.agents.ignoreuntil", 3);
		config.setIntValue("fire.tank.maximum", 7500);
		config.setIntValue("fire.extinguish.max-sum", 1000);
		config.setIntValue("fire.extinguish.max-distance", 30000);
		me.setX(x);
		me.setY(y);
		me.setWater(7500);
		me.setHP(10000);
		me.setDamage(0);
		me.setBuriedness(0);
		world.addEntity(me);
	}

	public Building addBuilding(int id, int x, int y) {
		Building b = new Building(new EntityID(id));
		int h = SIZE / 2;
		int[] apexes = { x - h, y - h, x + h, y - h, x + h, y + h, x - h, y + h };
		List<Edge> edges = new ArrayList<Edge>();
		for (int i = 0; i < apexes.length; i += 2) {
			int j = (i + 2) % apexes.length;
			edges.add(new Edge(apexes[i], apexes[i + 1], apexes[j], apexes[j + 1]));
		}
		b.setX(x);
		b.setY(y);
		b.setApexList(apexes);
		b.setEdges(edges);
		world.addEntity(b);
		if (!me.isPositionDefined()) {
			me.setPosition(b.getID());
		}
		return b;
	}

	@SafeVarargs
	public final void start(Class<? extends AntComponent>... components) throws Exception {
		kit = new AntComponentKit(null);
		for (Class<? extends AntComponent> clazz : components) {
			kit.registerComponent(clazz);
		}
		final EntityID id = me.getID();
		CommonFireBrigade agent = new CommonFireBrigade(null) {
			@Override
			public EntityID getID() {
				return id;
			}

			@Override
			public Human getHuman() {
				return me;
			}
		};
		context = new AgentContext(agent, world, new DummyAntCommunicationKit(), kit, config);
		kit.initial(context, world);
	}

	/** Sets what the fire brigade will see of a building. */
	public static void burn(Building b, int fieryness, int temperature) {
		b.setFieryness(fieryness);
		b.setTemperature(temperature);
	}

	/** One step in which the fire brigade sees itself and the given buildings. */
	public void step(int time, Building... seen) {
		ChangeSet changes = new ChangeSet();
		changes.addEntity(me);
		for (Building b : seen) {
			changes.addEntity(b);
		}
		context.setSense(new KASense(me.getID(), time, changes, new ArrayList<Command>()));
		kit.update(context);
	}

	public <T extends AntComponent> T get(Class<T> clazz) {
		return clazz.cast(kit.getAntComponent(clazz));
	}
}
