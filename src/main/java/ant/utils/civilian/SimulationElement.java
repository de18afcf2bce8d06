package ant.utils.civilian;

import ant.component.at.AmbulanceMemComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.worldmodel.EntityID;

/**
 * This class implements simulation of rescue.
 */
public class SimulationElement implements Comparable<SimulationElement>, Prioritized {
  
  /**
   * Debug
   */
  private static Log log = LogFactory.getLog(SimulationElement.class);
  
  /**
   * AmbulanceMemComponent from AmbulanceTeam
   */
  private AmbulanceMemComponent amc;
  
  private int time;
  
  /**
   * Civillian ID
   */
  private int cid;
  
  private double workLeft;
  
  private int atNum;
  
  private int timeSaved;
  
  private int timeDead;
  
  private CivilianInfo ci;
  
  /**
   * The civilian must be in the map. A missing entry is logged, and reading its buriedness then
   * throws NullPointerException.
   */
  public SimulationElement(int cid, AmbulanceMemComponent amc) {
    
    this.amc = amc;
    ci = amc.getCivilianInfoMap().get(new EntityID(cid));
    if(ci == null) log.fatal("CivilianInfo " + cid + " not be found!");
    time = amc.getCurrentTime();
    this.cid = cid;
    workLeft = ci.getBuriedness();
    atNum = 0;
    // The high value makes an element with no teams sort after every scheduled one in the heap.
    timeSaved = 10000; // Set to absolute high value;
    timeDead = ci.getTimeToDie();
    
  }
  
  public int getCid() {
    
    return cid;
    
  }

  public int getTimeSaved() {
    
    return timeSaved;
    
  }

  public int getTimeDead() {
    
    return timeDead;
    
  }
  
  public int getATnum() {
    
    return atNum;
    
  }
  
  /**
   * Returns 0 if the current plan finishes before death minus refuge time. Returns 100 if teams
   * arrive too late. For example, with work 30, one team from time 0, reachTime 5, death 30 and
   * refuge 5: 25 work is left over 20 steps, 25/20 - 1 = 0.25, so 1 more team.
   */
  public int getNumATNeeded(int reachTime) {
    
    if(timeSaved + ci.getTimeCostToRefuge() < timeDead) return 0;
    if(reachTime >= timeDead - ci.getTimeCostToRefuge()) return 100;
    double workLeft = this.workLeft - atNum * (reachTime - time);
    double tmp = (workLeft / (timeDead - ci.getTimeCostToRefuge() - reachTime) - atNum);
    if(tmp < 0) return 0;
    // Truncating and adding one means an exact whole result still asks for one extra team.
    int result = (int)tmp + 1;
    return result;
    
  }
  
  public int getTimeToRefuge() {
    
    return ci.getTimeCostToRefuge();
    
  }
  
  /**
   * Add a certain number of AmbulanceTeam to the specified AmbulanceTeams
   * with base of certain skillful requirement.
   * @param atNum Number of AmbulanceTeam
   * @param timeReady Time when the added AmbulanceTeams are ready
   */
  public void addATSkillful(int atNum, int timeReady) {
    
    CivilianInfo ci = amc.getCivilianInfoMap().get(new EntityID(cid));
    // Teams already heading to this civilian count as ready now. Only the rest join at timeReady.
    if(ci.getResuceATSet().size() <= 0) {
      addAT(atNum, timeReady);
      return;
    }
    else if(atNum <= ci.getResuceATSet().size()) {
      addAT(atNum, amc.getCurrentTime());
      return;
    }
    else {
      addAT(ci.getResuceATSet().size(), amc.getCurrentTime());
      addAT(atNum - ci.getResuceATSet().size(), timeReady);
      return;
    }
    
  }
  
  /**
   * Add a certain number of AmbulanceTeam to this civilian and change
   * this object's property. Denote the saved time for civilian.
   * @param atNum Number of AmbulanceTeam to be added.
   * @param timeReady When to add.
   */
  public void addAT(int atNum, int timeReady) {
    
    // atNum must be positive, since it divides the remaining work.
    if(this.atNum == 0) {
      
      time = timeReady;
      this.atNum = atNum;
      timeSaved = time + (int)(workLeft / atNum);
      
    }
    else {
      
      if(timeReady < time) {
        // The new teams arrive before the current clock, so the work they did in between is
        // credited up front.
        workLeft -= (time - timeReady) * atNum;
        if(workLeft < 0) workLeft = 0;
        this.atNum += atNum;
        timeSaved = time + (int)(workLeft / this.atNum);
        return;
      }
      // For example, with work 20, 2 teams and time 0, addAT(1, 5) gives t = 11, work 10 and time
      // 5. With 3 teams, timeSaved is 5 + 3 = 8. If the work runs out before timeReady, the clock
      // advances only by t.
      int t =(int)(workLeft / this.atNum) + 1; 
      workLeft -= (timeReady - time) * this.atNum;
      if(workLeft < 0) {
        workLeft = 0;
        time += t;
      }
      else {
        time = timeReady;
      }
      
      this.atNum += atNum;
      timeSaved = time + (int)(workLeft / this.atNum);
    
    }
    
  }
  
  @Override
  public double getPriority() {
    
    return timeSaved;
    
  }
  
  @Override
  public void setPriority(double key) {
    
    // The heap priority is stored truncated to a whole time step.
    timeSaved = (int)key;
    
  }

  @Override
  public int getHashKey() {
    
    return cid;
    
  }

  @Override
  public int compareTo(SimulationElement other) {
    
    if(timeSaved < other.timeSaved) {
      return -1;
    }
    else if(timeSaved > other.timeSaved) {
      return 1;
    }
    return 0;
    
  }

}
