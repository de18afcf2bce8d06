/*
 * Picks which mid-spotted jigsaw a Sprite agent should go to, under a policy set once from
 * communication bandwidth. Until two cycles after the configured ignore time, the nearest policy
 * applies. On that cycle, bandwidth that is none, poor or unknown keeps it, and anything else
 * switches to the select policy. The nearest policy keeps jigsaws reachable within the overtime
 * limit and draws randomly from the closest distance band. The select policy drops jigsaws that
 * more than three unburied pf agents are closer to, then takes the one nearest by static graph
 * distance.
 */
package ant.component.pf.adv;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;
import ant.component.pf.ObjectiveJigsaw;
import ant.component.pf.ObjectiveJigsawMetaComponent;
import ant.component.pf.ObjectiveRaceComponent;
import ant.component.universal.AgentLocationComponent;
import ant.component.universal.JamComponent;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.map.component.StaticCityGraphComponent;
import ant.utils.RandomSelector;
import ant.utils.geo.GeoUtils;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class ObjectiveSpriteWantedComponent implements AntComponent{
  private static final Log log = LogFactory.getLog(ObjectiveSpriteWantedComponent.class);
	/**
	 * A jigsaw stays a candidate when at most this many other agents are closer to it.
	 */
	private static final int QUERY_CLOSE_IGNORE_COUNT = 3;
	/**
	 * Upper bound on the estimated round-trip cost that getTaskNearest compares against.
	 */
	private static final double LOW_BANDWIDTH_OVERTIME = 30;

  private AgentContext context;

  private StandardWorldModel world;
  
  private AgentLocationComponent alc;
  private ObjectiveJigsawMetaComponent ojmc;
  private ObjectiveRaceComponent orc;

  private StaticCityGraphComponent scg;

  private JamComponent jc;

  private boolean nearestPolicy = true;

  private Random rand;

  private HashSet<EntityID> sprites;

  private Set<Human> pfset;
  
  
  @Override
  public String getComponentName() {
    return ObjectiveSpriteWantedComponent.class.getName();
  }

  @Override
  public void initial(AgentContext context, StandardWorldModel world) {
    this.context = context;
    this.world = world;
    
    alc = context.getAntComponentKit().getAgentLocationComponent();
    ojmc = (ObjectiveJigsawMetaComponent)context.getAntComponentKit().getAntComponent(ObjectiveJigsawMetaComponent.class);
    jc = (JamComponent)context.getAntComponentKit().getAntComponent(JamComponent.class);
    orc = (ObjectiveRaceComponent) context.getAntComponentKit().getAntComponent(ObjectiveRaceComponent.class);
    scg = context.getAntComponentKit().getStaticCityGraphComponent();
	
    sprites = orc.getSpriteSet();
    pfset = context.getAntComponentKit().getAntMapBasisComponent().getPfSet();

    rand = new Random(context.getAgentID().getValue()+1);
  }

  @Override
  public void update() {
    // The equality test means the policy is evaluated on exactly one cycle and then left as it is.
    if(context.getTimestamp() == ConfigKey.getIgnoreTime(context.getConfig())+2){
      updatePolicy();
    }
    
  }

  private void updatePolicy() {
    ChannelAssignResult.BandwidthLevel bwl = context.getAntCommunicationKit().getBandwidthLevel();
    if(bwl == ChannelAssignResult.BandwidthLevel.None || bwl == ChannelAssignResult.BandwidthLevel.Poor || bwl == ChannelAssignResult.BandwidthLevel.Unknown){
      nearestPolicy = true;
    }else{
      nearestPolicy = false;
    }
  }

  public ObjectiveJigsaw getTask(){
    if(nearestPolicy){
      return getTaskNearest();
    }else{
      return getTaskSelect();
    }    
  }
  
  private ObjectiveJigsaw getTaskSelect(){
    Set<ObjectiveJigsaw> queries = ojmc.getMidSpotedJigsaws();
    if(queries.isEmpty()) return null;
    
    //first, we check if query is closer to another agent
    Set<ObjectiveJigsaw> cands = new HashSet<ObjectiveJigsaw>();
    for(ObjectiveJigsaw oj : queries){      
      // The jigsaw's centre area is the point every agent's distance is measured to.
      if(countCloseThanMe(oj.getJigsawObject().getCenter().getID()) <= QUERY_CLOSE_IGNORE_COUNT){
        cands.add(oj);
      }
    }
    
    if(cands.isEmpty()) return null;

    return closestQueriesSelectInner(cands);//get nearest query in last state
  }
  
  /**
   * Uses the static city graph's distance between each jigsaw centre and the agent's position. The
   * smallest distance wins and the first one found wins ties, so the result is null if no distance
   * is below Double.MAX_VALUE.
   */
  private ObjectiveJigsaw closestQueriesSelectInner(Set<ObjectiveJigsaw> cands){
    ObjectiveJigsaw pick = null;
    double mindist = Double.MAX_VALUE;

    for(ObjectiveJigsaw oj : cands){
      double tempdist = scg.getStaticDistanceToTreeRoot(oj.getJigsawObject().getCenter().getID(), context.getHuman().getPosition());
      if(tempdist < mindist){
        mindist = tempdist;
        pick = oj;
      }
    }
    return pick;
  }
  
	/**
	 * Distances are truncated to whole thousands before comparing, so for example 4500 and 4900
	 * both become 4 and count as equal. In that case, the other agent counts only if its entity ID
	 * is lower than this agent's. Other agents are measured from their last known location, and
	 * buried ones are skipped.
	 */
	private int countCloseThanMe(EntityID tar) {
		Area targetArea = (Area) world.getEntity(tar);
		int x = context.getHuman().getX();
		int y = context.getHuman().getY();
		
		int c = 0;
		double mydist = (int)(GeoUtils.manhattanDistance(targetArea, x, y) / 1000.0);

		for (Human other : pfset) {
		  // A buried agent cannot move, so it never competes for the target.
		  if (jc.getJam(other.getID()).getState() == JamComponent.JamState.Buried) {
		    continue;// do not compute the buried p-f
		  }
			Area oa = (Area) world.getEntity(alc.getAgentLastLocation(other.getID()));
			double otherdist = (int)(GeoUtils.manhattanDistance(targetArea, oa) / 1000.0);
			if (otherdist < mydist) {
				c++;
			} else if (otherdist == mydist && other.getID().getValue() < context.getHuman().getID().getValue()) {
				c++;
			}
		}
		return c;
	}

  private ObjectiveJigsaw getTaskNearest(){
    Set<ObjectiveJigsaw> cands = new HashSet<ObjectiveJigsaw>();
		
	  int hx = context.getHuman().getX();
	  int hy = context.getHuman().getY();
	  
    for(ObjectiveJigsaw oj : ojmc.getMidSpotedJigsaws()){
			// Doubling for the out-and-back trip and requiring the result divided by 41000 to be
			// under 30 keeps jigsaws under 615000 Manhattan units away one way.
			double dist = GeoUtils.manhattanDistance(oj.getX(), oj.getY(), hx, hy) * 2;//2 steps
			//so we use overtime to check if in low bandwidth shoud be prune
			if(dist/41000.0 < LOW_BANDWIDTH_OVERTIME){//unit(m) * speed(m/s) * line_coefficient(s) = m  
				cands.add(oj);
			}
    }
    
    if(cands.isEmpty()) return null;
    
    return multiscaleSelect(cands);
  }
  
  /**
   * Range doubles before the first check, so bands grow 400000, 800000, and so on, until one holds
   * a candidate strictly inside. One candidate from that band is drawn with the agent's seeded
   * generator.
   */
  private ObjectiveJigsaw multiscaleSelect(Set<ObjectiveJigsaw> cands){
    if(cands.isEmpty()) return null;
    
    int x = context.getHuman().getX();
    int y = context.getHuman().getY();
    
    int range = 200000;
    
    Set<ObjectiveJigsaw> candidate = new HashSet<ObjectiveJigsaw>();
    
    do{
      candidate.clear();
      range *= 2;
      
      for(ObjectiveJigsaw a : cands){
        if(GeoUtils.manhattanDistance(x, y, a.getX(), a.getY()) < range)
          candidate.add(a);
      }
    }while(candidate.isEmpty());
    
    ObjectiveJigsaw pick = RandomSelector.randomSelect(candidate, 1, rand).iterator().next();
    
    return pick;
  }
}
