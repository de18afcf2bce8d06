/*
 * Keeps AntComponents created from their classes in a list, plus a class-to-instance map for
 * lookup. registerComponent instantiates each class once. initial stores the context and world and
 * initializes the components in registration order, logging the time and memory each one took.
 * update then calls every component in the same order once per cycle and logs the slow ones.
 */
package ant;

import ant.exception.AntComponentRegisterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardWorldModel;

public abstract class AbstractAntKit {

	/********************** Logger *****************************/

	private static final Log log = LogFactory.getLog(AbstractAntKit.class);
	protected List<AntComponent> components = new ArrayList<AntComponent>();
	/**
	 * Keyed by the exact class passed to registerComponent, so a lookup needs that same class; a
	 * superclass or interface will not match.
	 */
	protected Map<Class<?extends AntComponent>, AntComponent> cmap = new HashMap<Class<?extends AntComponent>, AntComponent>();
	protected AgentContext context;
	protected StandardWorldModel world;

	public AntComponent getAntComponent(final Class<?extends AntComponent> clazz) {
		final AntComponent ret = cmap.get(clazz);
		// For an unregistered class the method logs an error and returns null, so callers must
		// handle null.
		if (ret == null) {
			log.error("Not found class:" + clazz);
		}
		return ret;
	}

	public void registerComponent(final Class<?extends AntComponent> clazz) throws AntComponentRegisterException {

		try {
			// A repeated registration only warns, so the first instance and its position in the
			// list are kept.
			if (cmap.containsKey(clazz)) {
				log.warn(clazz.toString() + " already registered");
				return;
			}
			// Needs an accessible no-argument constructor; reflective failures are wrapped in
			// AntComponentRegisterException.
			final AntComponent comp = clazz.newInstance();
			components.add(comp);
			cmap.put(clazz, comp);
		} catch (final InstantiationException e) {
			throw new AntComponentRegisterException(e);
		} catch (final IllegalAccessException e) {
			throw new AntComponentRegisterException(e);
		}

	}

	public void initial(final AgentContext context, final StandardWorldModel world) {
		this.context = context;
		this.world = world;
		for (final AntComponent comp : components) {
			final long _time_st = System.currentTimeMillis();
			// Usable memory is max heap minus total plus free. The drop across initial, divided by
			// 1,000,000, is logged as MB and can be skewed or negative if garbage collection runs
			// in between.
			final long _st_usable = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
			comp.initial(context, world);
			final long _ed_usable = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
			final long _time_ed = System.currentTimeMillis();
			log.info("Component " + comp.getComponentName() + " Initial cost: " + (_time_ed - _time_st) + " milliseconds , cost " + (((double) (_st_usable - _ed_usable)) / 1000000) + "MB memory");
		}
	}

	public void update(final AgentContext context) {
		for (final AntComponent comp : components) {
			final long _time_st = System.currentTimeMillis();
			comp.update();
			final long _time_ed = System.currentTimeMillis();
			// Over 500 ms logs an error and over 100 ms a warning; for example, 250 ms gives a
			// warning only.
			if ((_time_ed - _time_st) > 500) {
				log.error("@" + context.getTimestamp() + " " + comp.getComponentName() + " update cost: " + (_time_ed - _time_st) + " milliseconds");
			} else if ((_time_ed - _time_st) > 100) {
				log.warn("@" + context.getTimestamp() + " " + comp.getComponentName() + " update cost: " + (_time_ed - _time_st) + " milliseconds");
			}

		}
	}
}
