/*
 * Answers the yes/no and lookup questions an ambulance team needs, reading the entity world and
 * the component kit held in its AgentContext. The questions cover whether a civilian is already
 * carried, whether a seen civilian can be loaded or a seen human dug out, whether the ambulances
 * already in a building will finish before a civilian dies, and whether an agent has moved since
 * the start. Geometry helpers return sentinel values (Integer.MAX_VALUE or null) instead of
 * failing when an ID is not an Area. None of the methods change state, so they can be called in
 * any order.
 */
package ant.agent.behavior;

import ant.AgentContext;
import ant.component.at.AmbulanceMemComponent;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.HumanInfoComponent;
import ant.utils.civilian.CivilianInfo;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class ATBehavior extends AntBehavior<AmbulanceTeam>{
	public ATBehavior(AgentContext context) {
		super(context);
	}

	private static Log log = LogFactory.getLog(ATBehavior.class);
	
	//all static define for AT
	//interval of search when no target
	public static final int AT_TASK_READD_INTERVAL = 20;
	//min coefficent of AT when be wanted & stuck
	public static final int AT_MIN_RESCUE_COST = 4;
	
	/**
	 * A null ID gives false; an unknown ID also gives false, because instanceof is false for a
	 * null entity.
	 */
	public boolean isCivilian(EntityID human){
		if (human==null){
			return false;
		}
		StandardEntity man=(StandardEntity) this.context.getWorld().getEntity(human);
		if (man instanceof Civilian){
			return true;
		}
		return false;
	}
	
	public EntityID getLoadedCivilian(){
		Collection<StandardEntity> civilians = this.context.getWorld().getEntitiesOfType(StandardEntityURN.CIVILIAN);
		for (StandardEntity entity : civilians) {
			Human h=(Human)entity;
			// A carried civilian's position is the carrying ambulance itself, so a match on this
			// agent's ID means it is loaded. The first match found in iteration order is returned.
			if (h.isPositionDefined() && h.getPosition().equals(this.context.getAgentID())){
				return entity.getID();
			}
		}
		
		return null;
	}
	/**
	 * 判断平民可以被搜救吗?
	 */
	public boolean canLoadCivilian(EntityID civilian) {
		// Passes only if the civilian is seen, stands in the same area as this ambulance, is
		// inside a building that is not a refuge, and is alive and not buried.
		if(!canSee(civilian)) {
			return false;
		}
		StandardEntity se = context.getWorld().getEntity(civilian);
		if(se == null || !(se instanceof Civilian)) {
			return false;
		}
		Civilian c = (Civilian)se;
		if(!c.isPositionDefined()) {
			return false;
		}
		
		if(!c.getPosition().equals(context.getHuman().getPosition())) {
			return false;
		}
		StandardEntity position = context.getWorld().getEntity(c.getPosition());
		// Refuge is tested before Building because in rescuecore2 a Refuge is also a Building, so
		// the Building test alone would let refuge civilians through.
		if (position instanceof Refuge){
			return false;
		}
		if(!(position instanceof Building)) {
			return false;
		}
		if(!c.isHPDefined()) {
			return false;
		}
		if(c.getHP() <= 0) {
			return false;
		}
		if(c.isBuriednessDefined()) {
			if(c.getBuriedness() > 0) {
				return false;
			} 
		}else {
			if(!c.isDamageDefined()) {
				return false;
			}
			if(!(c.getDamage() > 0) && c.getHP() == 10000) {
				return false;
			}
			log.error("c.getDamage()==0 && c.getHP()!=10000");
		}
		return true;
	}
	/**
	 * 判断人类可以被搜救吗?
	 */
	public boolean canRescueHuman(EntityID hid) {
		// Unlike canLoadCivilian this accepts any Human, agents included. It needs buriedness
		// known and above zero, since only a buried human needs digging; unknown buriedness
		// rejects.
		if(!canSee(hid)) {
			return false;
		}
		
		StandardEntity se = context.getWorld().getEntity(hid);
		if(!(se instanceof Human)) {
			return false;
		}
		
		Human human = (Human)se;
		if(!human.isPositionDefined()) {
			return false;
		}
		if(!human.getPosition().equals(this.context.getHuman().getPosition())) {
			return false;
		}
		
		StandardEntity position = context.getWorld().getEntity(human.getPosition());
		if (!(position instanceof Building)){
			return false;
		}
		if (position instanceof Refuge){
			return false;
		}
		if(!human.isBuriednessDefined()) {
			return false;
		}
		if(human.getBuriedness() <= 0) {
			return false;
		}
		
		if(!human.isHPDefined()) {
			return false;
		}
		if(human.getHP() <= 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Decides whether the ambulances already in the civilian's building can get it to a refuge
	 * with at least 10 steps to spare before its death time.
	 */
	public boolean isATEnough(CivilianInfo ci){
		HumanInfoComponent hic=(HumanInfoComponent) this.context.getAntComponentKit().getAntComponent(HumanInfoComponent.class);
		AmbulanceMemComponent amc=(AmbulanceMemComponent) this.context.getAntComponentKit().getAntComponent(AmbulanceMemComponent.class);
		StandardEntity se=(StandardEntity) this.context.getWorld().getEntity(ci.getPosition());
		if (se == null){
			return false;
		}
		if (!(se instanceof Building)){
			return false;
		}
		//must be a building
		Set<EntityID> set=amc.getATSetInBuilding((Building) se);
		// No ambulance recorded in the building means nobody is covering it, so the answer is
		// false.
		if (set==null || set.size()==0){
			return false;
		}
		//there is AT in this building.
		Set<EntityID> civSet=hic.getBuildingCivilianMap().get(se.getID());
		if (civSet == null || civSet.size()==0){
			log.error("BuildingCivilianMap error!");
			return true;
		}
		
		//rescue time is shared among the ATs in the building, counting at most 3 civilians
		int timeneeded=ci.getTimeCostToRefuge()+ci.getBuriedness()*(civSet.size()<=3?civSet.size():3)/set.size();

		// Worked example: refuge cost 15, buriedness 30, 5 civilians (capped at 3) and 2
		// ambulances give 15 + 30*3/2 = 60. At time 100 that is 160, which is below 200 - 10, so
		// the answer is true. The division is integer division on the product.
		int savedTime=amc.getCurrentTime()+timeneeded;
		if ( savedTime < ci.getTimeToDie() - 10 ){
			return true;
		}
		return false;
	}
	
	public int[] getAreaXY(EntityID id){
		int[] ret=new int[2];
		// {MAX_VALUE, MAX_VALUE} is returned when the ID is not an Area.
		ret[0]=Integer.MAX_VALUE;
		ret[1]=Integer.MAX_VALUE;
		StandardEntity se=(StandardEntity) this.context.getWorld().getEntity(id);
		if (se instanceof Area){
			ret[0]=((Area)se).getX();
			ret[1]=((Area)se).getY();
		}
		return ret;
	}
	public Area getArea(EntityID id){
		Area ret=null;
		StandardEntity se=(StandardEntity) this.context.getWorld().getEntity(id);
		if (se instanceof Area){
			ret=(Area)se;
		}
		return ret;
	}
	public long manhattanDistanceToArea(EntityID areaid){
		// Integer.MAX_VALUE stays as the result when the ID is not an Area. Otherwise the distance
		// is measured from this agent's current x and y to the area's centre point.
		long ret=Integer.MAX_VALUE;
		StandardEntity se=(StandardEntity) this.context.getWorld().getEntity(areaid);
		if (se instanceof Area){
			ret=GeoUtils.manhattanDistance(this.context.getHuman().getX(), this.context.getHuman().getY(), ((Area)se).getX(), ((Area)se).getY());
		}
		return ret;
	}
    public List<Civilian> getNearbyCivilian() {
		List<Civilian> ret=new ArrayList<Civilian>();
        // Only civilians in the current sight map are returned, not every civilian in the world
        // model.
        Collection<StandardEntity> result = this.context.getAntComponentKit().getChangeSetDetailComponent().getEntitiesInSightMap(StandardEntityURN.CIVILIAN).values();
        for (StandardEntity standardEntity : result) {
			ret.add((Civilian)standardEntity);
		}
		return ret;
    }	
    public boolean canBeSavedNaive(int hp,int dmg,int buriedness,int timestamp){
    	int deathTime = getDeathTimeNaive(hp, dmg, timestamp);
    	// Example: at timestamp 50 with buriedness 20 and a death time of 65, 70 > 65 gives false.
    	// A sum equal to the death time still gives true.
    	if (timestamp+buriedness>deathTime) //获救后死亡（还没来得及adv算法）
    		return false;
    	return true;    	
    }
    
    public boolean isAgentRescued(EntityID agentID){
    	AgentLocationComponent alc=this.context.getAntComponentKit().getAgentLocationComponent();
    	//被别人拉走的Civilian不应该加入列表:)
		EntityID initLocation = alc.getAgentInitialLocation(agentID);
		EntityID lastLocation = alc.getAgentLastLocation(agentID);
		// Any difference between the first and last recorded location counts as rescued, whoever
		// moved the agent.
		if (!initLocation.equals(lastLocation)){
			return true;
		}else{
			return false;
		}
    }
}
