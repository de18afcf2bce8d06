/*
 * Splits every map area into up to partCount groups by k-means: random seed areas become clusters,
 * each area joins the cluster whose centre is nearest by Manhattan distance, and centres are
 * recomputed until every cluster's convCalc result is within CONV_DISTANCE. A last nearest-centre
 * pass fills Partition objects, which are renumbered from 0 and kept in parts, so getPartitions
 * and getPartitionCount are meaningful only after partition() has run.
 */
package ant.map.partition;

import ant.AgentContext;
import ant.map.component.AntMapBasisComponent;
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

/**
 * 基本Area分割アルゴリズム
 */
@SuppressWarnings("unused")
public class BasicAreaPartitionAlgorithm extends AbstractPartitionAlgorithm {
	private static final Log log = LogFactory.getLog(BasicAreaPartitionAlgorithm.class);
	
	/**
	 * 分割の収束で許される中心座標の最大距離
	 */
	private static final double CONV_DISTANCE = 50.0; 

	/**
	 * 分割する領域数
	 */
	private int partCount;

	/**
	 * マップモデル
	 */
	private AntMapBasisComponent comp;

	/**
	 * 領域の集合
	 */
	private Set<Area> areas;

	/**
	 * ArrayList型で保持したpartition群へのリスト
	 */
	private ArrayList<Partition> parts;
	
	/**
	 * 実際に分割された数
	 */
	private int actpart;

	/**
	 * コンストラクター
	 * @param context
	 * @param partCount 想定分割数
	 */
	public BasicAreaPartitionAlgorithm(AgentContext context, int partCount) {
		super(context);
		this.partCount = partCount;
		comp = context.getAntComponentKit().getAntMapBasisComponent();
		parts = new ArrayList<Partition>();
	}

	@Override
	public void partition() {
		// partition map
		Map<Integer, Partition> partmap = new HashMap<Integer, Partition>();
		
		// cluster set
		Set<PartitionCluster> pcs = new HashSet<PartitionCluster>();
		
		areas = comp.getAreaSet();
		
		// 初期のクラスタの中心を確定させる
		// ランダム法
		Set<Area> inits = RandomSelector.randomSelect(areas, partCount, this.context.getUniformRandom());

		// Cluster IDs are given as 0, 1, 2, ... in seed order, which the renumbering loop below
		// relies on when it looks up IDs below partCount.
		int id = 0;
		for(Area b : inits){
			PartitionCluster pc = new PartitionCluster(id);
			pc.addArea(b); // 初期クラスタ
			pc.convCalc(); // 重心計算をさせる
			pcs.add(pc);
			id++;
		}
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
				log.debug(pc.getID()+" -- "+pc.count());
				double c = pc.convCalc(); // 新しいクラスタの中心計算
				conv = conv && (c <= CONV_DISTANCE); // 全てのclusterが許容範囲に収まって初めて収束
				log.debug(pc.getID()+" -- "+c);
			}
			log.debug("Repeat: "+repeat);
			log.debug("----------------------------------------");
		} while((repeat == 1) || !conv);
		log.debug("Conv.Repeat: "+repeat);
		
		// making new partition
		for(Area b : areas){
			// 最終的なPartition分割
			double min = Double.MAX_VALUE;
			PartitionCluster pick = null;
			for(PartitionCluster pc : pcs){
				double temp = GeoUtils.manhattanDistance(pc, b);
				if(temp < min){
					pick = pc;
					min = temp;
				}
			}

			if(!partmap.containsKey(pick.getID())){
				partmap.put(pick.getID(), new Partition(pick.getID()));
			}
			partmap.get(pick.getID()).addArea(b);
		}
		// making array list
		this.actpart = 0;
		// Clusters that won no area have no entry, so IDs are compacted: with partCount 4 and only
		// clusters 0 and 2 used, they become partitions 0 and 1 and actpart ends at 2.
		for(int i=0;i<partCount;i++){
			// partmap(HashMap)をArrayList化
			Partition p = partmap.get(i);
			if(p != null){
				p.convCalc();
				
				p.setID(actpart);
				parts.add(p);
				actpart++;
			}
		}
		partmap = null;
	}

	/**
	 * 実際の分割数を返す
	 * @return
	 */
	@Override
	public int getPartitionCount() {
		return actpart;
	}

	/**
	 * 分割情報のArrayListを返す
	 * @return
	 */
	@Override
	public ArrayList<Partition> getPartitions() {
		return parts;
	}
	
}
