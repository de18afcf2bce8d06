/*
 * Objective over an avenue jigsaw. After the base rule, a spot is accepted only if its location
 * lies in the avenue itself or in one of its attaches. It reports the Avenue type that the base
 * constructor requires.
 */
package ant.component.pf;

import ant.AgentContext;
import ant.component.pf.spot.AbstractSpot;
import ant.map.jigsaw.JigsawAttach;
import ant.map.jigsaw.JigsawAvenue;
import ant.map.jigsaw.JigsawType;

import rescuecore2.worldmodel.EntityID;

public class ObjectiveJigsawAvenue extends ObjectiveJigsaw {

	/**
	 * The same object passed to super, kept here under its avenue type.
	 */
	private JigsawAvenue ja;

	public ObjectiveJigsawAvenue(AgentContext context, JigsawAvenue ja, int objectiveID) {
		super(context, ja, objectiveID);
		this.ja = ja;
	}

	@Override
	public JigsawType getJigsawType() {
		return JigsawType.Avenue;
	}

	@Override
	protected boolean isInvaild(AbstractSpot spot) {
		if (super.isInvaild(spot))
			return true;
		EntityID where = spot.getWhere();
		if (ja.contains(where))
			return false;
		for (JigsawAttach attach : ja.getAttaches()) {
			if (attach.contains(where)) {
				return false;
			}
		}
		return true;
	}

	public JigsawAvenue getJigsawAvenue() {
		return ja;
	}
}
