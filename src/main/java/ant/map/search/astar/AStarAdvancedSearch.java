/*
 * Runs an A* style search over an AStarGraph from an origin area and point to a destination area
 * and point, with start and end costs, heuristic and goal test supplied by an
 * AbstractAStarFunction. Callers set origin and destination, then call search. That either runs a
 * fresh search or, when the origin equals the last failed one, reads the g and h values still
 * stored on the nodes. Search state lives on each node's searchInfo and in one reused heap, so the
 * graph serves one search at a time.
 */
package ant.map.search.astar;

import ant.AgentContext;
import ant.map.objects.Route;
import ant.utils.FastHeap;
import ant.utils.geo.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;

public class AStarAdvancedSearch {

	private static final Log log = LogFactory.getLog(AStarAdvancedSearch.class);
	private static final boolean BAN_TWIST=false;
	private AStarGraph graph;
	private AbstractAStarFunction function;
	private Area originArea;
	private Point originPoint;
	/**
	 * Origin of the last search that found no goal; null until one fails and cleared again after
	 * any success.
	 */
	private Area preFailedOriginArea=null;
	private Point preFailedOriginPoint=null;
	private Area destArea;
	private Point destPoint;
	private AgentContext context;
	private FastHeap heap;
	private String debugmsg;

	public AStarAdvancedSearch(AgentContext context, AStarGraph graph,
			AbstractAStarFunction function) {
		this.context = context;
		this.graph = graph;
		this.function = function;
		// Sized to hold every vertex at once, plus one slot.
		this.heap = new FastHeap(graph.getVertexSet().size() + 1);
	}

	public void setOrigin(Area originArea, Point originPoint) {
		this.originArea = originArea;
		this.originPoint = originPoint;
	}

	public void setDestination(Area destArea, Point destPoint) {
		this.destArea = destArea;
		this.destPoint = destPoint;
	}

	public Route<AStarGraphNode> search() {
		// On the first call the cached origin is null, so this test fails and a full search runs.
		if (originArea.equals(preFailedOriginArea) && originPoint.equals(preFailedOriginPoint)) {
			List<AStarGraphNode> tmp=graph.getAreaNodeMap().get(destArea.getID());
			double min=Double.POSITIVE_INFINITY;
			AStarGraphNode pick=null;
			// A failed search emptied its heap, so the stored g values cover every node it
			// reached; the destination-area node with the lowest g plus h that also passes finish
			// is picked.
			for(AStarGraphNode node:tmp){
				if(node.searchInfo.g+node.searchInfo.h<min && function.finish(node, destArea, destPoint)){
						pick=node;
						min=node.searchInfo.g+node.searchInfo.h;
				}
			}
			if(pick==null){
				debugmsg="";
				debugmsg+="Use AStar Cache but not found, Origin= " +
						originArea+" Dest="+destArea+"\n";
				for(AStarGraphNode node:tmp){
					debugmsg+="    [["+node+"("+node.searchInfo+")\n";
				}
				return null;
			}else{
				debugmsg="";
				debugmsg+="Use AStar Cache, Origin= " +
						originArea+" Dest="+destArea+"\n";
				debugmsg+=" ("+pick.toString()+" "+pick.searchInfo+")"+"\n";
				AStarGraphNode x=pick;
				Route<AStarGraphNode> route=new Route<AStarGraphNode>();
				// Route length is the cost to reach the node plus the cost from it to the exact
				// destination point.
				route.setDistance(x.searchInfo.g+function.costEnd(x, destArea, destPoint));
				ArrayList<AStarGraphNode> list=new ArrayList<AStarGraphNode>();
				// Follows pre links from the goal back to an origin node, whose pre is null, then
				// reverses the list so it starts at the origin.
				while(true){
					list.add(x);
					if(x.searchInfo.pre==null){
						break;
					}
					x=x.searchInfo.pre;
				}
				List<AStarGraphNode> ret=new ArrayList<AStarGraphNode>();
				for(int i=list.size()-1;i>=0;i--){
					ret.add(list.get(i));
				}
				route.setFrom(ret.get(0));
				route.setTo(ret.get(list.size()-1));
				route.setRoute(ret);
				return route;
			}
		}else{
			initialSearch();
			AStarGraphNode x=searchInternal();
			if(x!=null){
				debugmsg="";
				debugmsg+="Not Use AStar Cache and found, Origin= " +
						originArea+" Dest="+destArea+"\n";
				debugmsg+=" ("+x.toString()+" "+x.searchInfo+")"+"\n";
				// A success clears the failed-origin cache so the next request from this origin
				// searches fresh.
				resetFailedCache();
				Route<AStarGraphNode> route=new Route<AStarGraphNode>();
				route.setDistance(x.searchInfo.g+function.costEnd(x, destArea, destPoint));
				ArrayList<AStarGraphNode> list=new ArrayList<AStarGraphNode>();
				while(true){
					list.add(x);
					if(x.searchInfo.pre==null){
						break;
					}
					x=x.searchInfo.pre;
				}
				List<AStarGraphNode> ret=new ArrayList<AStarGraphNode>();
				for(int i=list.size()-1;i>=0;i--){
					ret.add(list.get(i));
				}
				route.setFrom(ret.get(0));
				route.setTo(ret.get(list.size()-1));
				route.setRoute(ret);
				return route;
			}else{
				debugmsg="";
				debugmsg+="Not Use AStar Cache but failed, Origin= " +
						originArea+" Dest="+destArea+"\n";
				// Remembers this origin so a repeated request from it reuses the settled nodes
				// instead of searching again.
				preFailedOriginArea=originArea;
				preFailedOriginPoint=originPoint;
				return null;
			}
		}
	}

	/**
	 * Pops the next entry, stops at the first node that satisfies finish, and relaxes its outgoing
	 * edges; returns null once the heap drains.
	 */
	private AStarGraphNode searchInternal() {
		while(!heap.isEmpty()){
			AStarGraphNode x = ((AStarGraphNode.SearchInfo)heap.pop()).node;
			x.searchInfo.inOpen = false;
			x.searchInfo.inClose = true;
			
			if (function.finish(x, destArea, destPoint)) {
				return x;
			}
			for (AStarGraphEdge edge : graph.edgesOf(x)) {
				AStarGraphNode y = edge.getTarget();
				double ng = x.searchInfo.g + edge.getWeight();
				// Edges of infinite weight are treated as impassable.
				if (!Double.isInfinite(ng)) {
					AStarGraphNode.SearchInfo yinfo = y.searchInfo;
					if (!yinfo.inClose && !yinfo.inOpen) {
						yinfo.g = ng;
						yinfo.inOpen = true;
						yinfo.pre = x;
						heap.add(yinfo);
					} else {
						if (yinfo.inOpen) {
							if (yinfo.g > ng) {
								yinfo.g = ng;
								yinfo.pre = x;
								// The node is already in the heap, so decadj repositions it after
								// its g drops instead of adding it a second time.
								heap.decadj(yinfo);
							}
						} else if (yinfo.inClose) {
							// A closed node reached more cheaply is reopened and pushed again, so
							// a settled node can still improve.
							if (yinfo.g > ng) {
								yinfo.inClose = false;
								yinfo.inOpen = true;
								yinfo.g = ng;
								yinfo.pre = x;
								heap.add(yinfo);
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Seeds the heap with every node of the origin area whose start cost is finite, using that
	 * cost as g; every other vertex gets infinite g, and all get a fresh heuristic to the
	 * destination.
	 */
	private void initialSearch() {
		heap.clear();
		Map<AStarGraphNode, Double> origins = new HashMap<AStarGraphNode, Double>();

		for (AStarGraphNode originNode : graph.getAreaNodeMap()
				.get(originArea.getID())) {
			double c = function.costStart(originNode, originArea, originPoint);
			if (!Double.isInfinite(c)) {
				origins.put(originNode, c);
			}
		}
		for (AStarGraphNode vertex : graph.getVertexSet()) {
			vertex.searchInfo.initial();
			vertex.searchInfo.h = function.heristric(vertex, destArea,
					destPoint);
			if (origins.containsKey(vertex)) {
				vertex.searchInfo.g = origins.get(vertex);
				vertex.searchInfo.inOpen = true;
				heap.add(vertex.searchInfo);
			} else {
				vertex.searchInfo.g = Double.POSITIVE_INFINITY;
			}
		}
	}

	public void resetFailedCache(){
		this.preFailedOriginArea=null;
		this.preFailedOriginPoint=null;
	}
	
	public void printDebug() {
		System.out.println("Adv:"+this.debugmsg);
	}

}
