package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.AntComponentKit;
import ant.TestWorld;
import ant.utils.agent.DummyAntCommunicationKit;

import java.util.ArrayList;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

/**
 * A world of square buildings (20 m wide) and one fire brigade, with a kit holding only the given components.
 */
public class FireTestWorld extends TestWorld {
	/**
	 * Width in mm: 20000 is 20 m.
	 */
	public static final int SIZE = 20000;

	public final FireBrigade me = new FireBrigade(new EntityID(1000));
	public AgentContext context;
	public AntComponentKit kit;

	public FireTestWorld(int x, int y) {
		me.setX(x);
		me.setY(y);
	}

	/** the fire brigade stands in the first building */
	public Building addBuilding(int id, int x, int y) {
		// A square of side SIZE centred on (x, y).
		Building b = area(new Building(new EntityID(id)), x - SIZE / 2, y - SIZE / 2, x + SIZE / 2, y + SIZE / 2);
		// Only the first building places the brigade; later buildings leave it where it is.
		if (!me.isPositionDefined()) {
			human(me, b, me.getX(), me.getY());
		}
		return b;
	}

	@SafeVarargs
	public final void start(Class<? extends AntComponent>... components) throws Exception {
		link();
		kit = new AntComponentKit(null);
		for (Class<? extends AntComponent> clazz : components) {
			kit.registerComponent(clazz);
		}
		context = context(me, StandardEntityURN.FIRE_BRIGADE, kit, new DummyAntCommunicationKit());
		kit.initial(context, world);
	}

	/** Sets what the fire brigade will see of a building. */
	public static void burn(Building b, int fieryness, int temperature) {
		b.setFieryness(fieryness);
		b.setTemperature(temperature);
	}

	/** One step in which the fire brigade sees itself and the given buildings. */
	public void step(int time, Building... seen) {
		// Nothing is heard in this step, only the given buildings and the brigade itself are seen.
		sense(context, time, new ArrayList<Command>(), seen);
	}

	public <T extends AntComponent> T get(Class<T> clazz) {
		// The cast lets callers use the component without casting.
		return clazz.cast(kit.getAntComponent(clazz));
	}
}
