/*
 * Holds one rescue target: a human's entity ID, the entity it was found at and its expected death
 * time. Equality and hashing use only the human ID, so a hash-based set keeps at most one task per
 * human whatever its location or death time.
 */
package ant.agent.job.at;

import ant.agent.job.JobState;

import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

public class SaveHumanTask  {
    EntityID human;
    StandardEntity location;
    int deathTime;

    public SaveHumanTask(EntityID human, StandardEntity location,int deathTime) {
        setHumanAndLocation(human, location,deathTime);
    }

    public int getDeathTime(){
      return this.deathTime;
    }

    public void setHumanAndLocation(EntityID human, StandardEntity location,int deathTime) {
        this.human = human;
        this.location = location;
        this.deathTime = deathTime;
    }

    public void setDeathtime(int deathtime){
        this.deathTime = deathtime;
    }

    public EntityID getHuman() {
        if (human == null)
            return null;
        return human;
    }

    public StandardEntity getLocationOfHuman() {
        return location;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        final SaveHumanTask other = (SaveHumanTask) obj;
        // Two tasks are equal when both IDs are the same reference or are equal by value. A null
        // ID equals only another null ID.
        if (this.human != other.human && (this.human == null || !this.human.equals(other.human))) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes only the human ID, matching equals; a null ID hashes to 3 * 37 = 111.
        hash = 37 * hash + (this.human != null ? this.human.hashCode() : 0);
        return hash;
    }

    public JobState getState(){
        // Every task of this type reports the same job state, whatever its fields hold.
        return JobState.WillSaveHuman;
    }

    @Override
    public String toString() {
        return "SaveTask("+human+", "+location+")";
    }

}
