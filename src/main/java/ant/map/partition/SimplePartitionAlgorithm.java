/*
 * Groups the map's areas into count partitions with a k-means style loop. It picks count random
 * seed areas as clusters, then repeatedly assigns every area to the cluster at the smallest
 * Manhattan distance and calls convCalc on each cluster. The loop ends once every cluster's
 * convCalc value is at most CONV_DISTANCE, after at least two passes. A last pass assigns every
 * area to its nearest cluster again and stores it in the Partition that shares that cluster's id.
 * Finally each Partition's convCalc runs and the partitions are listed in id order.
 */
package ant.map.partition;

import ant.AgentContext;
import ant.utils.RandomSelector;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;

@Deprecated
public class SimplePartitionAlgorithm extends AbstractPartitionAlgorithm {

    private final static Log log = LogFactory
            .getLog(SimplePartitionAlgorithm.class);

    /**
     * Stays -1 until the constructor stores the requested partition count.
     */
    private int count = -1;

    private Set<Area> areaset;

    private Set<PartitionCluster> pcs;

    /**
     * Maps each cluster id to the Partition that collects its areas in the last pass.
     */
    private Map<Integer, Partition> partmap;

    private ArrayList<Partition> parts;

    public SimplePartitionAlgorithm(AgentContext context, int partitionCount) {
        super(context);

        count = partitionCount;

        partmap = new HashMap<>();
        parts = new ArrayList<>();

    }

    @Override
    public int getPartitionCount() {
        return count;
    }

    @Override
    public ArrayList<Partition> getPartitions() {
        return parts;
    }

    @Override
    public void partition() {
        areaset = context.getAntComponentKit().getAntMapBasisComponent()
                .getAreaSet();

        pcs = new HashSet<>();

        Set<Area> inits = RandomSelector.randomSelect(areaset, count,
                context.getUniformRandom());

        // Seed ids run from 0 upward, one per selected area. The final loop reads partmap with
        // these same keys.
        int id = 0;
        for (Area b : inits) {
            PartitionCluster pc = new PartitionCluster(id);

            pc.addArea(b);
            pc.convCalc();

            partmap.put(id, new Partition(id));

            id++;
            pcs.add(pc);

        }
        // 至此已选出count个区域作为bp
        // 接下来进入该算法的正式多次迭代过程
        int repeat = 0;
        boolean conv;
        do {
            conv = true;
            // 将所有非bp节点放入与其manhattan最近的bp集合内, 完成分散过程
            repeat++;
            for (Area a : areaset) {
                // With equal distances the first cluster met in the set's iteration order keeps
                // the area, because only a strictly smaller distance replaces pick.
                double min = Double.MAX_VALUE;
                PartitionCluster pick = null;

                for (PartitionCluster pc : pcs) {
                    double temp = GeoUtils.manhattanDistance(pc, a);
                    if (temp < min) {
                        pick = pc;
                        min = temp;
                    }
                }

                pick.addArea(a);

            }

            // 比较是否收敛
            for (PartitionCluster pc : pcs) {
                // Every cluster's convCalc is called, even after conv has turned false, because &&
                // only skips the comparison. This recalculates all clusters after each pass.
                conv = conv && pc.convCalc() <= CONV_DISTANCE;
            }
            // 至少执行两次循环
        } while (repeat == 1 || !conv);
        log.info("Repeat: " + repeat);

        // 下面将所有区域聚集到对应的最接近的Partition中去
        for (Area area : areaset) {
            double min = Double.MAX_VALUE;
            PartitionCluster pick = null;

            for (PartitionCluster pc : pcs) {
                double temp = GeoUtils.manhattanDistance(pc, area);
                if (temp < min) {
                    pick = pc;
                    min = temp;
                }
            }
            // The cluster and the Partition share an id, so the area lands in the Partition
            // created alongside its nearest cluster.
            partmap.get(pick.getID()).addArea(area);
        }
        // Fills parts in id order 0 to count-1, so a partition's list index equals its id.
        for (int i = 0; i < count; i++) {
            Partition p = partmap.get(i);
            p.convCalc();
            parts.add(p);
        }

    }

    private static final double CONV_DISTANCE = 1000.0;

}
