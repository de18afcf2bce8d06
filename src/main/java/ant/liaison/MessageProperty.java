/*
 * Kinds of values a message field can carry; MessagePropertyDesc.bind selects one for each field.
 */
package ant.liaison;

public enum MessageProperty {
	DTimestamp,
	FullTimestamp,
	CivilianID,
	AreaID,
	AgentID,
	BuildingID,
	RoadID,
	RefugeID,
	Hp,
	Damage,
	Buriesness,
	Temperature,
	Fieryness,
	Boolean,RoadCoord, JigsawID, ObjectiveJigsawID
}
