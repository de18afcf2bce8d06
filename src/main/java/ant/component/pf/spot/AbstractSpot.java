/*
 * Base for spots, each of which is a target location with a one-way done flag. Subclasses supply
 * the type and the location, and implement the done check in triggerUpdate. The constructor
 * records the creation step and fetches shared components, plus the PF and agent human sets from
 * the map basis component. getX and getY resolve getWhere through the world model as an Area.
 */
package ant.component.pf.spot;

import ant.AgentContext;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.JamComponent;
import ant.map.jigsaw.JigsawMainComponent;
import ant.utils.IPositioning;

import java.util.Set;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public abstract class AbstractSpot implements IPositioning {

	protected AgentContext context;

	/**
	 * Set only through done(); nothing here resets it, so once a spot is done it stays done.
	 */
	protected boolean isDone = false;

	protected int timestamp;

	protected AgentLocationComponent alc;
	protected JigsawMainComponent jimain;
	protected Set<Human> agentset;
	protected Set<Human> pfset;
	protected JamComponent jc;

	protected StandardWorldModel world;

	public AbstractSpot(AgentContext context) {
		this.context = context;
		this.world = this.context.getWorld();
		this.isDone = false;
		// Creation step, fixed for the spot's lifetime and exposed through the final getTimestamp.
		this.timestamp = context.getTimestamp();
		this.jimain = (JigsawMainComponent) context.getAntComponentKit()
				.getAntComponent(JigsawMainComponent.class);
		this.alc = context.getAntComponentKit().getAgentLocationComponent();
		this.jc = (JamComponent) context.getAntComponentKit().getAntComponent(
				JamComponent.class);
		this.pfset = context.getAntComponentKit().getAntMapBasisComponent()
				.getPfSet();
		this.agentset = context.getAntComponentKit().getAntMapBasisComponent()
				.getAgentSet();
	}

	/*
	 * The type of this Spot. Assuming the result not be NULL.
	 */
	public abstract SpotType getType();

	/**
	 * この点に対して、実行は終わりましたか？
	 * 
	 * @return
	 */
	public boolean isDone() {
		return isDone;
	}

	/**
	 * この点は、実行が終わった
	 */
	public void done() {
		this.isDone = true;
	}

	/**
	 * Timestampを取って
	 * 
	 * @return The timestamp
	 */
	public final int getTimestamp() {
		return timestamp;
	}

	/**
	 * 最新の情報で、この点の実行が終わったかどうかを確認する
	 */
	public abstract void triggerUpdate();

	/**
	 * この点はどこに、EntityID
	 * 
	 * @return the position of areaid
	 */
	public abstract EntityID getWhere();

	@Override
	public String toString() {
		// Calls getType and getWhere, so a subclass must be able to answer both before being
		// printed.
		return new StringBuilder("[SPOT ").append(getType().toString())
				.append(" where:").append(getWhere()).append(" isDone:")
				.append(this.isDone).append("]").toString();
	}

	@Override
	public int getX() {
		// getWhere must name an Area entity; any other entity type makes this cast throw, and a
		// missing entity fails on getX.
		Area a = (Area) this.world.getEntity(getWhere());
		return a.getX();
	}

	@Override
	public int getY() {
		Area a = (Area) this.world.getEntity(getWhere());
		return a.getY();
	}
	
}
