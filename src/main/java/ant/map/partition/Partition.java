package ant.map.partition;

import ant.utils.geo.GeoUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import rescuecore2.standard.entities.Area;
import rescuecore2.worldmodel.EntityID;

/**
 * 分割情報
 */
public class Partition extends PartitionCluster {
	
	/**
	 * 分割された領域のEntityID集合
	 */
	private Set<EntityID> idset;
	
	/**
	 * 分割された領域集合(Areaそのものの集合)
	 */
	private Set<Area> areaset;
	
	/**
	 * partition領域の中心地点
	 */
	private Area center = null;

	/**
	 * コンストラクタ
	 * @param id 分割id
	 */
	public Partition(int id){
		super(id);
		idset = new HashSet<EntityID>();
		areaset = new HashSet<Area>();
	}
	
	
	/**
	 * 分割領域の中心をもとめる
	 * @return
	 */
	public Area getCenter(){
		// Computed on the first call and kept; addArea does not clear it.
		if(center == null){
			this.calcCenter();
		}
		return this.center;
	}
	
	/**
	 * 重心に最も近い領域を中心とする
	 */
	private void calcCenter(){
		double x = 0, y = 0;
		// 各領域の座標より重心を算出
		for(Area a : areaset){
			x += a.getX();
			y += a.getY();
		}
		if(areaset.size() != 0){
			x /= areaset.size();
			y /= areaset.size();
		}
		
		// The mean is truncated to int before distances are measured.
		int ix = (int)x, iy = (int)y;
		
		double mindist = Double.MAX_VALUE;
		
		// 重心から最も短い領域を測定
		for(Area a : areaset){
			double temp = GeoUtils.manhattanDistance(a, ix, iy);
			if(temp < mindist){
				mindist = temp;
				center = a;
			}
		}
	}

	/**
	 * 領域を追加する
	 * @param a 追加領域
	 */
	@Override
	public void addArea(Area a){
		// 親のメソッドを呼び出しておく？
		super.addArea(a);
		// areaset and idset are kept in step. count() and size() both read idset.
		areaset.add(a);
		idset.add(a.getID());
	}
	
	/**
	 * 各領域を追加する
	 * @param input 追加領域
	 */
	public void addAll(Collection<Area> input){
		// Calls super.addArea directly, which has the same effect as calling addArea for each
		// element.
		for(Area a : input){
			super.addArea(a);
			areaset.add(a);
			idset.add(a.getID());
		}
	}
	
	/**
	 * 領域数を取得する
	 * @return 領域数
	 */
	@Override
	public int count(){
		return idset.size();
	}
	
	/**
	 * 領域がこの分割内に存在するかを調べる(Area)
	 * @param a area
	 * @return 含まれていればtrue, else false 
	 */
	public boolean isLocated(Area a){
		return idset.contains(a.getID());
	}
	
	/**
	 * 領域がこの分割内に存在するかを調べる(AreaID)
	 * @param a areaID
	 * @return 含まれていればtrue, else false 
	 */
	public boolean isLocated(EntityID a){
		return idset.contains(a);
	}
	
	/**
	 * この分割内のAreaセットを取得する
	 * @return Areaセット
	 */
	public Set<Area> getAreaSet(){
		return areaset;
	}
	
	/**
	 * この分割内のAreaIDセットを取得する
	 * @return AreaIDセット
	 */
	public Set<EntityID> getAreaIDSet(){
		return idset;
	}

	/**
	 * この分割内のEntity数を取得する
	 * @return Entity数
	 */
	public int size() {
		return idset.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double convCalc(){
		if(!idset.isEmpty()){
			int leng = idset.size();
			this.count = leng;
			// Sums and means use integer arithmetic, so the mean truncates: x values 3 and 4 give
			// 3.
			int tx = 0, ty = 0;
			
			for(Area a : areaset){
				tx += a.getX();
				ty += a.getY();
			}
			
			this.x = tx/leng;
			this.y = ty/leng;
			// Always returns 0.0, so this never reports center movement to a convergence check.
			return 0.0;
		}
		else{
			this.x = this.y = this.count = 0;
			return 0.0;
		}
	}

}
