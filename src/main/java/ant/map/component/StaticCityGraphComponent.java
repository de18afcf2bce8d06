/*
 * Builds a static road network once at start-up and answers shortest-path and distance queries on
 * it. initial turns each area from the map basis component into a LabeledArea vertex, using its
 * index in the area label list as its label, and links it to its neighbours with
 * Manhattan-distance edges. It also builds a separate AreaGraph over the raw Area objects. Queries
 * look ids up in mmap and run the SPFA search over the labeled graph, keeping the last
 * single-source tree as a cache. initial must run before any other method, and update does
 * nothing, so the graph never changes afterwards.
 */
package ant.map.component;

import ant.AgentContext;
import ant.map.objects.AreaGraph;
import ant.map.objects.IGraph;
import ant.map.objects.LabeledArea;
import ant.map.objects.LabeledGraph;
import ant.map.objects.Route;
import ant.map.objects.RouteResult;
import ant.map.objects.StandardGraphEdge;
import ant.map.search.AbstractSSSPTree;
import ant.map.search.StandardLabeledSPFASearch;
import ant.utils.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class StaticCityGraphComponent implements IGraphComponent<LabeledArea, StandardGraphEdge<LabeledArea>>{
	
	private static final Log log = LogFactory.getLog(StaticCityGraphComponent.class);
	
	/**
	 * Null until initial runs; getLabeledGraph and getGraph both return this same graph.
	 */
	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph = null;
	/**
	 * Maps each area's EntityID to its vertex; initial wraps it as an unmodifiable map once all
	 * vertices and edges exist.
	 */
	private Map<EntityID, LabeledArea> mmap;
	/**
	 * Search bound to graph when it is created, so it sees only edges set before that point.
	 */
	private StandardLabeledSPFASearch algorighm;
	private AntMapBasisComponent mapbasis;
	@SuppressWarnings("unused")
	private Set<LabeledArea> labeledAreas;
	private AreaGraph staticAreaGraph;
	private StandardWorldModel world;
	
	//cache of the last ssspSearch result
	private EntityID cachedSSSPCenter = null;
	/**
	 * Only one tree is kept, so a query for a new root replaces the cached tree, and alternating
	 * between two roots recomputes on every call.
	 */
	private AbstractSSSPTree<LabeledArea> cachedSSSPTree = null;
	
	public LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> getLabeledGraph()
	{
		return graph;
	}
	
	@Override
	public String getComponentName() {
		return StaticCityGraphComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.world = world;
		mmap = new HashMap<>();
		mapbasis = context.getAntComponentKit().getAntMapBasisComponent();
		
		//build graph vertex set
		int size = mapbasis.getAreaSize();
		// The graph is sized by the area count, and vertex labels run from 0 to size-1 in
		// getAreaLabelList order.
		graph = new LabeledGraph<>(size);
		
		labeledAreas = new HashSet<>();
		for(int i = 0;i < size;i++) {
			EntityID id = mapbasis.getAreaLabelList().get(i);
			LabeledArea v = new LabeledArea((Area) world.getEntity(id), i);
			graph.addVertex(v);
			mmap.put(id, v);
			
			labeledAreas.add(v);
		}
		
		//set edge between vertexes
		for(LabeledArea a : graph.getVertexSet()) {
			// Each neighbour id listed by a gives only the a-to-b edge here; the b-to-a edge comes
			// from b's own neighbour list.
			for(EntityID id : a.getArea().getNeighbours()) {
				LabeledArea b = mmap.get(id);
				double dist = GeoUtils.manhattanDistance(a,b);
				graph.setEdge(a,b,new StandardGraphEdge<LabeledArea>(a,b,dist));
			}
		}
		
		// Wrapping happens after all lookups in the edge loop, and createGraph and the route
		// methods still read this map afterwards.
		mmap = Collections.unmodifiableMap(mmap);
		// Created only after every edge is set, so the search runs over the finished graph.
		algorighm = new StandardLabeledSPFASearch(graph);
		
		intiialAreaGraph();
	}

	@Override
	public void update() {
		// do nothing		
	}
	
	/**
	 * Builds a new graph with fresh LabeledArea vertices carrying the same labels, but the edge
	 * endpoints come from this component's graph and mmap, not from the new vertices; it needs
	 * initial to have run.
	 */
	public LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> createGraph() {
		int size = mapbasis.getAreaSize();
		LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> retgraph = new LabeledGraph<LabeledArea,StandardGraphEdge<LabeledArea>>(size);
		for(int i = 0;i < size;i++) {
			EntityID id = mapbasis.getAreaLabelList().get(i);
			LabeledArea v = new LabeledArea((Area) world.getEntity(id), i);
			retgraph.addVertex(v);
		}
		for(LabeledArea a : graph.getVertexSet()) {
			for(EntityID id : a.getArea().getNeighbours()) {
				LabeledArea b = mmap.get(id);
				double dist = GeoUtils.manhattanDistance(a,b);
				retgraph.setEdge(a,b,new StandardGraphEdge<LabeledArea>(a,b,dist));
			}
		}
		return retgraph;
	}
	
	/**
	 * Each neighbour pair gets edges in both directions, with the distance measured between area
	 * centre coordinates. A pair that lists each other sets each edge twice with the same value.
	 */
	private void intiialAreaGraph() {
		staticAreaGraph = new AreaGraph();
		
		for(Area a : mapbasis.getAreaSet()) {
			staticAreaGraph.addVertex(a);
		}
		
		for(Area from : mapbasis.getAreaSet()) {
			for(EntityID id : from.getNeighbours()) {
				Area to = (Area) world.getEntity(id);
				double dist = GeoUtils.manhattanDistance(from.getX(), from.getY(), to.getX(), to.getY());
				staticAreaGraph.setEdge(from, to, new StandardGraphEdge<Area>(from, to, dist));
				staticAreaGraph.setEdge(to, from, new StandardGraphEdge<Area>(to, from, dist));
			}
		}
	}
	
	public AbstractSSSPTree<LabeledArea> getAbstractSSSPTree(EntityID areaId) {
		// Recomputes only when the root differs from the last one; a null areaId throws at the
		// equals call.
		if(!areaId.equals(cachedSSSPCenter)) {
			cachedSSSPCenter = areaId;
			LabeledArea labelArea = mmap.get(areaId);	
			cachedSSSPTree = algorighm.ssspSearch(labelArea);		
		}
		return cachedSSSPTree;
	}
	
	/**
	 * Reads the distance of from off the tree rooted at root, so repeated calls with the same root
	 * reuse the cached tree.
	 */
	public double getStaticDistanceToTreeRoot(EntityID from,EntityID root) {
		AbstractSSSPTree<LabeledArea> tree = getAbstractSSSPTree(root);		
		LabeledArea la = mmap.get(from);
		return tree.getDistance(la);
	}
	
	/**
	 * Both ids are looked up in mmap; the public callers treat a null route as no route found.
	 */
	private Route<LabeledArea> getStaticRawRoute(EntityID from,EntityID to) {
		LabeledArea labelFrom = mmap.get(from);
		LabeledArea labelTo = mmap.get(to);
		
		return algorighm.spSearch(labelFrom, labelTo);
	}
	
	public List<EntityID> getStaticMoveRoute(EntityID from,EntityID to) {
		Route<LabeledArea> data = getStaticRawRoute(from,to);
		if(data == null) {
			return null;
		}
		
		List<EntityID> r = new ArrayList<>();
		// The first route element is the start area and is dropped: for example, route [A, B, C]
		// gives [B, C], while a single-element route [A] is returned whole as [A].
		if(data.getRoute().size() > 1) {
			for(int i = 1;i < data.getRoute().size();i++) {
				r.add(data.getRoute().get(i).getID());
			}
		} else {
			for(int i = 0;i < data.getRoute().size();i++) {
				r.add(data.getRoute().get(i).getID());
			}
		}
		return r;
	}
	
	/**
	 * Returns the same id list as getStaticMoveRoute, along with the path distance and the
	 * endpoints; a null route gives a RouteResult built with false.
	 */
	public RouteResult getStaticMoveRouteExt(EntityID from,EntityID to) {
		Route<LabeledArea> data = getStaticRawRoute(from,to);
		if(data == null) {
			return new RouteResult.RouteResultFactory(false).newInstance();
		}
		
		List<EntityID> r = new ArrayList<>();
		if(data.getRoute().size() > 1) {
			for(int i = 1;i < data.getRoute().size();i++) {
				r.add(data.getRoute().get(i).getID());
			}
		} else {
			for(int i = 0;i < data.getRoute().size();i++) {
				r.add(data.getRoute().get(i).getID());
			}
		}
		
		RouteResult.RouteResultFactory factory = new RouteResult.RouteResultFactory(true);
		factory.setDistance(data.getDistance());
		factory.setRawRoute(r);
		factory.setFrom(from);
		factory.setTo(to);
		
		LabeledArea labelTo = mmap.get(to);		
		// The centre coordinates of the target area are offered as the place to stop.
		factory.addSuitableDestPoint(labelTo.getX(), labelTo.getY());
		
		return factory.newInstance();
	}
	
	/**
	 * After initial this is the unmodifiable view, so callers cannot add or remove vertices
	 * through it.
	 */
	public Map<EntityID, LabeledArea> getLabeledAreaMap()
	{
		return this.mmap;
	}

	@Override
	public IGraph<LabeledArea, StandardGraphEdge<LabeledArea>> getGraph() {
		return graph;
	}
	
	public AreaGraph getStaticAreaGraph() {
		return staticAreaGraph;
	}
	
	/**
	 * Straight Manhattan distance between the two areas, not a distance along the graph.
	 */
	public double getDistanceToRefuge(Area from,Refuge refuge) {
		return GeoUtils.manhattanDistance(from, refuge);
	}
}
