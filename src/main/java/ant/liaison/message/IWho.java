package ant.liaison.message;

import rescuecore2.worldmodel.EntityID;

/**
 * This does not extend IMessage, so any type can expose the ID of its subject.
 */
public interface IWho {
	/**
	 * @return The Object Entity-ID
	 */
	EntityID getWho();
}
