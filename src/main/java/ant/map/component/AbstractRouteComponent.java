package ant.map.component;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.universal.ChangeSetDetailComponent;
import ant.liaison.message.IMessage;
import ant.map.objects.RouteResult;

import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Base for route search. It fixes the per-step update order, so subclasses only fill in the hooks.
 */
public abstract class AbstractRouteComponent implements AntComponent {
	protected AgentContext context;
	protected StandardWorldModel world;
	protected ChangeSetDetailComponent changeSetDetailComponent;


	/**
	 * Final, so context, world and the change-set component are always set before a subclass's
	 * initialInternal runs.
	 */
	@Override
	public final void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		changeSetDetailComponent = context.getAntComponentKit().getChangeSetDetailComponent();
		initialInternal();
	}

	/**
	 * The order each step is preupdate, then radio messages, then roads in sight, then
	 * laterUpdate.
	 */
	@Override
	public final void update() {
		// Before the configured ignore time nothing runs, not even the hooks.
		if(context.getTimestamp() < ConfigKey.getIgnoreTime(context.getConfig())){
			return;
		}
		//pre-
		preupdate();
		//Message processings
		for(IMessage msg:context.getAntCommunicationKit().getRadioReceiveBox()){
			updateMessage(msg);
		}
		//the entities which agent find roads in sight at the first time.
		for(StandardEntity r:changeSetDetailComponent.getEntitiesInSight(StandardEntityURN.ROAD)){
			updateInsightRoad((Road) r);
		}
		laterUpdate();
	}

	protected void preupdate(){

	}

	protected void laterUpdate(){

	}



	/**
	 * Called once, at the end of initial, after the shared fields are set.
	 */
	public abstract void initialInternal();

	/**
	 * this method using the accessibility of entities.
	 * @param from
	 * @param lowerLimit
	 * @param upperLimit
	 * @return
	 */
	public abstract RouteResult search(EntityID from, int lowerLimit, int upperLimit, EntityID to);

	/**
	 * this method makes no assumption about accessibility.
	 * @param from
	 * @param to
	 * @return
	 */
	@Deprecated
	public abstract RouteResult search(EntityID from, EntityID to);


	public abstract void updateInsightRoad(Road road);

	public abstract void updateMessage(IMessage msg);
}
