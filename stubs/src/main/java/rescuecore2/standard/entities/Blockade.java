// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.standard.entities;

import java.awt.Shape;

import rescuecore2.worldmodel.EntityID;

/** Rubble on a road: outline, the road it lies on, the clearing cost left and its centre. */
public class Blockade extends StandardEntity {
	private static final long serialVersionUID = 1L;

	public Blockade(EntityID id) {
		super(id);
	}

	public Blockade(Blockade other) {
		super(other);
	}

	@Override
	public StandardEntityURN getStandardURN() {
		return StandardEntityURN.BLOCKADE;
	}

	@Override
	protected StandardEntity newInstance() {
		return new Blockade(getID());
	}

	public boolean isApexesDefined() {
		return has("apexes");
	}

	/** Outline as [x0, y0, x1, y1, ...]. */
	public int[] getApexes() {
		return get("apexes");
	}

	public void setApexes(int[] apexes) {
		set("apexes", apexes);
	}

	public boolean isPositionDefined() {
		return has("position");
	}

	public EntityID getPosition() {
		return get("position");
	}

	public void setPosition(EntityID road) {
		set("position", road);
	}

	public boolean isRepairCostDefined() {
		return has("repairCost");
	}

	public int getRepairCost() {
		return getInt("repairCost");
	}

	public void setRepairCost(int cost) {
		set("repairCost", cost);
	}

	public int getX() {
		return getInt("x");
	}

	public void setX(int x) {
		set("x", x);
	}

	public int getY() {
		return getInt("y");
	}

	public void setY(int y) {
		set("y", y);
	}

	public Shape getShape() {
		return polygon(getApexes());
	}
}
