// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.worldmodel;

/** A set of entities looked up by id. */
public interface WorldModel<T> {
	/** The entity with this id, or null if unknown. */
	T getEntity(EntityID id);
}
