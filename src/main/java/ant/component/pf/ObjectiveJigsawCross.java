/*
 * Objective over a cross jigsaw, built the same way as the avenue objective. A spot is valid only
 * when its location is in the cross or in one of its attaches, and the type reported to the base
 * constructor check is Cross.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.component.pf.spot.AbstractSpot;
import ant.map.jigsaw.JigsawAttach;
import ant.map.jigsaw.JigsawCross;
import ant.map.jigsaw.JigsawType;

import rescuecore2.worldmodel.EntityID;

public class ObjectiveJigsawCross extends ObjectiveJigsaw {

	private JigsawCross jc;

	public ObjectiveJigsawCross(AgentContext context, JigsawCross jc, int objectiveID) {
		super(context, jc, objectiveID);
		this.jc = jc;
	}

	@Override
	protected boolean isInvaild(AbstractSpot spot) {
		if (super.isInvaild(spot))
			return true;
		EntityID where = spot.getWhere();
		if (jc.contains(where))
			return false;
		for (JigsawAttach attach : jc.getAttaches()) {
			if (attach.contains(where)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public JigsawType getJigsawType() {
		return JigsawType.Cross;
	}
}
