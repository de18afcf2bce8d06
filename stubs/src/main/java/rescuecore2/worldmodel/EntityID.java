// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.worldmodel;

import java.io.Serializable;

/** The int id of an entity; a value: two ids with the same int are equal. */
public final class EntityID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;

	public EntityID(int id) {
		this.id = id;
	}

	public int getValue() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityID && ((EntityID) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
