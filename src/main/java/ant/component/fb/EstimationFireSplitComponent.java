/*
 * Groups the fire buildings whose saved estimated fieryness is burning (1 to 3) or burnt out (8),
 * and re-splits on every update; the initial hook has nothing to set up.
 */
package ant.component.fb;

import ant.AntComponent;

/**
 * 按火灾模拟器的估计(正在烧或已烧毁)分团, 包括没人看到但估计已烧起来的建筑
 */
public class EstimationFireSplitComponent extends AbstractFireSpliteComponent implements AntComponent {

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

	@Override
	protected boolean isFireBuildingFitSpliteCondition(FireBuilding fireBuilding) {
		int fieryness = fireBuilding.getCurrentEstiFieryness();
		return (fieryness >= 1 && fieryness <= 3) || fieryness == 8;
	}
}
