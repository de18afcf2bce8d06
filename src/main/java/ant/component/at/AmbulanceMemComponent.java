/*
 * Keeps an ambulance agent's rescue memory: the action taken in each step, civilians marked
 * unreachable with a timestamp, the lowest-ID agent heard loading each civilian, ambulances per
 * building, and a count of free ambulances. update runs once per step. It stores the timestamp,
 * takes in radio and voice messages, and prunes the unreachable set and each civilian's rescuing
 * set against agents' last locations. It then recomputes the free count and the building map, and
 * finally notifies the registered listeners. The action setters write actionHistory at
 * currentTime, so for a given step they belong after update. Many queries are delegated to
 * HumanInfoComponent, AgentLocationComponent and JamComponent.
 */
package ant.component.at;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.agent.job.JobState;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.HumanInfoComponent;
import ant.component.universal.JamComponent;
import ant.liaison.message.IMessage;
import ant.liaison.message.MRescueAgentStart;
import ant.liaison.message.MRescueCivilianStart;
import ant.liaison.message.MRescueUnreachNear;
import ant.liaison.message.MVoiceRescuingCivilian;
import ant.utils.civilian.BuildingInfo;
import ant.utils.civilian.CivilianInfo;
import ant.utils.civilian.RescueAciton;
import ant.utils.civilian.RescueInfoListener;
import ant.utils.geo.GeoUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AmbulanceMemComponent
extends AbstractMessageProducerComponent
{
	private static Log log = LogFactory.getLog(AmbulanceMemComponent.class);
	
	/**
	 * Number of steps an unreachable mark stays in force; e.g. a civilian marked at step 30 counts
	 * as unreachable through step 49 but not at step 50.
	 */
	public static final int UNREACHABLE_CIV_IGNORE_INTERVAL = 20;
	
	// fields
	private AgentContext context;
	private StandardWorldModel world;
	
	private AgentLocationComponent alc;
	private HumanInfoComponent hic;
	private JamComponent jc; 
	
	// listeners
	private List<RescueInfoListener> rescueInofListeners;
	
	// data field
	private int minX;
	private int maxX;
	private int width;
	
	private int minY;
	private int maxY;
	private int height;
	
	/**
	 * Stays -1 until the first update copies the context timestamp.
	 */
	private int currentTime = -1;
	
	/**
	 * Recomputed in each update as active ambulances minus those in civilians' rescuing sets,
	 * never below 0.
	 */
	private int freeATnum;
	
	// ambulance teams located in each building
	private Map<Building, Set<EntityID>> buildingATmap;
	
	/** mapping from building EntityID to BuildingInfo object, which stores 
	 * some useful information for decision */
	private Map<EntityID, BuildingInfo> buildingInfoMap;
	
	// unreachable civilians and the time they were marked
	private Map<EntityID, Integer> unreachableCivs;
	
	// minimum cooperator for each civilian
	private Map<EntityID, EntityID> minCooperator;
	
	private EntityID currenTarget;
	
	/** 
	 * stores the pair (JobState,Target) of the action taken in each 
	 * simulation step; null if no action was recorded for that step
	 */
	private RescueAciton[] actionHistory;
	
	// used by other components to write its target
	public void setCurrenTarget(EntityID target){
		currenTarget = target;
	}
	
	// get the target set in this step
	public EntityID getCurrenTarget(){
		return currenTarget;
	}
	
	public int getCurrentTime(){
		return currentTime;
	}
	
	/**
	 * get the rescue action adopted by myself in last simulator step
	 */
	public RescueAciton getLastRescueAction(){
		// Returns whatever was recorded for the previous step, which is null if no action was
		// recorded then.
		return actionHistory[currentTime-1];
	}
	
	/**
	 * called when ant starts rescuing certain target
	 * 
	 * @param target : the target being rescued
	 */
	public void setRescuing(EntityID target, boolean forAgent){
		
		// This step's entry is written first; the comparison below reads the previous step's
		// entry, so the write does not affect it.
		actionHistory[currentTime] = new RescueAciton(JobState.RescuingHuman, target);
		
		// A start message (agent or civilian variant, by forAgent) is queued only when the target
		// differs from last step's rescue target. For example, rescuing X at steps 10 and 11 sends
		// one message, at step 10.
		if(getLastRescueTarget() == null){
			if(forAgent){
				this.addRadioMessage(new MRescueAgentStart(target));
			}
			else{
				this.addRadioMessage(new MRescueCivilianStart(target));
			}
		}
		else if(!getLastRescueTarget().equals(target)){
			if(forAgent){
				this.addRadioMessage(new MRescueAgentStart(target));
			}
			else{
				this.addRadioMessage(new MRescueCivilianStart(target));
			}
		}
	}
	
	/**
	 * get the target rescued in the last step
	 * return null if myself wasn't rescuing others
	 */
	public EntityID getLastRescueTarget(){
		if(currentTime >= 0 && actionHistory[currentTime-1] != null){
			RescueAciton action = actionHistory[currentTime-1];
			
			// Only a RescuingHuman action counts, so a previous step spent loading or moving
			// yields null.
			if(action.getState().equals(JobState.RescuingHuman)){
				return action.getTarget();
			}
		}
		return null;
	}
	
	public void setLoading(EntityID target){
		// A null target is only logged; the action is still recorded with it.
		if(target == null){
			log.error("loading target is null");
		}
		actionHistory[currentTime] = new RescueAciton(JobState.LoadingHuman, target);
	}
	
	public void setMovingToHuman(EntityID targetHuman){
		if(targetHuman == null){
			log.error("loading target is null");
		}
		actionHistory[currentTime] = new RescueAciton(JobState.MovingToHuman, targetHuman);
	}
	
	public List<EntityID> getAvailableATs(){
		
		// The available ambulances are the agents of that type that JamComponent reports as
		// active.
		return jc.getActiveAgentsOfType(StandardEntityURN.AMBULANCE_TEAM);
	}
	
	public EntityID getAmbulanceTeamPosition(EntityID id){
		return alc.getAgentLastLocation(id);
	}
	
	public List<CivilianInfo> getUnsavedCivilians(){
		return hic.getUnsavedCivilians();
	}
	
	public Map<EntityID, CivilianInfo> getCivilianInfoMap(){
		return hic.getCivilianInfoMap();
	}
	
	public Set<EntityID> getRefugesID(){
		return hic.getRefugesID();
	}
	
	public Set<EntityID> getATSetInBuilding(Building building){
		// Returns null for a building with no ambulance, since update only adds buildings holding
		// at least one.
		return buildingATmap.get(building);
	}
	
	public Map<EntityID, BuildingInfo> getBuildingInfoMap(){
		return buildingInfoMap;
	}
	
	public boolean isCivilianIgnored(EntityID cid){
		return hic.isCivilianIgnored(cid);
	}
	
	public void ignoreCivlian(EntityID cid){
		hic.ignoreCivilian(cid);
	}
	
	public Map<EntityID, Integer> getUnreachableCivs(){
		return unreachableCivs;
	}
	
	/**
	 * This agent should load the target if no cooperator was heard, if its own ID is not above the
	 * lowest heard, or if that lowest agent can't be seen. The last two cases drop the entry, so
	 * later calls return true at once. Example: own ID 7, lowest heard 5 and visible, gives false.
	 */
	public boolean isTheMinToLoad(EntityID target){
		
		EntityID miniCoper = minCooperator.get(target);
		
		// no one loads others
		if(miniCoper == null){
			return true;
		}
		
		// return true if myself id is minimum
		if(context.getAgentID().getValue() <= miniCoper.getValue()){
			minCooperator.remove(target);
			return true;
		}
		
		// cannot see miniCoper
		if(!context.getBehavior().canSee(miniCoper)){
			log.error("no one load " + target);
			minCooperator.remove(target);
			return true;
		}
		
		return false;
	}
	
	/**
	 * judge whether the civilian is marked as unreachable, need check that 
	 * whether it's marked in last UNREACHABLE_CIV_IGNORE_INTERVAL
	 */
	public boolean isUnreachableCiv(EntityID cid){
		if(unreachableCivs.containsKey(cid)){
			int time = unreachableCivs.get(cid);
			if(currentTime - time < UNREACHABLE_CIV_IGNORE_INTERVAL){
				return true;
			}
		}
		return false;
	}
	
	public void addUnreacheableCiv(EntityID cid, int timestamp){
		
		// if marked as ignored, shouldn't consider as unreacheable
		if(!hic.isCivilianIgnored(cid)){
			// Ignored civilians are never marked. An existing mark is replaced only by a later
			// timestamp, so marks can extend but never move back.
			if(!unreachableCivs.containsKey(cid)){
				unreachableCivs.put(cid, timestamp);
			}
			else{
				
				int time = unreachableCivs.get(cid);
				if(time < timestamp){
					unreachableCivs.put(cid, timestamp);
				}
			}
		}
	}
	
	public int getFreeATnum(){
		return freeATnum;
	}
	
	public void addRescueInfoListener(RescueInfoListener listener){
		rescueInofListeners.add(listener);
	}
	
	public void removeRescueInofListener(RescueInfoListener listener){
		rescueInofListeners.remove(listener);
	}
	
	/**
	 * Straight-line distance between the areas the two entities occupy, via GeoUtils. If either
	 * position is unknown, the result is Integer.MAX_VALUE.
	 */
	public long distance(EntityID id1, StandardEntityURN urn1, EntityID id2, StandardEntityURN urn2)
	{
		int xy1[] = getEntityXY(id1, urn1);
		int xy2[] = getEntityXY(id2, urn2);
		
		if(xy1[0] == Integer.MAX_VALUE
				|| xy2[0]  == Integer.MAX_VALUE)
		{
			return Integer.MAX_VALUE;
		}
		return (long)GeoUtils.dist(xy1[0], xy1[1], xy2[0], xy2[1]);
	}
	
	public long manhattanDistance(EntityID id1, StandardEntityURN urn1, EntityID id2, StandardEntityURN urn2)
	{
		int xy1[] = getEntityXY(id1, urn1);
		int xy2[] = getEntityXY(id2, urn2);
		
		if(xy1[0] == Integer.MAX_VALUE || xy2[0] == Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		else
			return GeoUtils.manhattanDistance(xy1[0], xy1[1], xy2[0], xy2[1]);
	}
	
	/**
	 * Uses the centre of the area involved: the ambulance's last known location, the civilian's
	 * recorded position, or the area itself for building, road and refuge. It returns the
	 * MAX_VALUE pair when the area is missing or the URN is another type.
	 */
	private int[] getEntityXY(EntityID id, StandardEntityURN urn)
	{
		int[] ret = new int[2];
		ret[0] = ret[1] = Integer.MAX_VALUE;
		if (urn.equals(StandardEntityURN.AMBULANCE_TEAM))
		{
			Area area = (Area)world.getEntity(alc.getAgentLastLocation(id));
			if(area == null)
			{
				log.error("area == null");
				return ret;
			}
			ret[0] = area.getX();
			ret[1] = area.getY();
		}
		else if (urn.equals(StandardEntityURN.CIVILIAN))
		{
			CivilianInfo ci = getCivilianInfoMap().get(id);
			StandardEntity entity = world.getEntity(ci.getPosition());
			if(entity instanceof Area)
			{
				Area area = (Area)entity;
				ret[0] = area.getX();
				ret[1] = area.getY();
			}
			else log.error("Civilian location Error!");
		}
		else if (urn.equals(StandardEntityURN.BUILDING)
				|| urn.equals(StandardEntityURN.ROAD)
				|| urn.equals(StandardEntityURN.REFUGE))
		{
			Area area = (Area)world.getEntity(id);
			if(area == null)
			{
				log.error("area == null");
				return ret;
			}
			ret[0] = area.getX();
			ret[1] = area.getY();
		}
		else log.error("Wrong URN!");
		return ret;
	}
	
	public int getWidth()
	{
		// Bounds are computed the first time a non-positive width or height is seen; after that,
		// the cached values are returned.
		if(width <= 0) {
			calculateDimensions();
		}
		return width;
	}

	public int getHeight()
	{
		if(height <= 0) {
			calculateDimensions();
		}
		return height;
	}

	@Override
	public String getComponentName()
	{
		return AmbulanceMemComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world)
	{
		this.context = context;
		this.world = world;
		
		alc = context.getAntComponentKit().getAgentLocationComponent();
		
		hic = context.getAntComponentKit().getHumanInfoComponent();
		
		jc = (JamComponent) context.getAntComponentKit()
				.getAntComponent(JamComponent.class);
		
		buildingATmap = new HashMap<Building, Set<EntityID>>();
		buildingInfoMap = new HashMap<EntityID, BuildingInfo>();
		unreachableCivs = new HashMap<EntityID, Integer>();
		minCooperator = new HashMap<EntityID, EntityID>();
		
		// One slot per simulation step, indexed directly by the timestamp.
		actionHistory = new RescueAciton[1024];
		
		rescueInofListeners = new ArrayList<RescueInfoListener>();
		// Agents with a negative ID skip building the memory; update also returns early for them.
		if(context.getHuman().getID().getValue() < 0)
		{
			return;
		}

		// build mem stucture
		initialMem();
	}

	/** builds the memory structures for AmbulanceTeam */
	private void initialMem()
	{
		// Creates one BuildingInfo for each building in the world model.
		for(StandardEntity next : world)
		{
			if(next instanceof Building)
			{
				BuildingInfo bi = new BuildingInfo(next.getID());
				buildingInfoMap.put(next.getID(), bi);
			}
		}
	}
	
	public int getTimeToNearestRefugeOfMap(EntityID civLocateArea) {
		return this.hic.getTimeToNearestRefugeOfMap(civLocateArea);
	}
	
	private void calculateDimensions()
	{
        Rectangle2D worldBounds = world.getBounds();
		minY = (int)worldBounds.getMinY();
		minX = (int)worldBounds.getMinX();
		maxX = (int)worldBounds.getMaxX();
		maxY = (int)worldBounds.getMaxY();
		// For example, bounds from 1000 to 5000 on x give a width of 4000.
		width = maxX - minX;
		height = maxY - minY;
	}
	
	@Override
	public void update()
	{
		// The time is stored before the negative-ID return, so getCurrentTime still advances for
		// such agents.
		currentTime = context.getTimestamp();
		
		if(context.getHuman().getID().getValue() < 0)
		{
			return;	
		}
		
		// Agents' last locations are fetched lazily, only once an unreachable entry actually needs
		// them.
		Map<EntityID, EntityID> atol = null;
		long _time_st = System.currentTimeMillis();
		// update from radio and voice messages
		updateFromMessages();
		
		updateFromObserving();
		
		long _time_ed = System.currentTimeMillis();
		// Any phase taking more than 100 ms is logged with its step and duration.
		if(_time_ed - _time_st > 100){
			log.error("@" + context.getTimestamp() + " " + getComponentName() + " " + "update Msg&Observing "
					+ " update cost: " + (_time_ed - _time_st) + " milliseconds");
		}
		
		// update unreachable civilians' set
		_time_st = System.currentTimeMillis();
		Iterator<Map.Entry<EntityID, Integer>> it = unreachableCivs.entrySet().iterator();
		int ct = 0;
		while(it.hasNext()){
			
			Map.Entry<EntityID, Integer> entry = it.next();
			
			CivilianInfo ci = hic.getCivilianInfoMap().get(entry.getKey());
			// Entries for unknown civilians, or civilians with no position, are kept unchanged
			// rather than removed.
			if(ci == null){
				continue;
			}
			
			// skip civilians without a known position
			EntityID civilianPositionID = ci.getPosition();
			if(civilianPositionID == null)
			{
				continue;
			}			
			
			// A civilian that is now ignored is dropped from the unreachable set.
			if(hic.isCivilianIgnored(ci.getID())){
				
				it.remove();
				continue;
			}
			
			ct ++;
			
			StandardEntity se = world.getEntity(ci.getPosition());
			if(se == null || !(se instanceof Area)){
				log.error(new StringBuilder("civilian position is not area").append(ci).toString());
				continue;
			}
			
			Area cip = (Area)se;
			
			// reachable if some agent has moved to the civilian's position
			if(atol == null){				
				atol = alc.getAgentsLastLocation();
			}
			
			// The civilian becomes reachable again once some agent's last location equals its
			// position and differs from that agent's initial location. In other words, an agent
			// has actually travelled there, rather than starting there.
			for(Map.Entry<EntityID, EntityID> next : atol.entrySet())
			{
				if (next.getValue().equals(ci.getPosition())
						&& !alc.getAgentInitialLocation(next.getKey())
						.equals(next.getValue()))
				{
					it.remove();
					break;
				}
			}
		}
		_time_ed = System.currentTimeMillis();
		if(_time_ed - _time_st > 100){
			log.error("ct:" + ct);
			log.error("@" + context.getTimestamp() + " " + getComponentName() + " " + "upadte unreachable civilians "
					+ " update cost: " + (_time_ed - _time_st) + " milliseconds");
		}
		
		// update the civilian's rescuing at set
		_time_st = System.currentTimeMillis();
		for(CivilianInfo next : hic.getCivilianInfoMap().values())
		{	
			
			if(hic.isCivilianIgnored(next.getID())){
				continue;
			}
			
			// Ambulances whose last location is no longer the civilian's position are removed from
			// its rescuing set.
			Iterator<EntityID> atit = next.getResuceATSet().iterator();
			
			while(atit.hasNext())
			{
				EntityID atid = atit.next();
				EntityID lastposition = alc.getAgentLastLocation(atid);
				if (!lastposition.equals(next.getPosition()))
				{
					atit.remove();
				}
			}
		}
		_time_ed = System.currentTimeMillis();
		if(_time_ed - _time_st > 100){
			log.error("@" + context.getTimestamp() + " " + getComponentName() + " " + "update civilian's at set "
					+ " update cost: " + (_time_ed - _time_st) + " milliseconds");
		}
		
		// update the available AT number
		_time_st = System.currentTimeMillis();
		// Busy ambulances are counted over the non-ignored civilians' rescuing sets, so an
		// ambulance listed for two civilians counts twice. Example: 5 active and 7 busy gives 0
		// free after the clamp.
		int busyat = 0;
		for(CivilianInfo next : hic.getCivilianInfoMap().values()){
			
			if(this.hic.isCivilianIgnored(next.getID())){
				continue;
			}
			
			busyat += next.getResuceATSet().size();
		}
		freeATnum = getAvailableATs().size() - busyat;
		freeATnum = freeATnum < 0 ? 0 : freeATnum;
		_time_ed = System.currentTimeMillis();
		if(_time_ed - _time_st > 100){
			log.error("@" + context.getTimestamp() + " " + getComponentName() + " " + "update available at number "
					+ " update cost: " + (_time_ed - _time_st) + " milliseconds");
		}
		
		// update the building position of AmbulanceTeam
		atol = alc.getAgentsLastLocation();
		// The map is rebuilt from scratch each step and holds only ambulance-team agents whose
		// last location is a building.
		buildingATmap.clear();
		for (Map.Entry<EntityID, EntityID> entry : atol.entrySet())
		{
			StandardEntity agent = world.getEntity(entry.getKey());
			if(!agent.getStandardURN().equals(StandardEntityURN.AMBULANCE_TEAM))
			{
				continue;
			}
			
			StandardEntity se = world.getEntity(entry.getValue());
			
			if (se instanceof Building)
			{
				if(!buildingATmap.containsKey(se)){
					Set<EntityID> set = new HashSet<EntityID>();
					set.add(entry.getKey());
					buildingATmap.put((Building)se, set);
				}
				else{
					buildingATmap.get((Building)se).add(entry.getKey());
				}
			}
		}
		
		_time_st = System.currentTimeMillis();
		// notify the listeners to update rescue information
		for(RescueInfoListener listener : rescueInofListeners){
			listener.updateRescueInfo();	
		}
		_time_ed = System.currentTimeMillis();
		if(_time_ed - _time_st > 100){
			log.error("@" + context.getTimestamp() + " " + getComponentName() + " " + "update job info "
					+ " update cost: " + (_time_ed - _time_st) + " milliseconds");
		}
		
	}

	private void updateFromObserving()
	{
	}

	private void updateFromMessages()
	{
		updateFromRadio();
		updateFromVoice();
	}

	private void updateFromRadio()
	{
		for (IMessage msg : context.getAntCommunicationKit().getRadioReceiveBox())
		{
			// if the message is to start rescuing the civilian 
			if (msg instanceof MRescueCivilianStart)
			{
				MRescueCivilianStart sr = (MRescueCivilianStart) msg;
				EntityID cid = sr.getCivilian();
				EntityID atid = sr.getSender();

				// The sender is added to the civilian's rescuing set only if the civilian is
				// already known.
				CivilianInfo ci = hic.getCivilianInfoMap().get(cid);
				if(ci != null){
					if (!(ci.getResuceATSet().contains(atid)))
					{
						ci.getResuceATSet().add(atid);
					}
				}
				
				// mark the civilian as ignored when heard message from other AT agent
				hic.ignoreCivilian(cid);
				
				// reverse ignore status
				if(hic.isCivilianIgnored(cid)){
					hic.setNotIgnoreCivilian(cid);
				}
			}
			
			// if the message is to add the possible civilians nearby, 
			// which may not be reachable
			if (msg instanceof MRescueUnreachNear)
			{
				MRescueUnreachNear run = (MRescueUnreachNear) msg;
				EntityID location = run.getLoaction();
				
				// Every non-ignored civilian recorded in the reported building is marked at the
				// message's timestamp. Unlike addUnreacheableCiv, this overwrites any existing
				// mark, even a later one.
				Set<EntityID> civSet = hic.getBuildingCivilianMap().get(location);
				if(civSet != null && civSet.size() > 0){
					
					for(EntityID cid : civSet)
					{
						
						if(hic.isCivilianIgnored(cid)){
							continue;
						}
						
						unreachableCivs.put(cid, run.getTimestamp());
					}
				}
			}
		}
	}

	private void updateFromVoice()
	{
		for (IMessage msg : context.getAntCommunicationKit().getVoiceReceiveBox())
		{
			if (msg instanceof MVoiceRescuingCivilian)
			{
				MVoiceRescuingCivilian rcm = (MVoiceRescuingCivilian) msg;
				EntityID cid = rcm.getCivilian();
				EntityID atId = rcm.getSender();
				
				// Only the lowest sender ID per civilian is kept; isTheMinToLoad compares against
				// it.
				EntityID minCoper = minCooperator.get(cid);
				
				// no one loading, put him 
				if(minCoper == null){
					minCooperator.put(cid, atId);
				}
				else if(atId.getValue() < minCoper.getValue()){
					minCooperator.put(cid, atId);
				}
				
			}
		}
	}
}
