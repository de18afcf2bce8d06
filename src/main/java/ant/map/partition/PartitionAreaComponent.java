/*
 * Builds the map partitions for the running agent once, during initial, and answers later queries
 * from that cached result. It first gets the number of police, ambulance and fire agents, then
 * picks a target partition count from the running agent's type. It then runs a
 * FastCellPartitionAlgorithm with that count and keeps both its partition list and the algorithm
 * instance. findPartitionIndex delegates to that instance, so initial must run before any getter
 * or lookup is used. update does nothing.
 */
package ant.map.partition;

import ant.AgentContext;
import ant.AntComponent;
import ant.ConfigKey;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class PartitionAreaComponent implements AntComponent {

    private static final Log log = LogFactory.getLog(PartitionAreaComponent.class);

    private FastCellPartitionAlgorithm alg;
    private int expectedPartitionCount;
    private int actualPartitionCount;

    private ArrayList<Partition> parts;

    private int pfCount;
    private int atCount;
    private int fbCount;

    @Override
    public String getComponentName() {
        return PartitionAreaComponent.class.getName();
    }

    @Override
    public void initial(AgentContext context, StandardWorldModel world) {
        try {
            // These world-model counts are replaced by the configured totals on the next lines;
            // they are never used for the partition count.
            pfCount = world.getEntitiesOfType(StandardEntityURN.POLICE_FORCE).size();
            atCount = world.getEntitiesOfType(StandardEntityURN.AMBULANCE_TEAM).size();
            fbCount = world.getEntitiesOfType(StandardEntityURN.FIRE_BRIGADE).size();

            pfCount = ConfigKey.getTotalPFs(context.getConfig());
            atCount = ConfigKey.getTotalATs(context.getConfig());
            fbCount = ConfigKey.getTotalFBs(context.getConfig());

        } catch (Exception e) {
            // Any exception from the lookups above falls back to a fixed count of 30 for each
            // agent type.
            fbCount = 30;
            atCount = 30;
            pfCount = 30;
            log.error(e);
        }
        // Integer results, e.g. 15 fire brigades give 7 partitions; 4 police give sqrt 4 = 2, 9
        // give 3, 20 give 20 / 2.5 = 8; any other agent type gets 12.
        if (context.getAgentType() == StandardEntityURN.FIRE_BRIGADE) {
            if (fbCount <= 1)
                expectedPartitionCount = 1;
            else expectedPartitionCount = fbCount / 2;
        } else if (context.getAgentType() == StandardEntityURN.POLICE_FORCE) {
            if (pfCount <= 1)
                expectedPartitionCount = 1;
            else if (pfCount <= 9)
                expectedPartitionCount = (int)(Math.sqrt(pfCount));
            else expectedPartitionCount = (int)(pfCount / 2.5);
        } else if (context.getAgentType() == StandardEntityURN.AMBULANCE_TEAM) {
            if (atCount <= 1)
                expectedPartitionCount = 1;
            else expectedPartitionCount = atCount / 2;
        } else {
            expectedPartitionCount = 12;
        }
        log.debug("partition count: " + expectedPartitionCount);

        alg = new FastCellPartitionAlgorithm(context, expectedPartitionCount);
        alg.partition();

        parts = alg.getPartitions();
        // The algorithm may produce a different number of partitions than requested, so
        // getPartitionCount reports this actual size, not expectedPartitionCount.
        actualPartitionCount = parts.size();
    }

    @Override
    public void update() {

    }

    public int getPartitionCount() {
        return actualPartitionCount;
    }

    public int findPartitionIndex(EntityID areaId) {
        return alg.findPartitionIndex(areaId);
    }

    public ArrayList<Partition> getPartitions() {
        return parts;
    }

}
