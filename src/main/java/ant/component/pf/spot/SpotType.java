/*
 * Lists each kind of spot with a short abbreviation used when it is recorded and a priority level.
 * Seven types are High, three are Mid and two are Low.
 */
package ant.component.pf.spot;

/**
 * provide spot type definition, and also their names when it being recorded
 *
 */
public enum SpotType {
	Refuge("R", SpotLevel.High),
	AgentStuckingInRoad("SR", SpotLevel.High),
	AgentStuckingInBuilding("SB", SpotLevel.High),
	HighlyRoadArrive("RA", SpotLevel.High),
	HighlyJigsawArrive("HIA", SpotLevel.High),
	AgentSpawn("AP", SpotLevel.High),
	SuperiorExploration("SUP", SpotLevel.High),
	AgentBuried("B", SpotLevel.Mid),
	BuildingObserving("BO", SpotLevel.Mid),
	BuildingExploration("BE", SpotLevel.Mid),
	CivInBuilding("CIB", SpotLevel.Low),
	FindCivBuildingEnter("FCBE", SpotLevel.Low),
	/**
	 * The lone semicolon closes the constant list so that fields and the constructor can follow.
	 */
	;
	
	/**
	 * The short code written in place of the full name whenever the spot is recorded, for example
	 * "SR" for AgentStuckingInRoad.
	 */
	private final String abbr;
	private final SpotLevel level;
	
	SpotType(String abbr, SpotLevel level){
		this.abbr = abbr;
		this.level = level;
	}
	public final String getAbbr() {
		return abbr;
	}
	public final SpotLevel getLevel() {
		return level;
	}
	
}
