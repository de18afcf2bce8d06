/*
 * Tracks which civilians and buried agents still need rescue, and turns that knowledge into
 * outgoing messages each cycle. initial seeds civilianInfoMap, buildingCivilianMap and refugesID
 * from the world model. update then runs in a fixed order: own sight, radio inbox, voice inbox,
 * burnt-out building check, and finally sendHumanInfoMsg, which reads the state the earlier steps
 * built. The ignored sets decide what is skipped everywhere: once a civilian or agent is ignored,
 * it is no longer reported or refreshed, and it is dropped from the per-building sets. Rescue
 * reports are kept with their timestamps and re-sent by voice until they age out.
 */
package ant.component.universal;

import ant.AbstractMessageProducerComponent;
import ant.AgentContext;
import ant.agent.behavior.AntBehavior;
import ant.liaison.message.IMessage;
import ant.liaison.message.IVoiceAgentBuried;
import ant.liaison.message.MAgentBuried;
import ant.liaison.message.MAgentRescued;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MFindCivilianInBuilding;
import ant.liaison.message.MFindCivilianOnRoad;
import ant.liaison.message.MVoiceAgentBuriedSimple;
import ant.map.component.StaticCityGraphComponent;
import ant.utils.Pair;
import ant.utils.civilian.BuriedAgentInfo;
import ant.utils.civilian.CivilianInfo;
import ant.utils.comparator.AgentDeathTimeComparator;
import ant.utils.comparator.DeathTimeComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class HumanInfoComponent extends AbstractMessageProducerComponent {

	/**
	 * Orders pairs by their first element, largest first, so the most recent timestamps lead after
	 * sorting.
	 */
	public static class TimePairComparator implements Comparator<Pair<Integer, EntityID>>{
		
		@Override
		public int compare(Pair<Integer, EntityID> o1, Pair<Integer, EntityID> o2) {
			//might cause a overflow, but I think that case is impossibele
			return o2.first() - o1.first();
		}
	}

	/**
	 * Shared logger for all instances; used for the civilian-left-building and location error
	 * reports.
	 */
	private static Log log = LogFactory.getLog(HumanInfoComponent.class);

    private AgentContext context;
    private StandardWorldModel world;
    private StaticCityGraphComponent scg;
    private AntBehavior behavior;

    /**
     * Filled only in initial, so it holds the refuges present in the world model at that moment.
     */
    private Set<EntityID> refugesID;
    /**
     * Holds every civilian ever learned of, ignored ones included; callers filter with
     * isCivilianIgnored.
     */
    private Map<EntityID, CivilianInfo> civilianInfoMap;
    /**
     * Ids added here stay ignored unless setNotIgnoreCivilian removes them; nothing else in this
     * class takes them out.
     */
    private Set<EntityID> ignoredCiv;
    /**
     * Entries are only put or updated in this class, never removed; getAgentInfoToSend filters out
     * ignored or doomed agents instead.
     */
    private Map<EntityID, BuriedAgentInfo> needHelpAgentMap;
    private Set<EntityID> ignoredAgents;

    /**
     * Civilians first recorded during the current update; cleared at the start of each update, so
     * callers see only this cycle's additions.
     */
    private Set<CivilianInfo> civIncNow;
    /**
     * Civilians passed to ignoreCivilian during the current update; also cleared at the start of
     * each update.
     */
    private Set<CivilianInfo> civDelNow;

    /**
     * Maps a building id to the ids of the civilians believed to be inside it; used to drop
     * civilians whose building burns out or who are not seen when this agent stands there.
     */
    private Map<EntityID, Set<EntityID>> buildingCivilianMap;

    /**
     * Caps and age limits for the messages built in sendHumanInfoMsg: at most 4 civilian rescue
     * reports, 1 agent rescue report, 12 civilian sightings and 3 buried-agent reports per cycle.
     */
    public static final int TRANSFER_RESCUEDCIVS_MSG_NUM = 4;
    public static final int RESCUEDCIVS_MSG_TIME_THRESHOLD = 40;
    public static final int TRANSFER_RESCUEDAGENTS_MSG_NUM = 1;
    public static final int RESCUEDAGENTS_MSG_TIME_THRESHOLD = 50;
    public static final int TRANSFER_FINDCIV_MSG_NUM = 12;
    public static final int TRANSFER_AGENTBURIED_MSG_NUM = 3;

    /**
     * A victim is reported only if its predicted death time lies beyond the current timestamp plus
     * this margin.
     */
    public static final int MIN_RESCUE_TIME = 4;
    
    /**
     * Pairs of report timestamp and id, rebuilt each cycle by updateMsgs to keep only the newest,
     * recent-enough entries.
     */
    private List<Pair<Integer, EntityID>> rescuedCivilians;
    private List<Pair<Integer, EntityID>> rescuedAgents;

    
    
    /**
     * Must run before update, because every collection used later is created here.
     */
    @Override
    public void initial(AgentContext ct, StandardWorldModel swm) {
        context = ct;
        world = swm;
        scg = ct.getAntComponentKit().getStaticCityGraphComponent();
        behavior = ct.getBehavior();

        refugesID = new HashSet<EntityID>();
        civilianInfoMap = new HashMap<EntityID, CivilianInfo>();
        ignoredCiv = new HashSet<EntityID>();
        needHelpAgentMap = new HashMap<EntityID, BuriedAgentInfo>();
        ignoredAgents = new HashSet<EntityID>();
        buildingCivilianMap = new HashMap<EntityID, Set<EntityID>>();
        
        
        rescuedCivilians = new ArrayList<Pair<Integer,EntityID>>();
        rescuedAgents = new ArrayList<Pair<Integer,EntityID>>();

        civIncNow = new HashSet<CivilianInfo>();
        civDelNow = new HashSet<CivilianInfo>();

        // One pass over the whole world model records every civilian with its starting state and
        // every refuge id.
        for (StandardEntity next : swm) {
            if (next instanceof Civilian) {
                Civilian civilian = (Civilian) next;
                // Attributes the world model has not defined yet are stored as 0, and the
                // timestamp is the current one.
                CivilianInfo ci = new CivilianInfo(civilian.getID(),
                        civilian.getPosition(),
                        civilian.isHPDefined() ? civilian.getHP() : 0,
                        civilian.isDamageDefined() ? civilian.getDamage() : 0,
                        civilian.isBuriednessDefined() ? civilian.getBuriedness() : 0,
                        context.getTimestamp());

                ci.setTimeCostToRefuge(getTimeToNearestRefugeOfMap(civilian.getPosition()));

                civilianInfoMap.put(civilian.getID(), ci);

                //building civ
                StandardEntity se = (StandardEntity) world.getEntity(ci.getPosition());
                // Only civilians placed in a building join buildingCivilianMap; civilians on roads
                // or elsewhere are tracked in civilianInfoMap alone.
                if (se != null && se instanceof Building) {
                    Set<EntityID> cset = buildingCivilianMap.get(se.getID());
                    if (cset == null) {
                        cset = new HashSet<EntityID>();
                        buildingCivilianMap.put(se.getID(), cset);
                    }
                    cset.add(ci.getID());
                }

            } else if (next instanceof Refuge) {
                refugesID.add(next.getID());
            }
        }

    }

    @Override
    public void update() {
        // When the controlled agent's id value is negative the whole cycle is skipped, so no state
        // changes and no messages are queued.
        if (context.getHuman().getID().getValue() < 0) {
            return;
        }

        // The per-cycle change sets must be emptied before any of the steps below can add to them.
        civIncNow.clear();
        civDelNow.clear();

        updateFromObserving();
        updateFromRadio();
        updateFromVoice();

        // Runs after all three sources have been read, so civilians who were reported this cycle
        // in a building that has burnt out are also dropped.
        checkBuildingCondition();

        // Runs last, so the messages reflect everything learned in this cycle.
        sendHumanInfoMsg();
    }

    private void checkBuildingCondition() {
        BuildingConditionComponent bcc = context.getAntComponentKit().getBuildingConditionComponent();

        // Collecting first keeps ignoreCivilian, which removes ids from these same sets, from
        // running while the map is still being walked.
        Set<EntityID> toRemove = new HashSet<EntityID>();
        for (EntityID bid : buildingCivilianMap.keySet()) {
            BuildingConditionComponent.BuildingCondition bc = bcc.getBuildingCondition(bid);
            // Every civilian recorded in a burnt-out building is ignored, with no check of its own
            // state.
            if (bc.isBurntOut()) {
                Set<EntityID> civs = buildingCivilianMap.get(bid);
                toRemove.addAll(civs);
            }
        }

        for (EntityID cid : toRemove) {
            ignoreCivilian(cid);
        }
    }

    /**
     * Reads civilians and nearby agents in sight, ignores those who are out of reach, dead,
     * rescued or in a refuge, and records the rest as needing help.
     */
    private void updateFromObserving() {
        Collection<StandardEntity> civiliansInSight = context.getAntComponentKit().getChangeSetDetailComponent().getEntitiesInSightMap(StandardEntityURN.CIVILIAN).values();
        for (StandardEntity se : civiliansInSight) {
            Civilian c = (Civilian) se;

            StandardEntity position = (StandardEntity) world.getEntity(c.getPosition());

            if (isCivilianIgnored(c.getID())) {
                continue;
            }

            // A civilian whose position is an ambulance team is being carried, so it is marked
            // rescued and announced by voice only.
            if (position instanceof AmbulanceTeam) {
                ignoreCivilian(c.getID());
                MCivilianRescued cr = new MCivilianRescued(c.getID());
                addVoiceMessage(cr);
                continue;
            }

            // Civilians outside buildings are skipped without being ignored, so later sightings
            // can still record them.
            if (!(position instanceof Building)) {
                continue;
            }
            
            if (position instanceof Refuge) {
            	ignoreCivilian(c.getID());
            	continue;
            }
            
            if(!c.isBuriednessDefined()){
            	continue;
            }

            // A sighted civilian without HP is treated as finished: it is ignored and announced by
            // both voice and radio.
            if (!c.isHPDefined()) {
                ignoreCivilian(c.getID());
                MCivilianRescued cr = new MCivilianRescued(c.getID());
                addVoiceMessage(cr);
                addRadioMessage(cr);
                continue;
            }
            
            if(!c.isDamageDefined()){
            	continue;
            }

            int hp = c.getHP();
            int dmg = c.getDamage();
            int buriedness = c.getBuriedness();
            
            //As a test, the civilian who is no "injured" will not be ignored
            //also, the civilian will not send message to radio
            if(dmg == 0 && buriedness == 0){
            	continue;
            }


            // A civilian seen with HP at or below zero is announced and ignored.
            // updateCivilianInfo below still records its state, but does not put it back in a
            // building set because it is now ignored.
            if (hp <= 0 && !isCivilianIgnored(c.getID())) {
                MCivilianRescued cr = new MCivilianRescued(c.getID());
                addVoiceMessage(cr);
                addRadioMessage(cr);
                ignoreCivilian(c.getID());
            }
            
            updateCivilianInfo(c.getID(), position.getID(), hp, dmg, buriedness, context.getTimestamp());
        }

        //civilians expected in my building but no longer seen there are ignored
        Area location = behavior.getMyPosition();
        // Only when standing in a building with recorded civilians: each such civilian this agent
        // cannot see is taken off the list, marked ignored and announced as rescued by radio and
        // voice.
        if (location instanceof Building
                && buildingCivilianMap.containsKey(location.getID())) {
            Set<EntityID> civset = buildingCivilianMap.get(location.getID());
            if (civset != null) {
                // The explicit iterator allows removal from civset while it is being walked; a
                // for-each loop would throw ConcurrentModificationException.
                for (Iterator<EntityID> it = civset.iterator();it.hasNext();) {
                    EntityID civ=it.next();
                    if (!behavior.canSee(civ)) {
                        // Adds to ignoredCiv directly rather than through ignoreCivilian, so these
                        // civilians do not enter civDelNow.
                        ignoredCiv.add(civ);
                        it.remove();

                        addRadioMessage(new MCivilianRescued(civ));
                        addVoiceMessage(new MCivilianRescued(civ));
                        log.info("civ:" + civ + " is not in building " + location.getID());
                    }
                }
            } else {
                log.error("civset == null!");
            }
        }

        // Each nearby agent is ignored for good unless it is in a non-refuge building, buried
        // above zero, and has HP above zero. Only agents that pass all these checks are kept in
        // needHelpAgentMap.
        List<Human> agentAround = behavior.getNearbyAgents();
        for (Human human : agentAround) {
            if (isAgentIgnored(human.getID())) {
                continue;
            }
            if (!human.isPositionDefined()) {
                continue;
            }
            EntityID positionId = human.getPosition();
            StandardEntity position = (StandardEntity) world.getEntity(positionId);

            if (!(position instanceof Building)) {
                ignoreAgent(human.getID());
                continue;
            }
            
            if (position instanceof Refuge) {
            	ignoreAgent(human.getID());
            	continue;
            }
            
            if(!human.isBuriednessDefined()){
            	ignoreAgent(human.getID());
            	continue;
            }
            if(human.getBuriedness() <= 0){
            	ignoreAgent(human.getID());
            	continue;
            }
            
            if(!human.isHPDefined()){
            	ignoreAgent(human.getID());
            	continue;
            }
            
             if(human.getHP() <= 0)
            {
            	 ignoreAgent(human.getID());
            	 continue;
             }

            int hp = human.getHP();
            int dmg = human.getDamage();
            int buriedness = human.getBuriedness();
            if (needHelpAgentMap.containsKey(human.getID())) {
                BuriedAgentInfo bai = needHelpAgentMap.get(human.getID());
                // Death time comes from behavior.getDeathTimeNaive using the current HP, damage
                // and timestamp.
                bai.update(hp, dmg, buriedness, behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()), context.getTimestamp());
            } else {
                BuriedAgentInfo bai = new BuriedAgentInfo(human.getID(), hp, dmg, buriedness, (Building) position,
                        behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()), context.getTimestamp());
                needHelpAgentMap.put(human.getID(), bai);
            }

        }

    }

    /**
     * Merges radio reports: civilian sightings, civilian rescues, agent-buried reports from the
     * sender itself, and agent rescues.
     */
    private void updateFromRadio() {
        for (IMessage msg : context.getAntCommunicationKit().getRadioReceiveBox()) {
            //civlian info from communication
            if (msg instanceof MFindCivilianInBuilding) {
                MFindCivilianInBuilding fcm = (MFindCivilianInBuilding) msg;
                EntityID cid = fcm.getId();

                EntityID location = fcm.getPosition();

                int hp = fcm.getHp();
                int dmg = fcm.getDamage();
                int buriedness = fcm.getBuriedness();
                
                //As a test, the civilian who is no "injured" will not be ignored
                //also, the civilian will not send message to radio
                if(dmg == 0 && buriedness == 0){
                	continue;
                }

                updateCivilianInfo(cid, location, hp, dmg, buriedness, fcm.getTimestamp());

            }

            if (msg instanceof MCivilianRescued) {
                MCivilianRescued cr = (MCivilianRescued) msg;
                EntityID cid = cr.getCivilian();
                if (!isCivilianIgnored(cid)) {
                	// A rescue seen for the first time is queued for re-sending with the
                	// reporter's timestamp, then the civilian is ignored; repeats of an already
                	// ignored civilian are not queued again.
                	rescuedCivilians.add(new Pair<Integer,EntityID>(cr.getTimestamp(),cid));
                    ignoreCivilian(cid);

                }
            }

            if (msg instanceof MAgentBuried) {
                MAgentBuried ab = (MAgentBuried) msg;
                // The buried agent is the message sender, and its building is looked up from the
                // last known location of that agent, not from the message.
                EntityID agentid = ab.getSender();

                EntityID location = context.getAntComponentKit().getAgentLocationComponent().getAgentLastLocation(agentid);
                int hp = ab.getHp();
                int dmg = ab.getDamage();
                int buriedness = ab.getBuriedness();

                if (!isAgentIgnored(agentid)) {
                    StandardEntity se = (StandardEntity) world.getEntity(location);
                    // Reports are kept only when that last location is a building; a buried agent
                    // last seen elsewhere is skipped, not ignored.
                    if (se instanceof Building) {
                        Building building = (Building) se;

                        if (needHelpAgentMap.containsKey(agentid)) {
                            BuriedAgentInfo bai = needHelpAgentMap.get(agentid);
                            // The death time is computed against the current timestamp, while the
                            // info is stamped with the report's own timestamp.
                            bai.update(hp, dmg, buriedness, behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()), ab.getTimestamp());
                        } else {
                            needHelpAgentMap.put(agentid, new BuriedAgentInfo(agentid, hp, dmg, buriedness, building,
                                    behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()), ab.getTimestamp()));
                        }
                    }
                }

            }

            if (msg instanceof MAgentRescued) {
                MAgentRescued arm = (MAgentRescued) msg;
                EntityID aid = arm.getAgent();

                if (!isAgentIgnored(aid)) {
                	// Like civilian rescues, each first report of an agent rescue is queued with
                	// its timestamp and the agent is ignored from then on.
                	rescuedAgents.add(new Pair<Integer, EntityID>(arm.getTimestamp(), aid));
                    ignoreAgent(aid);

                }

            }

        }
    }

    /**
     * Same merging as updateFromRadio for voice messages. It also accepts road sightings, and it
     * takes buried reports through IVoiceAgentBuried, which names the agent instead of using the
     * sender.
     */
    private void updateFromVoice() {
        for (IMessage msg : context.getAntCommunicationKit().getVoiceReceiveBox()) {
            if (msg instanceof MFindCivilianInBuilding) {
                MFindCivilianInBuilding fcm = (MFindCivilianInBuilding) msg;
                EntityID cid = fcm.getId();

                EntityID location = fcm.getPosition();

                int hp = fcm.getHp();
                int dmg = fcm.getDamage();
                int buriedness = fcm.getBuriedness();
                
                //As a test, the civilian who is no "injured" will not be ignored
                //also, the civilian will not send message to radio
                if(dmg == 0 && buriedness == 0){
                	continue;
                }

                updateCivilianInfo(cid, location, hp, dmg, buriedness, fcm.getTimestamp());
            }

            if (msg instanceof MFindCivilianOnRoad) {
                MFindCivilianOnRoad fcm = (MFindCivilianOnRoad) msg;
                EntityID cid = fcm.getId();

                EntityID location = fcm.getPosition();

                int hp = fcm.getHp();
                int dmg = fcm.getDamage();
                int buriedness = fcm.getBuriedness();
                
                //As a test, the civilian who is no "injured" will not be ignored
                //also, the civilian will not send message to radio
                if(dmg == 0 && buriedness == 0){
                	continue;
                }

                // Road sightings go through the same update, and updateCivilianInfo leaves roads
                // out of buildingCivilianMap.
                updateCivilianInfo(cid, location, hp, dmg, buriedness, fcm.getTimestamp());
            }

            if (msg instanceof MCivilianRescued) {
                MCivilianRescued cr = (MCivilianRescued) msg;
                EntityID cid = cr.getCivilian();
                if (!isCivilianIgnored(cid)) {
                	rescuedCivilians.add(new Pair<Integer,EntityID>(cr.getTimestamp(),cid));
                	ignoreCivilian(cid);
                }
            }

            if (msg instanceof IVoiceAgentBuried) {
                IVoiceAgentBuried vab = (IVoiceAgentBuried) msg;
                EntityID agentid = vab.getAgent();

                EntityID location = context.getAntComponentKit().getAgentLocationComponent().getAgentLastLocation(agentid);
                int hp = vab.getHp();
                int dmg = vab.getDamage();
                int buriedness = vab.getBuriedness();

                if (!isAgentIgnored(agentid)) {
                    StandardEntity se = (StandardEntity) world.getEntity(location);
                    if (se instanceof Building) {
                        Building building = (Building) se;

                        if (needHelpAgentMap.containsKey(agentid)) {
                            BuriedAgentInfo bai = needHelpAgentMap.get(agentid);
                            bai.update(hp, dmg, buriedness, behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()), msg.getTimestamp());
                        } else {
                            needHelpAgentMap.put(agentid, new BuriedAgentInfo(agentid, hp, dmg, buriedness, building,
                                    behavior.getDeathTimeNaive(hp, dmg, context.getTimestamp()), msg.getTimestamp()));
                        }

                    }
                }

            }
            
            if (msg instanceof MAgentRescued) {
                MAgentRescued arm = (MAgentRescued) msg;
                EntityID aid = arm.getAgent();

                if (!isAgentIgnored(aid)) {
                	rescuedAgents.add(new Pair<Integer, EntityID>(arm.getTimestamp(), aid));
                    ignoreAgent(aid);

                }

            }

        }
    }

    /**
     * Queues this cycle's voice messages: sightings of civilians who can still be saved, buried
     * agents, and the recent rescue reports.
     */
    private void sendHumanInfoMsg() {

    	// Trims the rescue report lists first, so only the newest, recent-enough reports are sent
    	// below.
    	updateMsgs();
    	
        List<CivilianInfo> civilianInfos = getUpdatedCivilianInfosToSend();

        for (CivilianInfo next : civilianInfos) {
            EntityID location = next.getPosition();
            StandardEntity se = (StandardEntity) world.getEntity(location);
            // Chooses the message type by the civilian's stored position; a position that is
            // neither building nor road is only logged.
            if (se instanceof Building) {
                MFindCivilianInBuilding fcm = new MFindCivilianInBuilding(next.getID(), next.getPosition(), next.getHp(), next.getDmg(), next.getBuriedness());
                // The message carries the time the info was last updated, not the current time, so
                // receivers can reject stale updates in updateCivilianInfo.
                fcm.setTimestamp(next.getLastUpdateTime());
                addVoiceMessage(fcm);
            } else if (se instanceof Road) {
                MFindCivilianOnRoad fcm = new MFindCivilianOnRoad(next.getID(), next.getPosition(), next.getHp(), next.getDmg(), next.getBuriedness());
                fcm.setTimestamp(next.getLastUpdateTime());
                addVoiceMessage(fcm);
            } else {
                log.error("civilian loaction error!");

            }
        }

        List<BuriedAgentInfo> agentsInfos = getAgentInfoToSend();
        for (BuriedAgentInfo next : agentsInfos) {
            MVoiceAgentBuriedSimple absm = new MVoiceAgentBuriedSimple(next.getHp(), next.getDamage(),
                    next.getBuriedness(), next.getAgentID(), next.getBuilding().getID());
            addVoiceMessage(absm);
        }
        
        // Rescue reports kept by updateMsgs are re-sent every cycle with their original timestamp
        // until they drop out of the list.
        for(Pair<Integer,EntityID> next : rescuedCivilians){
        	MCivilianRescued mr = new MCivilianRescued(next.second());
            mr.setTimestamp(next.first());
            addVoiceMessage(mr);
        }
        
        for(Pair<Integer, EntityID> next : rescuedAgents){
        	MAgentRescued arm = new MAgentRescued(next.second());
            arm.setTimestamp(next.first());
            addVoiceMessage(arm);
        }
    }

    /**
     * Picks at most TRANSFER_FINDCIV_MSG_NUM civilians who are not ignored, alive, placed, and not
     * in a refuge, and whose predicted death is far enough off. Each predicted death time is also
     * stored on the info.
     */
    private List<CivilianInfo> getUpdatedCivilianInfosToSend() {
        List<CivilianInfo> rescueableCollection = new ArrayList<CivilianInfo>();

        Iterator<Map.Entry<EntityID, CivilianInfo>> civIt = civilianInfoMap.entrySet().iterator();
        while (civIt.hasNext()) {
            Map.Entry<EntityID, CivilianInfo> entry = civIt.next();
            CivilianInfo ci = entry.getValue();
            if (isCivilianIgnored(ci.getID())) {
                continue;
            }

            if (ci.getHp() <= 0) {
                continue;
            }

            if (ci.getPosition() == null) {
                continue;
            }

            if (refugesID.contains(ci.getPosition())) {
                continue;
            }

            int deadTime = getDeadTime(ci);//this so called deaddutime is timestamp
            ci.setTimeToDie(deadTime);

            // At timestamp 100, a death time of 104 is dropped because 104 <= 104, while 105 is
            // kept.
            if (deadTime <=  context.getTimestamp() + MIN_RESCUE_TIME) {
                continue;
            }
            
            rescueableCollection.add(ci);
        }
        
        // Order comes from DeathTimeComparator, and only the first 12 after sorting are returned.
        Collections.sort(rescueableCollection, new DeathTimeComparator());
        List<CivilianInfo> ret = new ArrayList<CivilianInfo>();
        for(int i = 0;i < rescueableCollection.size() && i<TRANSFER_FINDCIV_MSG_NUM;i++){
        	ret.add(rescueableCollection.get(i));
        }

        return ret;


    }

    /**
     * Same selection for buried agents, capped at TRANSFER_AGENTBURIED_MSG_NUM and sorted by
     * AgentDeathTimeComparator.
     */
    private List<BuriedAgentInfo> getAgentInfoToSend() {
        int deadTime = 0;
        List<BuriedAgentInfo> agentColletion = new ArrayList<BuriedAgentInfo>();
        for (BuriedAgentInfo bai : needHelpAgentMap.values()) {
            EntityID aid = bai.getAgentID();
            if (isAgentIgnored(aid)) {
                continue;
            }
            deadTime = bai.getDeathTime();
            // Uses a strict comparison, unlike the civilian filter: at timestamp 100 an agent
            // dying at 104 is still kept.
            if (deadTime < context.getTimestamp() + MIN_RESCUE_TIME) {
                continue;
            }

            agentColletion.add(bai);
        }
        Collections.sort(agentColletion, new AgentDeathTimeComparator());
        List<BuriedAgentInfo> ret = new ArrayList<BuriedAgentInfo>();
        for (int i = 0; i < agentColletion.size() && i < TRANSFER_AGENTBURIED_MSG_NUM; i++) {
            ret.add(agentColletion.get(i));
        }
        return ret;

    }

    /**
     * Advances the civilian's predictor to the current timestamp, then reads one entry of its
     * death time array, chosen by buriedness.
     */
    private int getDeadTime(CivilianInfo ci) {
        ci.getPredictor().step(context.getTimestamp());
        // The index is 60 minus buriedness, clamped to 5..55: buriedness 0 gives 55, buriedness 30
        // gives 30, and buriedness 58 gives 5.
        int offset = 60 - (ci.getBuriedness());
        if (offset < 5) {
            offset = 5;
        } else if (offset > 55) {
            offset = 55;
        }

        int deadTimeFromInjury = ci.getPredictor().getDeadTime()[offset]; //get the deadtime from the data

        return deadTimeFromInjury;

    }
    
    /**
     * Keeps only the newest rescue reports that are still young enough to re-send. The civilian
     * list keeps at most 4 and the agent list at most 1.
     */
    private void updateMsgs(){
    	Collections.sort(rescuedCivilians, new TimePairComparator());
    	List<Pair<Integer,EntityID>> tmp_rescuedCivilians = new ArrayList<Pair<Integer,EntityID>>();
    	// Because the list is sorted newest first, the loop stops at the first report that is too
    	// old. At timestamp 100 with reports at 95, 70 and 50, it keeps 95 and 70 and stops at 50,
    	// whose age of 50 is at least 40.
    	for(int i = 0;i < TRANSFER_RESCUEDCIVS_MSG_NUM && i<rescuedCivilians.size();i++){
    		Pair<Integer,EntityID> rescued = rescuedCivilians.get(i);
    		if(context.getTimestamp() - rescued.first() >= RESCUEDCIVS_MSG_TIME_THRESHOLD){
    			break;
    		}
    		tmp_rescuedCivilians.add(rescued);
    	}
    	rescuedCivilians = tmp_rescuedCivilians;
    	
    	Collections.sort(rescuedAgents,new TimePairComparator());
    	List<Pair<Integer,EntityID>> tmp_rescuedAgents = new ArrayList<Pair<Integer,EntityID>>();
    	for(int i = 0;i < TRANSFER_RESCUEDAGENTS_MSG_NUM && i<rescuedAgents.size();i++){
    		Pair<Integer, EntityID> rescued = rescuedAgents.get(i);
    		// The age check here reads RESCUEDCIVS_MSG_TIME_THRESHOLD, so agent reports also age
    		// out after 40 steps.
    		if(context.getTimestamp() - rescued.first() >= RESCUEDCIVS_MSG_TIME_THRESHOLD){
    			break;
    		}
    		tmp_rescuedAgents.add(rescued);
    	}
    	rescuedAgents = tmp_rescuedAgents;
    	
    }

    /**
     * Returns the field itself, so callers share the live set rather than a copy.
     */
    public Set<EntityID> getRefugesID() {
        return refugesID;
    }

    /**
     * Returns the live map, ignored civilians included; getUnsavedCivilians gives the filtered
     * view.
     */
    public Map<EntityID, CivilianInfo> getCivilianInfoMap() {
        return civilianInfoMap;
    }

    public Map<EntityID, BuriedAgentInfo> getNeedHelpAgentMap() {
        return needHelpAgentMap;
    }

    public Map<EntityID, Set<EntityID>> getBuildingCivilianMap() {
        return buildingCivilianMap;
    }

    /**
     * Holds only what was added during the latest update, since update clears it first.
     */
    public Set<CivilianInfo> getCivIncNow() {
        return civIncNow;
    }

    public Set<CivilianInfo> getCivDelNow() {
        return civDelNow;
    }

    /**
     * Records a sighting or report. For a known civilian, a report older than its last update is
     * dropped, and an equal or newer one refreshes the predictor. An unknown civilian gets a new
     * entry, a refuge travel time, and a place in civIncNow.
     */
    public void updateCivilianInfo(EntityID cid, EntityID position, int hp, int dmg, int buriedness, int timestamp) {

        if (civilianInfoMap.containsKey(cid)) {

            CivilianInfo ci = civilianInfoMap.get(cid);
            if (timestamp < ci.getLastUpdateTime()) {
                return;
            }
            ci.updatePredictor(hp, dmg, buriedness, timestamp);

        } else {
            //civ not in map ,turn out to be a new one!
            CivilianInfo ci = new CivilianInfo(cid, position, hp, dmg, buriedness, timestamp);

            ci.setTimeCostToRefuge(getTimeToNearestRefugeOfMap(position));
            civilianInfoMap.put(cid, ci);
            civIncNow.add(ci);
        }


        //building civ

        StandardEntity se = (StandardEntity) world.getEntity(position);

        // Building membership is added for non-ignored civilians only, so an ignored civilian is
        // not put back into a building set.
        if (se != null && se instanceof Building && !isCivilianIgnored(cid)) {
            Set<EntityID> cset = buildingCivilianMap.get(se.getID());
            if (cset == null) {
                cset = new HashSet<EntityID>();
                buildingCivilianMap.put(se.getID(), cset);
            }
            cset.add(cid);
        }
    }

    //ignored means for most time we should do nothing to these civilians
    public boolean isCivilianIgnored(EntityID cid) {
        return ignoredCiv.contains(cid);
    }

    /**
     * Removes the civilian from the ignored set, so later sightings, reports and outgoing messages
     * include it again.
     */
    public void setNotIgnoreCivilian(EntityID cid) {
        ignoredCiv.remove(cid);

        CivilianInfo ci = civilianInfoMap.get(cid);
        if (ci != null) {
            Set<EntityID> bcset = buildingCivilianMap.get(ci.getPosition());
            if (bcset == null) {
                bcset = new HashSet<EntityID>();
            }
            bcset.add(cid);
        }

    }

    /**
     * Marks the civilian as ignored, removes it from the set of the building recorded as its
     * position, and lists it in civDelNow for this cycle. Unknown ids are only added to the
     * ignored set.
     */
    public void ignoreCivilian(EntityID cid) {
        ignoredCiv.add(cid);

        CivilianInfo ci = civilianInfoMap.get(cid);
        if (ci != null) {
            Set<EntityID> bcset = buildingCivilianMap.get(ci.getPosition());
            if (bcset != null) {
                bcset.remove(cid);
            }
            civDelNow.add(ci);
        }

    }

    public boolean isAgentIgnored(EntityID agentId) {
        return ignoredAgents.contains(agentId);
    }

    /**
     * Agents ignored here are skipped by every sighting and report path above and by
     * getAgentInfoToSend.
     */
    public void ignoreAgent(EntityID agentId) {
        ignoredAgents.add(agentId);
    }

    /**
     * Builds a new list of every known civilian not yet ignored, with no check of HP or position.
     */
    public List<CivilianInfo> getUnsavedCivilians() {
        List<CivilianInfo> ret = new ArrayList<CivilianInfo>();

        for (CivilianInfo next : civilianInfoMap.values()) {
            if (isCivilianIgnored(next.getID())) {
                continue;
            }
            ret.add(next);
        }

        return ret;
    }

    /**
     * Finds the shortest graph distance from the civilian's area to any refuge, then divides it by
     * 41000 and truncates. For example, a distance of 100000 gives 2.
     */
    public int getTimeToNearestRefugeOfMap(EntityID civLocateArea) {
        Set<Refuge> refuges = context.getAntComponentKit().getAntMapBasisComponent().getRefugeSet();

        StandardEntity se = (StandardEntity) context.getWorld().getEntity(civLocateArea);
        if (se instanceof Area) {

            Area civloc = (Area) se;
            // Starts from Integer.MAX_VALUE, so with no refuges the result is 2147483647 / 41000,
            // truncated to 52377.
            double dist = (double) (Integer.MAX_VALUE);
            double tmp;
            for (Refuge refuge : refuges) {
                tmp = scg.getDistanceToRefuge(civloc, refuge);
                if (tmp < dist) {
                    dist = tmp;
                }
            }

            return (int) (dist / 41000.0);//time to get there

        } else {
            // A position that is not an area, for example an ambulance team or an unknown id, gets
            // the fixed value 5.
            return 5;
        }
    }

    @Override
    public String getComponentName() {
        return this.getClass().getName();
    }
    
    
    /**
     * Sorts a few hand-made timestamp pairs with TimePairComparator and prints them, showing the
     * newest-first order: 7, 5, 3, 3, 1.
     */
    public static void main(String args[]){
    	List<Pair<Integer, EntityID>> rescuedCivilians = new ArrayList<Pair<Integer,EntityID>>();
    	rescuedCivilians.add(new Pair<Integer,EntityID>(1, new EntityID(1)));
    	rescuedCivilians.add(new Pair<Integer,EntityID>(5, new EntityID(5)));
    	rescuedCivilians.add(new Pair<Integer,EntityID>(3, new EntityID(3)));
    	rescuedCivilians.add(new Pair<Integer,EntityID>(7, new EntityID(7)));
    	rescuedCivilians.add(new Pair<Integer,EntityID>(3, new EntityID(3)));
    	Collections.sort(rescuedCivilians,new TimePairComparator());
    	System.out.println(rescuedCivilians);
    	
    }

}
