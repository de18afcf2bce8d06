/*
 * Plans which civilian each ambulance team should dig out on this cycle, using the civilian and
 * building knowledge held in amc. perform runs four steps in a fixed order. First it filters
 * civilians and simulates rescues until the remaining set can all be saved. Next it gives every
 * available team a target, then gives a follow-up target to teams whose civilian already has
 * enough rescuers. Last it passes both assignment maps and the pruned civilian list to akc. All
 * steps share and shrink rescueableCollection, while lastAssign and secondFinalAssign carry over
 * between calls so teams can keep targets that are still valid.
 */
package ant.utils.civilian;

import ant.component.at.AmbulanceKernelComponent;
import ant.component.at.AmbulanceMemComponent;
import ant.utils.comparator.DeathTimeComparator;
import ant.utils.comparator.EntityIDComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class AmbulanceKernelSimple{
    private static Log log = LogFactory.getLog(AmbulanceKernelSimple.class);

    /**
     * Civilians whose predicted death time is above this are set aside and only added back when
     * fewer than MIN_RESCUEABLE_COLLECTTION_SIZE other candidates remain.
     */
    private static final int LONG_LIFE_TIME = 500;
    /**
     * A civilian predicted to die within this many steps of the current time is dropped from
     * planning.
     */
    private static final int MIN_RESCUE_TIME = 5;
    private static final int MIN_RESCUEABLE_COLLECTTION_SIZE = 3;
    /**
     * Capacity passed to the simulation heap.
     */
    private static final int CURRENT_TASK_QUEUE_SIZE = 40;

    public static final int  TIMECOSTONWAY = 10;    // 이동비용 시간
    /**
     * Fire deadline used when no burning building is tracked; through Math.min it also caps the
     * death time of civilians who are not burning.
     */
    private static final int DEFAULT_TIME = 500;

    /**
     * Rebuilt by each findSubsetToRescue, then pruned again by findAtWhoNeedSecondAssign; the
     * assignment steps and the order message all read this same list.
     */
    private List<CivilianInfo> rescueableCollection = null;
    /**
     * Civilian ID to the number of teams recorded as digging it, stored only when that number is
     * above zero.
     */
    private Map<EntityID, Integer> nowRescuePerformance;
    /**
     * Slack per civilian from the latest simulation: death time minus simulated finish time minus
     * refuge travel time.
     */
    private Map<EntityID, Integer> rescueMargin;

    /**
     * assignTarget makes finalAssign point at this same map, so clearing greedyAssign also empties
     * finalAssign.
     */
    private Map<EntityID, EntityID> greedyAssign;
    private Map<EntityID, EntityID> finalAssign;
    /**
     * Kept across calls and only added to, except on an empty collection; assignTarget reuses an
     * entry when checkLastAssign still accepts it.
     */
    private Map<EntityID, EntityID> lastAssign;


    private AmbulanceMemComponent amc;
    private AmbulanceKernelComponent akc;

    /**
     * Written at the end of one perform and read by assignTarget on the next call, before
     * assignSecondTarget replaces it.
     */
    private Map<EntityID, EntityID> secondFinalAssign = null;

    public AmbulanceKernelSimple(AmbulanceMemComponent amc, AmbulanceKernelComponent akc){
    	this.amc = amc;
    	this.akc = akc;
    	this.rescueMargin = new HashMap<EntityID, Integer>();
    	this.greedyAssign = new HashMap<EntityID, EntityID>();
    	this.lastAssign = new HashMap<EntityID, EntityID>();
    	this.secondFinalAssign = new HashMap<EntityID, EntityID>();
    }

    /**
     * The order is required: assignSecondTarget reads the finalAssign built by assignTarget, and
     * assignTarget reads the secondFinalAssign left by the previous call.
     */
    public void perform(){
    	findSubsetToRescue();
    	assignTarget();
    	assignSecondTarget();
    	sendOrderMsg();
    }
    private void findSubsetToRescue(){
        List<CivilianInfo> longLifeTimeCiv = new ArrayList<CivilianInfo>();
        nowRescuePerformance = new HashMap<EntityID, Integer>();
        rescueableCollection = new ArrayList<CivilianInfo>();
        Iterator<Map.Entry<EntityID, CivilianInfo>> civIt = amc.getCivilianInfoMap().entrySet().iterator();

        while(civIt.hasNext()){
            Map.Entry<EntityID, CivilianInfo> entry = civIt.next();
            CivilianInfo ci = entry.getValue();
            if(amc.isCivilianIgnored(ci.getID())) continue;

            if(amc.isUnreachableCiv(ci.getID()))
                continue;
        	
            // A civilian with no HP is ignored permanently, so later calls drop it at the first
            // check.
            if(ci.getHp() <= 0){
                amc.ignoreCivlian(ci.getID());
                continue;
            }
            // Only civilians inside a known building that is not a refuge stay candidates.
            BuildingInfo bi = amc.getBuildingInfoMap().get(ci.getPosition());
            if(bi == null) continue;
            if(amc.getRefugesID().contains(ci.getPosition())) continue;

            // Must run before the two death-time tests below, which read the value it sets.
            updateDeadTime(ci);

            if(ci.getTimeToDie() <= amc.getCurrentTime() + MIN_RESCUE_TIME) continue;
            if(ci.getTimeToDie() > LONG_LIFE_TIME) {
            	longLifeTimeCiv.add(ci);
                continue;
            }
            rescueableCollection.add(ci);

            if(ci.getResuceATSet().size() > 0)
                nowRescuePerformance.put(ci.getID(), ci.getResuceATSet().size());
        }
        // Example: with two short-lived candidates, fewer than three, every long-lived civilian is
        // added as well.
        if(rescueableCollection.size() < MIN_RESCUEABLE_COLLECTTION_SIZE)
        	rescueableCollection.addAll(longLifeTimeCiv);
        Collections.sort(rescueableCollection, new DeathTimeComparator());
        // Each pass simulates rescuing the list with all available teams. If some civilian would
        // die before reaching a refuge, one civilian is removed and the pass repeats on the
        // shorter list.
        while(!rescueableCollection.isEmpty()){
            rescueMargin = new HashMap<EntityID, Integer>();
            Set<EntityID> savedCiv = new HashSet<EntityID>();
            BinaryMinHeap currTaskQueue = new BinaryMinHeap(CURRENT_TASK_QUEUE_SIZE);
            int forcePower = amc.getAvailableATs().size();
            int index = 0;
            int time = amc.getCurrentTime();
            // Initial fill from current time plus travel cost: each civilian in list order gets
            // the teams it needs. The first one that cannot be fully covered takes the remaining
            // teams, and index stays on it so it is topped up later.
            while(forcePower > 0 && index < rescueableCollection.size()){
           
                if(savedCiv.contains(rescueableCollection.get(index).getID())){
                    index++;
                    continue;
                }
                SimulationElement se = null;
                EntityID cid = rescueableCollection.get(index).getID();
                if(currTaskQueue.containsKey(cid.getValue()))
                    se = (SimulationElement) currTaskQueue.get(cid.getValue());
                else
                    se = new SimulationElement(cid.getValue(), this.amc);
                
                int numATNeeded = se.getNumATNeeded(time + TIMECOSTONWAY);
                
                if(numATNeeded <= forcePower){
                    forcePower -= numATNeeded;
                    se.addATSkillful(numATNeeded, time + TIMECOSTONWAY);
                    if(currTaskQueue.containsKey(se.getHashKey()))
                        currTaskQueue.decreaseKey(se, se.getPriority());
                    else
                        currTaskQueue.put(se);
                    index++;
                    savedCiv.add(new EntityID(se.getCid()));
                }else{
                    se.addATSkillful(forcePower, time + TIMECOSTONWAY);
                    forcePower = 0;
                    if(currTaskQueue.containsKey(se.getHashKey()))
                        currTaskQueue.decreaseKey(se, se.getPriority());
                    else
                        currTaskQueue.put(se);
                }
            }


           // Stays true only if every simulated rescue finishes in time.
           boolean flag = true;
            while(!currTaskQueue.isEmpty()){
                SimulationElement seSaved = (SimulationElement) currTaskQueue.deleteMin();
                // Failure when the finish time plus the trip to a refuge is later than the death
                // time.
                if(seSaved.getTimeSaved() + seSaved.getTimeToRefuge() > seSaved.getTimeDead()){
                    int savedCid = seSaved.getCid();
                    // Scans the list up to and including the failing civilian and removes the
                    // entry scoring highest on buriedness minus four per recorded rescuer. For
                    // example, buriedness 30 with 2 rescuers scores 22 and beats buriedness 25
                    // with none.
                    int maxBuryIndex = 0;
                    int maxBury = -1000;
                    for(int i=0;i<rescueableCollection.size();i++){
                        CivilianInfo ci = rescueableCollection.get(i);
                        if(ci.getBuriedness() - 4 * (ci.getResuceATSet().size()) > maxBury) {
                        	
                            maxBury = ci.getBuriedness() - 4 * (ci.getResuceATSet().size());
                            maxBuryIndex = i;
                        }
                        if(ci.getID().getValue() == savedCid) break;
                    }
                    rescueableCollection.remove(maxBuryIndex);
                    // Stops draining the heap; the outer loop then rebuilds the whole simulation.
                    flag = false;
                    break;
                }else{
                    
                   // Success: record the slack, return this civilian's teams to the pool and
                   // schedule further civilians from its finish time.
                   EntityID savedCid = new EntityID(seSaved.getCid());
                    // Example: death 120, saved 90, refuge trip 20 gives a margin of 10.
                    rescueMargin.put(savedCid, seSaved.getTimeDead() - seSaved.getTimeSaved() - seSaved.getTimeToRefuge());
                    savedCiv.add(new EntityID(seSaved.getCid()));
                    forcePower += seSaved.getATnum();
                    while(forcePower > 0 && index < rescueableCollection.size()){
                        while(index < rescueableCollection.size() && savedCiv.contains(rescueableCollection.get(index).getID()))
                            index++;
                        if(index >= rescueableCollection.size()) break;

                        SimulationElement se = null;
                        EntityID cid = rescueableCollection.get(index).getID();
                        if(currTaskQueue.containsKey(cid.getValue()))
                            se = (SimulationElement) currTaskQueue.get(cid.getValue());
                        else
                            se = new SimulationElement(cid.getValue(), this.amc);
                        // Later rescues start at the released civilian's finish time plus travel
                        // cost instead of at the current time.
                        int numATNeeded = se.getNumATNeeded(seSaved.getTimeSaved() + TIMECOSTONWAY);

                        if(numATNeeded <= forcePower){
                            forcePower -= numATNeeded;
                            se.addAT(numATNeeded, seSaved.getTimeSaved() + TIMECOSTONWAY);
                            if(currTaskQueue.containsKey(se.getCid()))
                                currTaskQueue.decreaseKey(se, se.getPriority());
                            else
                                currTaskQueue.put(se);
                            index++;
                            savedCiv.add(new EntityID(se.getCid()));
                        }else{
                            se.addAT(forcePower, seSaved.getTimeSaved() + TIMECOSTONWAY);

                            forcePower = 0;
                            if(currTaskQueue.containsKey(se.getCid()))
                                currTaskQueue.decreaseKey(se, se.getPriority());
                            else
                                currTaskQueue.put(se);
                        }
                    }

                }

            }

            // Feasible plan: the rescue priority is the list position, so the first civilian after
            // sorting gets 0. If the list emptied instead, the outer loop ends without setting
            // priorities.
            if(flag)
            {
            	for(int i =0;i< rescueableCollection.size();i++)
            		rescueableCollection.get(i).setRescuePriority(i);
                break;
            }
        }
    }

    private void assignTarget(){

        // Both maps are reset so no stale target survives a cycle with no candidates.
        if(rescueableCollection.isEmpty()){
            finalAssign = new HashMap<EntityID, EntityID>();
            lastAssign = new HashMap<EntityID, EntityID>();
            log.warn("Rescueable Collection is empty");
            return;
        }
        // From here on timeToDie holds the second death time, which reads predictor entry 30
        // instead of the buriedness offset; greedy scoring reads this value.
        for(CivilianInfo ci : rescueableCollection)
            ci.setTimeToDie(ci.getSecondDeadTime());
        AssignInfoSimple assignInfo = new AssignInfoSimple(rescueableCollection, amc);
        // For each team, keep its last target, otherwise its previous second target, otherwise a
        // greedy pick. Each choice is registered in assignInfo so later greedy picks account for
        // it.
        for(EntityID atId : amc.getAvailableATs()){
            if(checkLastAssign(atId, lastAssign.get(atId))){
                assignInfo.assign(atId, lastAssign.get(atId));
                continue;
            }
            if(checkSecondAssign(atId)){
                assignInfo.assign(atId, secondFinalAssign.get(atId));
                continue;
            }
           
            EntityID newCiv = assignCivilianGreedy(atId, assignInfo);
            
            assignInfo.assign(atId, newCiv);
        }
        greedyAssign.clear();
        greedyAssign.putAll(assignInfo.getAssignation());
        finalAssign = greedyAssign;
        // Entries for teams that are no longer available remain, but only available teams look
        // them up.
        lastAssign.putAll(assignInfo.getAssignation());
    }
    
    /**
     * Returns {civilian ID value, distance} for the nearest civilian in oneCivCol that is not in
     * anotherCivCol. If every candidate is in anotherCivCol it returns the nearest overall, and
     * {0, 0} if oneCivCol is empty.
     */
    private long[] findNearestCivilian(EntityID atID, Collection<EntityID> oneCivCol, Set<EntityID> anotherCivCol){
    	long[] resultAll = new long[2];
    	long[] resultBest = new long[2];
    	long minDistBest = Integer.MAX_VALUE;
    	long minDistAll = Integer.MAX_VALUE;
    	
    	
    	for (Iterator<EntityID> it = oneCivCol.iterator(); it.hasNext(); ) {
		    EntityID idTarget = it.next();

		    long dist = this.amc.manhattanDistance(atID, StandardEntityURN.AMBULANCE_TEAM,
                    idTarget, StandardEntityURN.CIVILIAN);
		    
		    if(dist < minDistAll)
            {
            	minDistAll = dist;
            	resultAll[0] = idTarget.getValue();
            	resultAll[1] = dist;
            }
            if(!anotherCivCol.contains(idTarget) && dist < minDistBest)
            {
            	minDistBest = dist;
            	resultBest[0] = idTarget.getValue();
            	resultBest[1] = dist;
            }    	
		}
    	       
    	// minDistBest keeps its start value only when no candidate outside anotherCivCol was
    	// found.
    	if(minDistBest != Integer.MAX_VALUE)
    		return resultBest;
    	return resultAll;    	
    }

    private void assignSecondTarget()
    {
        secondFinalAssign = new HashMap<EntityID, EntityID>();
        // Must come before AssignInfoSimple is built, because it removes civilians from
        // rescueableCollection.
        List<EntityID> atsNeedSecondAssign = findAtWhoNeedSecondAssign();
        AssignInfoSimple assigInfo = new AssignInfoSimple(rescueableCollection, amc);

        if(rescueableCollection.isEmpty()){
            return;
        }
        // Registers the kept first assignments so the greedy picks below account for them.
        for(Iterator<Map.Entry<EntityID, EntityID>> next = finalAssign.entrySet().iterator(); next.hasNext(); ){
            Map.Entry<EntityID, EntityID> entry = next.next();
            if(atsNeedSecondAssign.contains(entry.getKey()))
                continue;
            assigInfo.assign(entry.getKey(), entry.getValue());
        }


        // Teams are handled in sorted ID order, and each pick is registered at once so the next
        // team sees it.
        for(EntityID atId : atsNeedSecondAssign){
            EntityID newCiv = assignCivilianGreedy(atId, assigInfo);
            secondFinalAssign.put(atId, newCiv);
            assigInfo.assign(atId, newCiv);
        }
    }

    private void sendOrderMsg(){
      

        // The collection sent here is already pruned by findAtWhoNeedSecondAssign.
        akc.sendOrderForKernel(finalAssign, secondFinalAssign, rescueableCollection);


    }



    /**
     * Debug helper printing the time followed by [team,civilian] pairs to standard output.
     */
    private void showAssignInfo(Map<EntityID, EntityID> assign){
    	String str = amc.getCurrentTime()+" Assign:";
    	for(Iterator<Map.Entry<EntityID, EntityID>> next = assign.entrySet().iterator(); next.hasNext(); ){
    		Map.Entry<EntityID, EntityID> entry = next.next();
    		str = str +"["+entry.getKey()+","+entry.getValue()+"],";
    	}
    	System.out.println(str);
    }

    /**
     * Debug helper printing each candidate with its timeToDie to standard error.
     */
    private void showRescuableCollection(){
    	String str = amc.getCurrentTime()+" RC:";
    	for(Iterator<CivilianInfo> next = rescueableCollection.iterator(); next.hasNext(); ){
    		CivilianInfo ci = next.next();
    		str = str +"("+ci.getID()+","+ci.getTimeToDie()+"), ";
    	}
    	System.err.println(str);
    }

    private void updateDeadTime(CivilianInfo ci){
        // A locked civilian, set when found burning, keeps its old deadlines while its building is
        // unknown or on fire. Once the fire is out it is unlocked and the predictor is asked to
        // resample.
        if(ci.isLocked()){
            BuildingInfo bi = amc.getBuildingInfoMap().get(ci.getPosition());
            if(bi == null) return;
            if(bi.isOnFire()) return;
            ci.unlock();
            ci.getPredictor().setParticlesNeedResample();
        }
        ci.getPredictor().step(amc.getCurrentTime());
        // Deeper burial reads an earlier predictor entry. Buriedness 30 gives offset 30; 0 gives
        // 60, clamped to 55; 58 gives 2, clamped to 5.
        int offset = 60 - ci.getBuriedness();
        if(offset < 5) offset = 5;
        else if(offset > 55) offset = 55;
        int deadTimeFromInjury = ci.getPredictor().getDeadTime()[offset];

        int deadTimeFromFire = 0;
        Building nearestBurningBuilding = null;
        // nearestBurningBuilding starts null here, so this branch runs and the fire deadline
        // becomes DEFAULT_TIME.
        if(nearestBurningBuilding == null){
            deadTimeFromFire = DEFAULT_TIME;
            ci.setDeadTimeFromFire(DEFAULT_TIME);
            ci.setNearestBurningBuilding(null);
        }else if(nearestBurningBuilding.equals(ci.getNearestBurningBuilding())){
            deadTimeFromFire = ci.getDeadTimeFromFire();
        }else{
            deadTimeFromFire = 0;
            ci.setNearestBurningBuilding(nearestBurningBuilding);
            long dist = amc.distance(ci.getID(), StandardEntityURN.CIVILIAN, 
                    nearestBurningBuilding.getID(), StandardEntityURN.BUILDING);
            int additionalTime = TIMECOSTONWAY;
            if(additionalTime < 0) additionalTime = 0;
            deadTimeFromFire = (int) (amc.getCurrentTime() + (dist/1000) + additionalTime);
            deadTimeFromFire += 20;
            ci.setDeadTimeFromFire(deadTimeFromFire);
        }


        // A burning civilian buried deeper than 20 is treated as dying now, otherwise in 20 steps,
        // and stays locked until the fire is out.
        if(isCivilianBurning(ci)){
            ci.lock();
            int bury = ci.getBuriedness();
            if(bury > 20){
                ci.setTimeToDie(amc.getCurrentTime());
                ci.setSecondDeadTime(amc.getCurrentTime());
            }
            else{
                ci.setTimeToDie(amc.getCurrentTime() + 20);
                ci.setSecondDeadTime(amc.getCurrentTime() + 20);
            }
        }else{
            // Not burning: the earlier of the injury and fire deadlines, while the second death
            // time uses predictor entry 30.
            ci.setTimeToDie(Math.min(deadTimeFromInjury, deadTimeFromFire));
            ci.setSecondDeadTime(Math.min(ci.getPredictor().getDeadTime()[30], deadTimeFromFire));
        }
    }

    /**
     * Unknown positions count as not burning.
     */
    private boolean isCivilianBurning(CivilianInfo ci){

        BuildingInfo bi = amc.getBuildingInfoMap().get(ci.getPosition());
        if(bi == null) return false;
        if(bi.isOnFire()) return true;
        return false;
    }

    /**
     * The last target is kept only if it exists, lies under the distance threshold, is still a
     * candidate and is not ignored.
     */
    private boolean checkLastAssign(EntityID atId, EntityID cid){
    	if(cid == null)
    		return false;
    	long dist_at_civ = this.amc.manhattanDistance(atId, StandardEntityURN.AMBULANCE_TEAM,
                cid, StandardEntityURN.CIVILIAN);
        if(dist_at_civ >= 1073741L)
            return false;

        // Compares the CivilianInfo object from the map against the list entries.
        if(!rescueableCollection.contains(amc.getCivilianInfoMap().get(cid)))
            return false;
        if(amc.isCivilianIgnored(cid)) return false;
        return true;
    }

    /**
     * Accepted only when the previous cycle gave this team a second target that is still a
     * candidate.
     */
    private boolean checkSecondAssign(EntityID atId){
        if(!secondFinalAssign.containsKey(atId)) return false;
        EntityID cid = secondFinalAssign.get(atId);
        CivilianInfo ci = amc.getCivilianInfoMap().get(cid);
        if(!rescueableCollection.contains(ci))
            return false;
        return true;
    }

    /**
     * The score is Manhattan distance plus an urgency penalty, so civilians with little time left
     * look nearer. Civilians with more than 140 steps left get the full dist_half_map penalty.
     */
    private EntityID assignCivilianGreedy(EntityID atId, AssignInfoSimple ainfo){
        int time_urgent = 140;
        int dist_half_map = Math.max(amc.getWidth()/2, amc.getHeight()/2);
        dist_half_map = (int) (dist_half_map * 1.5);
        // Example: a 1,000,000 by 600,000 map gives 750,000 and coef about 5357. A civilian with
        // 40 steps left adds about 214,285; at exactly 140 both branches add 750,000.
        double coef = dist_half_map / (double)time_urgent;
        Set<EntityID> savedCiv = ainfo.getSavedCiv();
        EntityID resAllCiv = null;
        EntityID resBestCiv = null;
        long minDistBest = Integer.MAX_VALUE;
        long minDistAll = Integer.MAX_VALUE;
        for(CivilianInfo ci:rescueableCollection){
            long dist = this.amc.manhattanDistance(atId, StandardEntityURN.AMBULANCE_TEAM,
                                        ci.getID(), StandardEntityURN.CIVILIAN);
            if(ci.getTimeToDie() - amc.getCurrentTime() > time_urgent)
                dist += dist_half_map;
            else{
                double timeLeftPenalty = coef * (ci.getTimeToDie() - amc.getCurrentTime());
                dist += (int) timeLeftPenalty;
            }
            if(dist < minDistAll){
                minDistAll = dist;
                resAllCiv = ci.getID();
            }
            // Prefers civilians not in savedCiv and falls back to the lowest score overall.
            // Returns null for an empty list.
            if(!savedCiv.contains(ci.getID()) && dist < minDistBest){
                minDistBest = dist;
                resBestCiv = ci.getID();
            }
        }
        if(minDistBest != Integer.MAX_VALUE)
            return resBestCiv;
        return resAllCiv;
    }
    
    /**
     * Groups finalAssign by civilian. When a civilian's recorded rescuer count doubled reaches its
     * buriedness, all teams assigned to it need a second target and it leaves
     * rescueableCollection.
     */
    private List<EntityID> findAtWhoNeedSecondAssign(){
        Map<EntityID, List<EntityID>> civilianNeedAt = new HashMap<EntityID, List<EntityID>>();
        List<EntityID> atsNeedSecondAssign = new ArrayList<EntityID>();
        Iterator<EntityID> it = finalAssign.values().iterator();
        while(it.hasNext()){
            EntityID cid = it.next();
            if(civilianNeedAt.containsKey(cid))
                continue;
            ArrayList<EntityID> atList = new ArrayList<EntityID>();
            for(Map.Entry<EntityID, EntityID> entry : finalAssign.entrySet()){
                if(entry.getValue().equals(cid)){
                    atList.add(entry.getKey());
                }
            }
            civilianNeedAt.put(cid, atList);
            CivilianInfo ci = amc.getCivilianInfoMap().get(cid);
            // Example: 3 recorded rescuers and buriedness 6 gives 6 >= 6, so its teams get second
            // targets.
            if(ci.getResuceATSet().size() * 2 >= ci.getBuriedness()){
                for(EntityID atId : atList){
                    atsNeedSecondAssign.add(atId);
                    rescueableCollection.remove(ci);
                }
            }
        }
        // Sorting fixes the order in which assignSecondTarget hands out greedy picks.
        Collections.sort(atsNeedSecondAssign, new EntityIDComparator());
        return atsNeedSecondAssign;
    }
}
