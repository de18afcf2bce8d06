package ant.liaison.message;

import rescuecore2.worldmodel.EntityID;

/**
 * A class that also implements the other location interfaces shares this getLocation with them.
 */
public interface IBuildingFire extends IMessage {
	/**
	 * @return True when a building is burning.
	 */
	boolean isBuildingOnFire();

	/**
	 * @return The location of the burning building.
	 */
	EntityID getLocation();
}
