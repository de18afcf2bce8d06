package ant.agent.job;

/**
 * What a job (and so the agent) is doing.
 */
public enum JobState {
	Inactive,
	Waiting,
	Exploring,
	ExploringRandom,
	ExploringFire,
	MovingToFire,
	Extinguishing,
	FillingWater,
	GoingToRefugeToRefillWater,
	MovingToHuman,
	RescuingHuman,
	LoadingHuman,
	MovingToRefuge,
	UnloadingHuman,
	WillSaveHuman,
	MovingOutOfStuck,
	StuckInBuilding,
	StuckResting,
	BuriedResting,
	SavingMyself
}
