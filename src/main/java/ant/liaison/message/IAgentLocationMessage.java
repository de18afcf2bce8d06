package ant.liaison.message;

import rescuecore2.worldmodel.EntityID;

/**
 * Interface for message that indicating the current location of an agent.
 * 
 */
public interface IAgentLocationMessage extends IMessage {
	/**
	 * @return The Entity Id of the road or building the agent is in.
	 */
	EntityID getLocation();
}
