/*
 * Traced FireBuilding whose neighbours come from a manager component's half-traced buildings
 * rather than the simulator. Walls are built at construction, and neighbours and connection values
 * are filled later by calConnectValue.
 */
package ant.component.fb;

import ant.component.universal.BuildingConditionComponent;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardWorldModel;

public class FireTraceBuilding extends FireBuilding{

	private static Log log = LogFactory.getLog(FireTraceBuilding.class);

	private StandardWorldModel world;
	private RealTimeFireTraceBuildingManagerComponent rtftc;

	private int affectRange;


	public FireTraceBuilding(RealTimeFireTraceBuildingManagerComponent rtftc,
									StandardWorldModel world, Building building, BuildingConditionComponent.BuildingCondition condition) {
		
		this.world=world;
		this.building=building;			
		this.rtftc=rtftc;
		this.affectRange = 80000;
		this.condition = condition;

		nearFireBuildings=new HashMap<FireBuilding,Float>();
		initWalls();
	}


	/**
	 * Each call grows affectRange by the wall distance, then adds every other building in range
	 * with a -1 placeholder connection; each such building must have a half-traced counterpart.
	 */
	@Override
	protected void initialNearFireBuildings(){
		affectRange+=getDistanceToWalls();
		for (StandardEntity entity:world.getObjectsInRange(building, affectRange)){
			if (entity instanceof Building){
					FireTraceBuilding fireTraceBuilding=rtftc.getHalfTracedBuilding(entity.getID());	
					if (fireTraceBuilding.equals(this)) continue;
					nearFireBuildings.put(fireTraceBuilding, new Float(-1.0f));
			}
		}

	}
	
	/**
	 * The neighbour entries must exist before initWallValues runs.
	 */
	public void calConnectValue(){
		initialNearFireBuildings();
		initWallValues();
	}
	
	@Override
	public String toString(){
		return "FireTraceBuilding:"+this.building.getID();
	}
}
