/*
 * Builds the AStarGraph once, inside the constructor, from the buildings and roads of the agent's
 * map. Nodes come first: one per building, one per road side facing a building, and one per side
 * pair between roads; they are sorted, labeled by position and indexed by area. Edges then join
 * neighbouring buildings, link each building-facing side with its building both ways, and fully
 * connect the nodes of each road, so side-pair nodes carry routes from one road to the next.
 */
package ant.map.search.astar;

import ant.AgentContext;
import ant.map.component.RoadPassObjectsComponent;
import ant.map.objects.RoadSide;
import ant.utils.LazyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class AStarGraphBuilder {
	private static Log log=LogFactory.getLog(AStarGraphBuilder.class);
	private AgentContext context;
	private ArrayList<AStarGraphNode> nodelist;
	/**
	 * Area EntityID to the nodes in that area; a side-pair node is listed under both of its roads.
	 */
	private Map<EntityID,List<AStarGraphNode>> mmap;
	private AbstractAStarFunction function;
	private AStarGraph graph;
	private RoadPassObjectsComponent rc;
	private StandardWorldModel world;
	public AStarGraphBuilder(AgentContext context,AbstractAStarFunction function) {
		this.context = context;
		this.function=function;
		this.world=context.getWorld();
		rc=context.getAntComponentKit().getRoadPassObjectsComponent();
		build();
	}
	
	public AStarGraph getGraph(){
		return graph;
	}

	private void build() {
		graph=new AStarGraph(function);
		buildNodes();
		
		graph.setNodelist(nodelist);
		graph.setAreaNodeMap(mmap);
		buildGraph();
	}

	private void buildGraph() {
		for(Building building: context.getAntComponentKit().getAntMapBasisComponent().getBuildingSet()){
			EntityID from=building.getID();
			for(EntityID to:building.getNeighbours()){
				if(world.getEntity(to) instanceof Building){
					// Each building gets exactly one node under its ID, so the first entry is that
					// node.
					AStarGraphNode fromNode=mmap.get(from).get(0);
					AStarGraphNode toNode=mmap.get(to).get(0);
					graph.setEdge(fromNode,toNode);
				}
			}
		}
		
		for (Road road : context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			List<AStarGraphNode> nodes=mmap.get(road.getID());
			for(AStarGraphNode node:nodes){
				if(node.getType()==AStarGraphNode.InnerType.Side){
					EntityID bid=node.getSingleSide().getNeighbourID();
					AStarGraphNode other=mmap.get(bid).get(0);
					if(other.getType()==AStarGraphNode.InnerType.Building){
						graph.setEdge(node,other);
						graph.setEdge(other,node);
					}else{
						// A building-facing side must lead to a building node; anything else stops
						// the build.
						throw new IllegalStateException();
					}
				}
			}
			// Every ordered pair of distinct nodes on a road gets an edge; each pair is visited
			// twice and the second put replaces the first.
			for(AStarGraphNode a:nodes){
				for(AStarGraphNode b:nodes){
					if(!a.equals(b)){
						graph.setEdge(a,b);
						graph.setEdge(b,a);
					}
				}
			}
		}
	}

	private void buildNodes() {
		Set<AStarGraphNode> nodes=new HashSet<AStarGraphNode>();
		
		for (Building building:context.getAntComponentKit().getAntMapBasisComponent().getBuildingSet()) {
			nodes.add(new AStarGraphNode(world,building));
		}
		for (Road r:context.getAntComponentKit().getAntMapBasisComponent().getRoadSet()) {
			for (RoadSide side:rc.getSides(r.getID())) {
				if(side.isBuildingNeighbour()){
					nodes.add(new AStarGraphNode(world,side));
				}else if(side.isRoadNeighbour()){
					// A road-facing side with no pair gets no node; the neighbouring road and its
					// edge back are logged instead.
					if(side.getPair()==null){
						log.info(side);
						Road a=(Road) world.getEntity(side.getEdge().getNeighbour());
						Edge e=a.getEdgeTo(r.getID());
						log.info(a+","+e);
						log.info("");
						continue;
					}
						nodes.add(new AStarGraphNode(world,side.getPair()));
				}
			}
		}
		
		nodelist=new ArrayList<AStarGraphNode>();
		nodelist.addAll(nodes);
		// Sorting before labeling makes labels follow the nodes' natural order rather than HashSet
		// iteration order.
		Collections.sort(nodelist);
		
		for(int i=0;i<nodelist.size();i++){
			nodelist.get(i).setLable(i);
			graph.addVertex(nodelist.get(i));
		}
		
		mmap=new LazyMap<EntityID,List<AStarGraphNode>>(){
			@Override
			public List<AStarGraphNode> createValue() {
				return new ArrayList<AStarGraphNode>();
			}
		};
		for(AStarGraphNode node:nodelist){
			if(node.getType()==AStarGraphNode.InnerType.Building){
				mmap.get(node.getBuilding().getID()).add(node);
			}else if(node.getType()==AStarGraphNode.InnerType.Side){
				mmap.get(node.getSingleSide().getRoad().getID()).add(node);
			}else if(node.getType()==AStarGraphNode.InnerType.SidePair){
				mmap.get(node.getSidePair().getLeft().getRoad().getID()).add(node);
				mmap.get(node.getSidePair().getRight().getRoad().getID()).add(node);
			}
		}
	}
}
