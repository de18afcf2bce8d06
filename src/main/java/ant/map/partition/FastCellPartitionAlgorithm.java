/*
 * Splits the map's areas into count connected cells. kmpartition runs k-means with three times as
 * many clusters and breaks each cluster into connected pieces; cellpartition then merges the
 * smallest piece into the neighbour with the best link-to-size score, tracking each area's piece
 * in reverse. partition turns the surviving pieces into Partitions numbered from 0 and rewrites
 * reverse to those numbers, so findPartitionIndex and the getters are valid only after partition()
 * has run.
 */
package ant.map.partition;

import ant.AgentContext;
import ant.map.component.AntMapBasisComponent;
import ant.utils.CounterSet;
import ant.utils.RandomSelector;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * Fast Cell Partition 
 * 比較的高速にセルに分割
 *
 * 1. k*3個に初期クラスタリング
 * 2. 最小のセルを最も強く接続されたセルに接続する
 * 3. k個になるまで同じ動作を繰り返す
 */
public class FastCellPartitionAlgorithm extends AbstractPartitionAlgorithm {
	private static final Log log = LogFactory.getLog(FastCellPartitionAlgorithm.class);

	/**
	 * 初期クラスタ数の倍率
	 */
	private static final int CELL_SCALE = 3;

	/**
	 * 分割の収束で許される中心座標の最大距離
	 */
	private static final double CONV_DISTANCE = 5.0;

	/**
	 * 計算対象 分割数
	 */
	private int count;

	/**
	 * マップ情報
	 */
	private StandardWorldModel world;

	//必要・不要確認中情報達
	private AntMapBasisComponent ambc;

	/**
	 *　対象エリア
	 */
	private Set<Area> areas;
	
	/**
	 * 結果格納
	 */
	private ArrayList<Partition> parts;
	
	/**
	 * 領域IDから所属Partition番号への逆引き表
	 */
	private Map<EntityID, Integer> reverse;

	/**
	 * コンストラクタ
	 * @param context
	 * @param partitionCount
	 */
	public FastCellPartitionAlgorithm(AgentContext context, int partitionCount) {
		super(context);

		count = partitionCount;
		world = context.getWorld();
		
		// 必要な情報ここで拾っておく
		ambc = context.getAntComponentKit().getAntMapBasisComponent();
		// The area set is fetched once here, so partition works on the areas known at
		// construction.
		areas = ambc.getAreaSet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void partition() {
		reverse = new HashMap<EntityID, Integer>(areas.size(), 0.8f);
		Map<Integer, Set<Area>> mmap = this.cellpartition();
		parts = new ArrayList<Partition>();

		int id = 0;
		// Piece keys are sparse after merging, e.g. 0, 4 and 9, so partitions are renumbered 0, 1,
		// 2 in map iteration order and reverse is rewritten to match indices in parts.
		for(Map.Entry<Integer, Set<Area>> entry : mmap.entrySet()){
			Partition p = new Partition(id);
			Set<Area> tmp = entry.getValue();
			p.addAll(tmp);
			p.convCalc();
			parts.add(p);
			for(Area a : tmp){
				reverse.put(a.getID(), id);
			}
			id++;
		}
		// Merging only runs while there are more pieces than count, so fewer pieces from k-means
		// and splitting stay fewer and are only logged.
		if(parts.size() != count){
			log.warn("Partition Numbers do not agree, parts.size="+parts.size()+" expcount:"+count);
		}
	}
	
	/**
	 * Sums the entity ID values of each partition into a comma-separated buffer, one sum per
	 * partition in parts order.
	 */
	private void debug(){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<parts.size();i++){
			Partition pp = parts.get(i);
			long cc=0L;
			for(EntityID id : pp.getAreaIDSet()){
				long tl = id.getValue();
				cc += tl;
			}
			sb.append(cc);
			sb.append(",");
		}	}

	/**
	 * セル分割処理
	 * @return
	 */
	private Map<Integer, Set<Area>> cellpartition() {
		// 初期ランダム分割
		Map<Integer, Set<Area>> mmap = kmpartition();
		
		// 逆引き表を作成
		for(Map.Entry<Integer, Set<Area>> item : mmap.entrySet()){
			// reverse must hold every area's piece before merging, since neighbour counting reads
			// it.
			Integer k = item.getKey();
			for(Area a : item.getValue()){
				reverse.put(a.getID(), k);
			}
		}

		// Partition数を調整
		while(mmap.keySet().size() > count){
			// 最小Partitionを推す
			int min = Integer.MAX_VALUE;
			int source = -1;
			for(Map.Entry<Integer, Set<Area>> item : mmap.entrySet()){
				if(item.getValue().size() < min){
					min = item.getValue().size();
					source = item.getKey();
				}
			}
			
			CounterSet<Integer> connValue = new CounterSet<Integer>();
			Set<Area> sourceAreaSet = mmap.get(source);
			double centerX = 0, centerY = 0;
			for(Area a : sourceAreaSet){
			    centerX += a.getX();
			    centerY += a.getY();
				for(EntityID neid : a.getNeighbours()){
					Area nei = (Area)world.getEntity(neid);
					// Links between areas of the same piece are skipped; each outside link adds
					// one to the owning piece's count.
					if(!sourceAreaSet.contains(nei)){
						// 接続 カウント
						connValue.inc(reverse.get(neid));
					}
				}
			}
			if(sourceAreaSet.size() != 0){
			    centerX /= sourceAreaSet.size();
			    centerY /= sourceAreaSet.size();
			}
			// 接続されているPartitionの接続区面数の最大数を探索
			double max = 0;
			int target = -1;
			for(Map.Entry<Integer, Integer> entry : connValue.getMap().entrySet()){
				int size = mmap.get(entry.getKey()).size();
				// grade = links / sqrt(size) favours small neighbours: 6 links to 9 areas scores
				// 2.0, while 3 links to 1 area scores 3.0 and wins.
				double grade = entry.getValue() / Math.sqrt(size);
				if(grade > max){
					max = grade;
					target = entry.getKey();
				}
			}

			// ありえない場合の処理
			if(target == -1){
				log.warn("Not connecting!!");
				// 座標ベースで探索
				double mindist = Double.MAX_VALUE;
				for(Map.Entry<Integer, Set<Area>> item : mmap.entrySet()){
					if(item.getKey() == source){
						continue;
					}
					double localmindist = Double.MAX_VALUE;
					for(Area tempa : item.getValue()){
						double tempdist = GeoUtils.manhattanDistance(tempa, centerX, centerY);
						if(tempdist < localmindist){
							localmindist = tempdist;
						}
					}
					if(localmindist < mindist){
						mindist = localmindist;
						target = item.getKey();
					}
				}
			}
			
			// targetに吸収する
			Set<Area> targetAreaSet = mmap.get(target);
			// reverse is updated before the sets merge so later rounds count links against the
			// absorbing piece.
			for(Area a : sourceAreaSet){
				reverse.put(a.getID(), target);
			}
			targetAreaSet.addAll(sourceAreaSet);
			mmap.remove(Integer.valueOf(source));
		}
		return mmap;
	}

	/**
	 * 初期ランダム分割
	 * @return
	 */
	private Map<Integer, Set<Area>> kmpartition(){
		// FastCell 内でのkmeansを行う時のpartition数
		int rawCellCount = count*CELL_SCALE;
		// With count 4, rawCellCount is 12 and k-means starts from 12 random seed areas.
		Set<PartitionCluster> pcs = new HashSet<PartitionCluster>(rawCellCount);
		// 仮Partition
		Map<Integer, Set<Area>> clusterAssign = new HashMap<Integer, Set<Area>>(rawCellCount);
		
		// 初期のクラスタの中心を確定させる
		// ランダム法
		// 初期ランダム番号設定
		Set<Area> inits = RandomSelector.randomSelect(areas, rawCellCount, context.getUniformRandom());

		int id = 0;
		for(Area b : inits){
			PartitionCluster pc = new PartitionCluster(id);
			pc.addArea(b); // 初期クラスタ
			pc.convCalc(); // 重心計算をさせる
			pcs.add(pc);
			id++;
		}
		
		// The loop runs at least twice because repeat == 1 always continues, then stops when every
		// cluster's convCalc result is within CONV_DISTANCE.
		int repeat = 0;
		boolean conv; //収束したかどうかの判定
		do{
			conv = true;
			repeat++;
			for(Area b : areas){
				double min = Double.MAX_VALUE;
				PartitionCluster pick = null;
				for(PartitionCluster pc : pcs){
					double temp = GeoUtils.manhattanDistance(pc, b);
					if(temp < min){
						pick = pc;
						min = temp;
					}
				}
				pick.addArea(b); // 最近傍法による割り当て
			}
			for(PartitionCluster pc : pcs){
				double c = pc.convCalc(); // 新しいクラスタの中心計算
				conv = conv && (c <= CONV_DISTANCE); // 全てのclusterが許容範囲に収まって初めて収束
			}
		} while((repeat == 1) || !conv);
		
		// making new partition
		for(Area b : areas){
			double min = Double.MAX_VALUE;
			PartitionCluster pick = null;
			for(PartitionCluster pc : pcs){
				double temp = GeoUtils.manhattanDistance(pc, b);
				if(temp < min){
					pick = pc;
					min = temp;
				}
			}

			// Sets are created only for clusters that win an area, so empty clusters produce no
			// piece.
			if(!clusterAssign.containsKey(pick.getID())){
				clusterAssign.put(pick.getID(), new HashSet<Area>(250));
			}
			clusterAssign.get(pick.getID()).add(b);
		}
		// making array list
		id = 0;
		// HelperMap(分割の中で連結を考え互いに接続していない可能性のある領域をさらに分割したもの)
		Map<Integer, Set<Area>> ret = new HashMap<Integer, Set<Area>>();
		// A k-means cluster may not be connected through neighbour links, so it is split into
		// connected pieces and each piece gets the next sequential key.
		for(Map.Entry<Integer, Set<Area>> entry : clusterAssign.entrySet()){
			List<Set<Area>> tmp = split(entry.getValue());
			for(Set<Area> item : tmp){
				ret.put(id, item);
				id++;
			}
		}
		return ret;
	}

	/**
	 * 分割後に接続されていない領域を区別する
	 * @param input
	 * @return
	 */
	private List<Set<Area>> split(Set<Area> input) {
		ArrayList<Set<Area>> ret = new ArrayList<Set<Area>>();
		HashSet<Area> marked = new HashSet<Area>(input.size());		

		LinkedList<Area> queue = new LinkedList<Area>();

		// marked is shared across starts so each area lands in exactly one component; marking on
		// enqueue keeps an area from entering the queue twice.
		for(Area a : input){
			if(!marked.contains(a)){
				Set<Area> part = new HashSet<Area>(); // 連結領域のリスト
				queue.clear();

				queue.add(a);
				marked.add(a);
				
				// 連結されている領域を拾う
				while(!queue.isEmpty()){
					Area target = queue.pollFirst();
					
					part.add(target);

					// 接続されている領域を拾う
					for(EntityID neid : target.getNeighbours()){
						Area nei = (Area)world.getEntity(neid);

						//同じ領域		      未探査
						if(input.contains(nei) && !marked.contains(nei)){
							queue.add(nei);
							marked.add(nei);
						}
					}
				}
				ret.add(part);
			}
		}
			return ret;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPartitionCount() {
		return parts.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<Partition> getPartitions() {
		return parts;
	}
    
    /**
     * Returns the index into parts for an area; the ID must be one partitioned by the last
     * partition() call, since unboxing a missing entry throws NullPointerException.
     */
    public int findPartitionIndex(EntityID where){
        return reverse.get(where);
    }
}
