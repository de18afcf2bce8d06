/*
 * Base type for map partitioning strategies: a subclass gets the agent context, fills its
 * partitions in partition(), then reports their count and list.
 */
package ant.map.partition;

import ant.AgentContext;

import java.util.ArrayList;

public abstract class AbstractPartitionAlgorithm {
	protected AgentContext context;

	public AbstractPartitionAlgorithm(AgentContext context) {
		this.context = context;
	}
	
	/**
	 * 分割実行
	 */
	public abstract void partition();
	
	/**
	 * 分割数取得
	 * @return
	 */
	public abstract int getPartitionCount();
	
	/**
	 * 分割情報ArrayList
	 * @return
	 */
	public abstract ArrayList<Partition> getPartitions();	
}
