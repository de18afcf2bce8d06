// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import java.awt.Polygon;
import java.awt.Shape;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rescuecore2.misc.Pair;
import rescuecore2.worldmodel.EntityID;
import rescuecore2.worldmodel.Property;
import rescuecore2.worldmodel.WorldModel;

/**
 * An entity of the standard world: an id and named properties. A property is defined once it was set (or merged in);
 * reading an undefined one fails, so callers check isXDefined() first.
 */
public abstract class StandardEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EntityID id;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public StandardEntity(EntityID id) {
		this.id = id;
	}

	/** Copy constructor: same id, copies of the defined properties. */
	protected StandardEntity(StandardEntity other) {
		this(other.getID());
		merge(other);
	}

	public EntityID getID() {
		return id;
	}

	public abstract StandardEntityURN getStandardURN();

	/** An empty entity of the same class and id, filled by copy(). */
	protected abstract StandardEntity newInstance();

	public StandardEntity copy() {
		StandardEntity e = newInstance();
		e.merge(this);
		return e;
	}

	/** Copies every property defined in other into this object. */
	public void merge(StandardEntity other) {
		for (Map.Entry<String, Object> p : other.properties.entrySet()) {
			properties.put(p.getKey(), dup(p.getValue()));
		}
	}

	public Set<Property> getProperties() {
		Set<Property> set = new LinkedHashSet<Property>();
		for (Map.Entry<String, Object> p : properties.entrySet()) {
			set.add(new Property(p.getKey(), p.getValue()));
		}
		return set;
	}

	public void undefine(String propertyName) {
		properties.remove(propertyName);
	}

	/** (x, y) of the entity, null if unknown. */
	public Pair<Integer, Integer> getLocation(WorldModel<? extends StandardEntity> world) {
		return has("x") && has("y") ? new Pair<Integer, Integer>(getInt("x"), getInt("y")) : null;
	}

	protected boolean has(String name) {
		return properties.containsKey(name);
	}

	@SuppressWarnings("unchecked")
	protected <T> T get(String name) {
		return (T) properties.get(name);
	}

	protected int getInt(String name) {
		return this.<Integer>get(name);
	}

	protected void set(String name, Object value) {
		properties.put(name, value);
	}

	protected static Shape polygon(int[] apexes) {
		Polygon p = new Polygon();
		for (int i = 0; i + 1 < apexes.length; i += 2) {
			p.addPoint(apexes[i], apexes[i + 1]);
		}
		return p;
	}

	private static Object dup(Object v) {
		if (v instanceof int[]) {
			return ((int[]) v).clone();
		}
		return v instanceof List ? new ArrayList<Object>((List<?>) v) : v;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + id + ")";
	}
}
