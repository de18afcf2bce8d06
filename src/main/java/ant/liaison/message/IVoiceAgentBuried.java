/*
 * Read-only view of a buried agent: its ID, hp, damage, buriedness and building. It does not
 * extend IMessage.
 */
package ant.liaison.message;

import rescuecore2.worldmodel.EntityID;

public interface IVoiceAgentBuried {
	EntityID getAgent();

	int getHp();

	int getDamage();

	int getBuriedness();

	EntityID getBuilding();
}
