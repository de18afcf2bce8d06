/*
 * Builds count connected regions of the map's areas. It runs the area k-means with twice as many
 * clusters, breaks each result into connected pieces by breadth-first search over neighbour links,
 * then folds the smallest piece into the adjacent piece it touches most strongly until count
 * remain. An area-ID-to-Partition table kept in step with every merge lets connectivity find each
 * neighbour's piece. The getters read cellParts, which exists only after partition() has run.
 */
package ant.map.partition;

import ant.AgentContext;
import ant.utils.LazyMap;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * cellPartition
 */
@SuppressWarnings("unused")
public class CellPartitionAlgorithm extends AbstractPartitionAlgorithm {
	/**
	 * logger
	 */
	private static final Log log = LogFactory.getLog(CellPartitionAlgorithm.class);

	/**
	 * 初期分割数の倍率
	 */
	private static final int CELL_SCALE = 2;

	/**
	 * 分割個数
	 */
	private int count;

	/**
	 * 地図情報
	 */
	private StandardWorldModel world;

	/**
	 * 分割結果を格納しておくリスト
	 */
	private ArrayList<Partition> cellParts;

	/**
	 * 分割で作るPartitionの通し番号
	 */
	private int splitIndex = 0;

	/**
	 * コンストラクタ
	 * @param context 地図情報
	 * @param partitionCount 分割個数
	 */
	public CellPartitionAlgorithm(AgentContext context, int partitionCount) {
		super(context);

		count = partitionCount;
		world = context.getWorld();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPartitionCount() {
		return cellParts.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<Partition> getPartitions() {
		return cellParts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void partition() {
		// 所要時間の測定
		long _time_st = System.currentTimeMillis();
		
		// 分割処理
		partitionInternal();
		
		// 所要時間を表示
		long _time_ed = System.currentTimeMillis();
		log.debug("CellPartition.partSize:" + getPartitionCount());
		log.debug("CellPartition.partition cost: " + (_time_ed - _time_st) + " milliseconds");
	}

	/**
	 * 分割処理
	 */
	private void partitionInternal() {
		HashMap<EntityID, Partition> mmap = new HashMap<EntityID, Partition>();
		
		// できるだけ分割
		//count*CELL_SCALEで作る事で分割後のPartitionの形が
		//きれいになることを期待
		int temp = count * CELL_SCALE;
		long _time_st = System.currentTimeMillis(); // 所要時間測定
		// basic areapartition algなので、やや時間がかかる
		BasicAreaPartitionAlgorithm simple = new BasicAreaPartitionAlgorithm(context, temp);
		log.debug("Starting simple");
		simple.partition();
		long _time_ed = System.currentTimeMillis(); // 所要時間測定
		log.debug("CellPartitionAlg.base Partition cost: " + (_time_ed - _time_st) + " milliseconds");

		ArrayList<Partition> rawParts = simple.getPartitions();
		cellParts = new ArrayList<Partition>();
		for(Partition p : rawParts){
			// splitを実行
			cellParts.addAll(split(p));
		}
		
		// The table must map every area before merging starts, because connectivity reads
		// neighbours' owners from it.
		for(Partition p : cellParts){
			for(Area a : p.getAreaSet()){
				mmap.put(a.getID(), p);
			}
			p.convCalc();
		}
		
		// Each round removes one piece, so with count 5 and 12 pieces after splitting the loop
		// runs seven times.
		while(cellParts.size() > count){
			// 分割されたもののうち、
			// 最小なものを検出する
			// 接続された中で最大のものに接続される
			int pick = -1, min = Integer.MAX_VALUE;
			for(int i=0;i<cellParts.size();i++){
				if(cellParts.get(i).size() < min){
					min = cellParts.get(i).size();
					pick = i;
				}
			}
			
			Partition target = cellParts.get(pick);
			// The target is taken out of cellParts before connectivity runs so that its
			// nearest-piece fallback cannot return the target itself.
			cellParts.remove(pick);
			Partition neighbor = connectivity(target, mmap);
			
			// Moving each area and updating its table entry keeps later connectivity calls
			// pointing at the enlarged neighbour.
			for(Area a : target.getAreaSet()){
				neighbor.addArea(a);
				mmap.put(a.getID(), neighbor);
			}
			neighbor.convCalc();
		}
		mmap = null; // free		
	}

	/**
	 * targetを接続させる隣接Partitionを選ぶ
	 * @param target
	 * @param mmap MapID と　Partitionの対応表(Key: EntityID, Value: Partition)
	 * @return
	 */
	private Partition connectivity(Partition target, HashMap<EntityID, Partition> mmap) {
		// createValue returns 0 as the starting link count for each neighbouring partition.
		LazyMap<Partition, Integer> counter = new LazyMap<Partition, Integer>(){
			@Override
			public Integer createValue() {
				return 0;
			}
		};

		// 各領域経由で接続されている領域数を計測
		for(Area a : target.getAreaSet()){
			// Every neighbour link counts once, so two areas of the target touching the same
			// outside area add 2.
			for(EntityID neid : a.getNeighbours()){
				Partition tmp = mmap.get(neid);
				if(tmp != target){
					counter.put(tmp, counter.get(tmp)+1);
				}
			}
		}

		for(Map.Entry<Partition, Integer> entry : counter.entrySet()){
			// sqrt(n) で割る
			// 大きなPartitionに連結されにくくする
			int data = (int)((entry.getValue()*1000) / Math.sqrt(entry.getKey().size()));
			entry.setValue(data);
		}

		int max = 0;
		Partition tmp = null;
		for(Map.Entry<Partition, Integer> entry : counter.entrySet()){
			if(entry.getValue() > max) {
				max = entry.getValue();
				tmp = entry.getKey();
			}
			else if((entry.getValue() == max) && (max != 0 && tmp != null)){
				double dist1 = GeoUtils.manhattanDistance(target, tmp);
				double dist2 = GeoUtils.manhattanDistance(target, entry.getKey());
				if(dist2 < dist1){
					max = entry.getValue();
					tmp = entry.getKey();
				}
			}
		}
		
		// No neighbouring piece scored above zero, so the nearest remaining piece is used instead.
		if(tmp == null){
			// 隣接するPartitionが無い場合は最も近いPartitionを選ぶ
			double best = Double.MAX_VALUE;
			for(Partition p : cellParts){
				double d = GeoUtils.manhattanDistance(target, p);
				if(d < best){
					best = d;
					tmp = p;
				}
			}
		}
		return tmp;
	}

	/**
	 * Partitionを連結成分ごとに分ける
	 * @param partition
	 * @return
	 */
	private Collection<Partition> split(Partition partition) {
		ArrayList<Partition> ret = new ArrayList<Partition>();
		HashSet<Area> marked = new HashSet<Area>();		
		for(Area a : partition.getAreaSet()){
			// marked is shared with spread, so an area reached from an earlier start is skipped
			// and belongs to exactly one piece.
			if(!marked.contains(a)){
				// Partitionに属しているベースの領域があった場合(!marked)
				Collection<Area> part = spread(a, partition.getAreaSet(), marked); 

				// splitIndex is a field, so IDs keep rising across every split call in one run and
				// each connected piece gets a distinct ID.
				Partition sub = new Partition(splitIndex);
				for(Area tmp : part){
					sub.addArea(tmp);
				}

				// 重心等を算出
				sub.convCalc();
				
				splitIndex++;
				ret.add(sub);
			}
		}
		return ret;
	}

	/**
	 * BFS
	 * @param a 開始領域
	 * @param areaSet
	 * @param marked
	 * @return
	 */
	private Collection<Area> spread(Area a, Set<Area> areaSet, HashSet<Area> marked) {
		ArrayList<Area> ret = new ArrayList<Area>();
		LinkedList<Area> queue = new LinkedList<Area>();
		queue.add(a);
		marked.add(a);
		while(!queue.isEmpty()){
			Area target = queue.pollFirst();
			ret.add(target);
			for(EntityID neid : target.getNeighbours()){
				Area nei = (Area)world.getEntity(neid);
				// Only neighbours inside the partition being split are followed, and marking on
				// enqueue stops an area being queued twice.
				if(areaSet.contains(nei) && !marked.contains(nei)){
					queue.add(nei);
					marked.add(nei);
				}
			}
		}
		return ret;
	}

}
