/*
 * Runs the inherited split on each update and admits only buildings that are on fire or burnt out.
 */
package ant.component.fb;

import ant.AntComponent;
import ant.component.universal.BuildingConditionComponent;

public class FireSplitComponent extends AbstractFireSpliteComponent implements AntComponent{

	@Override
	protected void initial() {
	}

	@Override
	public void update() {
		split();
	}

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	/**
	 * The building's condition must be non-null here.
	 */
	@Override
	protected boolean isFireBuildingFitSpliteCondition(FireBuilding fireBuilding) {
		BuildingConditionComponent.BuildingCondition condition = fireBuilding.getCondition();
		if (!condition.isOnFire() && !condition.isBurntOut()){
			return false;
		}
		else return true;
	}

}
