/*
 * Tracks an agent stuck in a road jam. The spot finishes only when the agent's jam state stops
 * being StuckInRoad. It also exposes the stuck coordinates for use elsewhere.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.JamComponent;
import ant.exception.StatusInconsistentException;
import ant.utils.Pair;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.worldmodel.EntityID;

/**
 * this spot deals with an agent stuck in a road jam; it is done once the
 * agent is no longer stuck in road.
 *
 */
public class SpotJamStuckInRoad extends AbstractSpotJam {
	private static final Log log = LogFactory.getLog(SpotJamStuckInRoad.class);

	private int jid;

	private ChangeSetDetailComponent csd;

	public SpotJamStuckInRoad(AgentContext context,
			EntityID stuckAgent) throws StatusInconsistentException {
		super(context, stuckAgent);
		csd = context.getAntComponentKit().getChangeSetDetailComponent();
	}

	@Override
	public SpotType getType() {
		return SpotType.AgentStuckingInRoad;
	}

	@Override
	public void triggerUpdate() {
		if (isDone)
			return;
		if (jam.getState() != JamComponent.JamState.StuckInRoad) {
			done();
			return;
		}

	}

	public Pair<Integer, Integer> getStuckXY() {
		// Returns null both when the agent is no longer stuck in road and when no coordinate is
		// known, so callers must null-check before using x or y.
		if (jam.getState() != JamComponent.JamState.StuckInRoad || jam.getStuckRoodCoord() == null)
			return null;
		// For a coordinate at (1200, 3400), this returns the pair (1200, 3400) with x first.
		return new Pair<>(jam.getStuckRoodCoord().getX(),
				jam.getStuckRoodCoord().getY());
	}

	@Override
	public String toString() {
		// Appends the jid field to the base description for logging.
		return super.toString() + "JID:" + jid;
	}

}
