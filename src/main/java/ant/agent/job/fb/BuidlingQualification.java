/*
 * Mutable record of why a burning building passed the targeting test: the radius of its fire hull,
 * whether that hull counts as small, and optionally its distance to the hull edge. -1 in both
 * numbers together with isValid false means nothing is recorded. Callers clear it before setting
 * it again; setting an already valid record logs an error but still overwrites it.
 */
package ant.agent.job.fb;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消防作业建筑物的资格值对象.
 */

public class BuidlingQualification {
    private static Log log = LogFactory.getLog(BuidlingQualification.class);
    /**
     * Marks the hull radius and edge distance as unset after clear().
     */
    private static final int INVALID_VALUE = -1; 
    private int hullRadius;
    private double distanceToNearestEdge;
    private boolean isInSmallHull;
    private boolean isValid;
    
    public BuidlingQualification() {
        clear();
    }
    
    /**
     * Returns the record to the unset state so it can be filled for a new evaluation.
     */
    void clear() {
        this.hullRadius = INVALID_VALUE;
        this.distanceToNearestEdge = INVALID_VALUE;
        this.isInSmallHull = false;
        this.isValid = false;
    }
    
    /**
     * 设置合格证数据
     * @param hullRadius 所在的凸包的半径
     * @param isInSmallHull 是否在小凸包内
     */
    void setQualificationValue(int hullRadius, boolean isInSmallHull) {
        // A second set without clear() is only logged, not refused.
        if (isValid)
            log.error("setQualificationValue into a valid qulification!");
        this.hullRadius = hullRadius;
        this.isInSmallHull = isInSmallHull;
        this.isValid = true;
    }
    
    /**
     * 设置合格证数据
     * @param hullRadius 所在的凸包的半径
     * @param isInSmallHull 是否在小凸包内
     * @param distanceToNearestEdge 到最近边缘的距离
     */
    void setQualificationValue(int hullRadius, boolean isInSmallHull, double distanceToNearestEdge) {
        if (isValid)
            log.error("setQualificationValue into a valid qulification!");
        this.hullRadius = hullRadius;
        this.isInSmallHull = isInSmallHull;
        this.distanceToNearestEdge = distanceToNearestEdge;
        this.isValid = true;
    }

    public double getHullRadius() {
        return hullRadius;
    }

    public double getDistanceToNearestEdge() {
        return distanceToNearestEdge;
    }
    
    public boolean isInSmallHull() {
        return isInSmallHull;
    }

    public boolean isValid() {
        return isValid;
    }
}
