/*
 * Tracks which roads are believed passable, starting with every road in the map basis as unclear.
 * Each update moves roads into the clear set from three sources: roads where police forces were
 * last located (from step 50 on), visible roads that PFBehavior.isRoadClean accepts, and radio
 * location reports with no blockade seen. Roads never return to unclear. Every registered listener
 * is called for each hit, including repeated hits on a road already clear.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.agent.behavior.PFBehavior;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentRoadCorLocation;
import ant.liaison.message.MAgentRoadLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class BeliefClearComponent implements AntComponent {

	@Override
	public String getComponentName() {
		return BeliefClearComponent.class.getName();
	}

	private AgentContext context;
	private StandardWorldModel world;

	private ChangeSetDetailComponent cgd;
	private AgentLocationComponent alc;
	
	/**
	 * Called in registration order from updateBeliefClearRoad, possibly several times per road per
	 * cycle.
	 */
	private List<BeliefClearListener> listeners;

	private Set<Road> clearRoadSet;
	private Set<Road> unclearRoadSet;
	
	/**
	 * Police forces captured once at initial; agents added later are not tracked.
	 */
	private Set<Human> pfSet;
	
	// from this time on, roads where police forces stand are believed clear
	private final static int PF_CLEAR_SAMPLING_TIME = 50;
	
	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.world = world;
		this.pfSet = new HashSet<Human>();
		this.listeners = new ArrayList<BeliefClearListener>();
		
		alc = context.getAntComponentKit().getAgentLocationComponent();
		cgd = context.getAntComponentKit().getChangeSetDetailComponent();
		
		unclearRoadSet = new HashSet<Road>();
		unclearRoadSet.addAll(context.getAntComponentKit().getAntMapBasisComponent().getRoadSet());
		
		for (Human h : context.getAntComponentKit().getAntMapBasisComponent().getAgentSet())
			if (h instanceof PoliceForce)
				pfSet.add(h);
		
		clearRoadSet = new HashSet<Road>();
	}

	@Override
	public void update() {
		if (context.getTimestamp()>=PF_CLEAR_SAMPLING_TIME){
			for (Human h : pfSet){
				EntityID id=alc.getAgentLastLocation(h.getID());
				// An unknown location gives null, and instanceof then fails, so such agents are
				// skipped like those off-road.
				if (!(world.getEntity(id) instanceof Road))
					continue;
				Road r=(Road)world.getEntity(id);
				updateBeliefClearRoad(r);
			}
		}
		
		// Entities are requested by the ROAD URN, so the cast to Road holds.
		for (StandardEntity se : cgd.getEntitiesInSight(StandardEntityURN.ROAD)){
				Road r=(Road)se;
				if (PFBehavior.isRoadClean(world, r)){
					updateBeliefClearRoad(r);
				}
		}
		
		// Both message kinds clear a road only when the sender reports no blockade on it.
		for (IMessage im : context.getAntCommunicationKit().getRadioReceiveBox()){
				if (im instanceof MAgentRoadCorLocation){
					MAgentRoadCorLocation msg=(MAgentRoadCorLocation)im;
					if (!msg.isBlockadeSeenOnTheRoad()){
						updateBeliefClearRoad(msg.getRoadCoord().getRoad());
					}
				}else if (im instanceof MAgentRoadLocation){
					MAgentRoadLocation msg=(MAgentRoadLocation)im;
					if (!msg.isBlockadeSeenOnTheRoad()){
						Road r=(Road)world.getEntity(msg.getLocation());
						updateBeliefClearRoad(r);
					}
				}
		}
	}
	
	/**
	 * Moves r from unclear to clear and notifies listeners even if r was already clear.
	 */
	private void updateBeliefClearRoad(Road r){
		unclearRoadSet.remove(r);
		clearRoadSet.add(r);
		for(BeliefClearListener l : listeners)
			l.beliefClear(r);
	}

	/**
	 * True only for roads still in the unclear set; IDs of non-roads or unknown entities give
	 * false.
	 */
	public boolean isBeliefUnclear(EntityID roadID){
		return unclearRoadSet.contains(world.getEntity(roadID));
	}
	
	public void addBeleifClearListener(BeliefClearListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeBeleifClearListener(BeliefClearListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Both getters return the component's own live sets, so changes made by a caller alter its
	 * belief.
	 */
	public Set<Road> getClearRoadSet() {
		return clearRoadSet;
	}
	
	public Set<Road> getUnclearRoadSet() {
		return unclearRoadSet;
	}

}
