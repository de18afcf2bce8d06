/*
 * Groups the map's buildings into up to partCount spatial clusters by k-means with random seeds
 * and Manhattan distance, then turns the final nearest-centre assignment into Partition objects
 * numbered from 0. Seeding, assignment and renumbering follow the area version's steps, but only
 * buildings take part and convergence requires every cluster's convCalc result to be at most 0.0.
 * Results sit in parts and actpart, which callers read after partition().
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

import rescuecore2.standard.entities.Building;

/**
 * 基本Building分割アルゴリズム
 * マップをk個の固まりに分割する。
 * 初期値はランダムに指定。
 * 
 */
public class BasicBuildingPartitionAlgorithm extends AbstractPartitionAlgorithm {
	private static final Log log = LogFactory.getLog(BasicBuildingPartitionAlgorithm.class);

	/**
	 * 分割の収束で許される中心座標の最大距離
	 */
	private static final double CONV_DISTANCE = 0.0;

	/**
	 * 分割数(定数)
	 */
	private int partCount;

	/**
	 * マップ情報
	 */
	private AntMapBasisComponent comp;

	/**
	 * building集合
	 */
	private Set<Building> buildings;

	/**
	 * クラスタ集合
	 */
	private Set<PartitionCluster> pcs;

	/**
	 * クラスタIDとPartitionの対応表
	 */
	private Map<Integer, Partition> partmap; 

	/**
	 * 分割結果をArrayListで持っておくためのメンバ
	 */
	private ArrayList<Partition> parts;

	/**
	 * 実際の分割数
	 */
	private int actpart;

	/**
	 * コンストラクタ
	 * @param context 
	 * @param partCount 分割数
	 */
	public BasicBuildingPartitionAlgorithm(AgentContext context, int partCount) {
		super(context);
		this.partCount = partCount;
		comp = context.getAntComponentKit().getAntMapBasisComponent();
		partmap = new HashMap<Integer, Partition>();
		parts = new ArrayList<Partition>();
	}

	@Override
	public void partition() {
		pcs = new HashSet<PartitionCluster>();
		
		buildings = comp.getBuildingSet();
		
		// 初期のクラスタの中心を仮で規定する(ランダム法)
		Set<Building> inits = RandomSelector.randomSelect(buildings, partCount, context.getUniformRandom());

		// Cluster IDs follow seed order from 0, so each ID is below partCount when the partmap
		// lookups below run.
		int id = 0;
		for(Building b : inits){
			PartitionCluster pc = new PartitionCluster(id);
			pc.addArea(b); 
			pc.convCalc(); // とりあえず重心計算をさせておく
			pcs.add(pc);
			id++;
		}
		
		int repeat = 0;
		boolean conv; //収束：真
		do{
			conv = true;
			repeat++;
			for(Building b : buildings){
				
				// 全クラスタ中心とマンハッタン距離をチェック
				// 最も近いクラスタ中心に割り振り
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
			
			// クラスタ中心計算
			for(PartitionCluster pc : pcs){
				double c = pc.convCalc(); // クラスタ内重心計算

				conv = conv && (c <= CONV_DISTANCE);
			}
		} while((repeat == 1) || !conv);

		log.info("Conv.Repeat: "+repeat);

		// making new partition
		for(Building b : buildings){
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
		// Only IDs that received buildings have Partition entries; actpart renumbers them so the
		// final IDs are contiguous, e.g. surviving IDs 1 and 3 become 0 and 1.
		for(int i=0;i<partCount;i++){
			Partition p = partmap.get(i);
			if(p != null){
				p.convCalc();
				
				p.setID(actpart);
				parts.add(p);
				actpart++;
			}
		}
		
		log.info("actual part count:"+actpart);
	}

	@Override
	public int getPartitionCount() {
		return actpart;
	}

	@Override
	public ArrayList<Partition> getPartitions() {
		return parts;
	}
}
