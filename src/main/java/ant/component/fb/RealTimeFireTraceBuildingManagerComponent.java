/*
 * Builds FireTraceBuilding records on demand for trace calculation and caches them in two maps:
 * half-traced records created without connect values, and traced records whose connect values have
 * been computed. getTracedBuilding returns the cached traced record or completes one, by finishing
 * a half-traced record or creating a fresh one, then registers its neighbours as half-traced.
 * update does nothing, and initial must run first to set the world and maps.
 */
package ant.component.fb;

import ant.AgentContext;
import ant.AntComponent;
import ant.component.universal.BuildingConditionComponent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

/**
 * 用以实时痕迹计算的烧毁过程，并管理计算结果
 */
public class RealTimeFireTraceBuildingManagerComponent implements AntComponent {
	private static Log log = LogFactory.getLog(FireTraceComponent.class);
	private StandardWorldModel world;
	private BuildingConditionComponent bcc;
	/**
	 * Buildings whose calConnectValue has run.
	 */
	private Map<EntityID, FireTraceBuilding> tracedBuildings;
	/**
	 * Buildings created without connect values, often as neighbours of a traced building;
	 * finishing one also leaves it in this map.
	 */
	private Map<EntityID, FireTraceBuilding> halfTracedBuildings;
	

	@Override
	public String getComponentName() {
		return getClass().getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.world = world;
		bcc = (BuildingConditionComponent) context.getAntComponentKit().getAntComponent(BuildingConditionComponent.class);
		tracedBuildings = new HashMap<EntityID, FireTraceBuilding>();
		halfTracedBuildings=new HashMap<EntityID, FireTraceBuilding>();
	}

	@Override
	public void update() {
	}
	
	/**
	 * 创建一个尚未计算连接值的ftb，并记录到halfTracedBuildings中
	 */
	private FireTraceBuilding makeHalfFireTraceBuilding(final Building b){
		FireTraceBuilding ftb= new FireTraceBuilding(this, world, b,bcc.getBuildingCondition(b.getID()));
		halfTracedBuildings.put(b.getID(), ftb);
		return ftb;
	}
	/**
	 * @return halfTracedBuildings中的记录，没有则新建一个
	 */
	public FireTraceBuilding getHalfTracedBuilding(EntityID id){
		FireTraceBuilding rv=halfTracedBuildings.get(id);
		if(rv==null){
			Building b = (Building) world.getEntity(id);
			rv=makeHalfFireTraceBuilding(b);
		}
		return rv;
	}
	
	private FireTraceBuilding makeFireTraceBuilding(final Building b) {
		FireTraceBuilding rv =null;
		// Fresh path: compute connect values, store as traced, then record each neighbour missing
		// from both maps as half-traced, casting it to FireTraceBuilding.
		if(!halfTracedBuildings.containsKey(b.getID())){
			
			EntityID id = b.getID();
			rv=new FireTraceBuilding(this, world, b, bcc.getBuildingCondition(id));
			rv.calConnectValue();
			tracedBuildings.put(id, rv);
			// getTracedBuilding here returns rv, which was stored just above.
			for(FireBuilding fb: getTracedBuilding(id).getNearFireBuildings().keySet()){
				EntityID fbid = fb.getBuilding().getID();
				if(!tracedBuildings.containsKey(fbid)&&!halfTracedBuildings.containsKey(fbid)){
					halfTracedBuildings.put(fbid, (FireTraceBuilding) fb);
				}
			}
		}else{
			rv=finishHalfFireTraceBuilding(b);
		}
		
		return rv;
	}
	private FireTraceBuilding finishHalfFireTraceBuilding(final Building b) {
		EntityID id = b.getID();
		// Completes the existing half-traced record in place rather than building a new one.
		FireTraceBuilding ftb=getHalfTracedBuilding(id);
		ftb.calConnectValue();
		tracedBuildings.put(id, ftb);
		for(FireBuilding fb: ftb.getNearFireBuildings().keySet()){
			EntityID fbid = fb.getBuilding().getID();
			// Unlike the fresh path, only the half-traced map is checked, so an already traced
			// neighbour is also put there.
			if(!halfTracedBuildings.containsKey(fbid)){
				halfTracedBuildings.put(fbid, (FireTraceBuilding) fb);
			}
		}
		
		return ftb;
	}
	
	
	/**
	 * Entry point FireTraceComponent uses for neighbour maps when no fire simulator is present.
	 */
	public FireTraceBuilding getTracedBuilding(EntityID id){
		Building b = (Building) world.getEntity(id);
		FireTraceBuilding rv = tracedBuildings.get(id);
		if(rv==null){
			rv = makeFireTraceBuilding(b);
		}
		return rv;
	}
}
