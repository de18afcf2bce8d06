// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.worldmodel;

import java.io.Serializable;
import java.util.Arrays;

/** One defined property of an entity: its name and value. */
public class Property implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object value;

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + " = " + (value instanceof int[] ? Arrays.toString((int[]) value) : value);
	}
}
