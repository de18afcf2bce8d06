/*
 * Spot tied to an agent's jam record from JamComponent. The constructor fetches the jam and uses
 * checkJam to confirm that its state matches the subclass getType and refers to a real building or
 * road, throwing StatusInconsistentException otherwise. getWhere derives the location from the jam
 * state on each call. Equality and hashing use only stuckAgent and the concrete class.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.JamComponent;
import ant.exception.StatusInconsistentException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

/**
 * Jamに関する属性を持つspotオブジェクト
 * 
 */
public abstract class AbstractSpotJam extends AbstractSpot {

	private static final Log log = LogFactory.getLog(AbstractSpotJam.class);

	protected JamComponent.Jam jam;
	protected EntityID stuckAgent;

	public AbstractSpotJam(AgentContext context, EntityID stuckAgent)
			throws StatusInconsistentException {

		super(context);

		this.stuckAgent = stuckAgent;
		// Only the Jam object is kept; getWhere reads its state again on each call rather than
		// relying on the state checked here.
		this.jam = jc.getJam(stuckAgent);
		// getType runs here, inside the superclass constructor, before subclass fields are
		// initialised, so overrides must not depend on those fields.
		if (checkJam() == false) {
			throw new StatusInconsistentException("Discordance jam state");
		}
	}

	private boolean checkJam() {
		try {
			// Each of the three jam types requires the matching jam state plus a Building or a
			// non-null road; any other spot type reaches the final false, so construction always
			// fails for it.
			if (this.getType() == SpotType.AgentBuried) {
				if (this.jam.getState() == JamComponent.JamState.Buried) {
					StandardEntity se = (StandardEntity) this.world
							.getEntity(this.jam.getBuriedBuilding());
					if (se instanceof Building) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}

			if (this.getType() == SpotType.AgentStuckingInBuilding) {
				if (this.jam.getState() == JamComponent.JamState.StuckInBuilding) {
					StandardEntity se = (StandardEntity) this.world
							.getEntity(this.jam.getStuckBuilding());
					if (se instanceof Building) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}

			if (this.getType() == SpotType.AgentStuckingInRoad) {
				if (this.jam.getState() == JamComponent.JamState.StuckInRoad) {
					if (this.jam.getStuckRoodCoord().getRoad() != null) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception during the check, such as a missing road coordinate, is logged and
			// treated as a mismatch, so the constructor then throws.
			log.error(e);
			return false;
		}

		return false;
	}

	public final JamComponent.Jam getJam() {
		return jam;
	}

	public final EntityID getStuckAgent() {
		return stuckAgent;
	}

	/**
	 * Position of Jam
	 */
	@Override
	public final EntityID getWhere() {
		try {
			// Buried maps to the buried building and StuckInBuilding to the stuck building, each
			// only if it resolves to a Building; StuckInRoad maps to the road; every other case
			// returns null, which getX and getY cannot resolve.
			if (this.jam.getState() == JamComponent.JamState.Buried) {
				StandardEntity se = (StandardEntity) this.world.getEntity(this.jam.getBuriedBuilding());
				if (se instanceof Building) {
					return se.getID();
				}
			} else if (this.jam.getState() == JamComponent.JamState.StuckInBuilding) {
				StandardEntity se = (StandardEntity) this.world.getEntity(this.jam.getStuckBuilding());
				if (se instanceof Building) {
					return se.getID();
				}
			} 
			if (this.jam.getState() == JamComponent.JamState.StuckInRoad) {
				return this.jam.getStuckRoodCoord().getRoad().getID();
			}
		} catch (Exception e) {
			// Failures while resolving are logged and reported as a null location rather than
			// propagated.
			log.error(e);
			return null;
		}
		return null;
	}

	@Override
	public String toString() {
		return super.toString() + " for " + this.stuckAgent;
	}

	@Override
	public int hashCode() {
		// The hash depends only on stuckAgent, matching equals, so a set holds one spot of a given
		// class per stuck agent.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((stuckAgent == null) ? 0 : stuckAgent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class is compared, so spots of different jam types for the same agent are not
		// equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractSpotJam other = (AbstractSpotJam) obj;
		if (stuckAgent == null) {
			if (other.stuckAgent != null) {
				return false;
			}
		} else if (!stuckAgent.equals(other.stuckAgent)) {
			return false;
		}
		return true;
	}
	
}
