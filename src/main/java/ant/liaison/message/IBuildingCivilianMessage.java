package ant.liaison.message;

import rescuecore2.worldmodel.EntityID;

/**
 * A class that also implements IAgentLocationMessage uses one getLocation for both interfaces.
 */
public interface IBuildingCivilianMessage extends IMessage {
	/**
	 * @return True when the agent see civilians in building, or need to search
	 *         building .
	 */
	boolean isCivilianInBuilding();

	/**
	 * @return The location of High priority building, usually building/saw
	 *         building.
	 */
	EntityID getLocation();
}
