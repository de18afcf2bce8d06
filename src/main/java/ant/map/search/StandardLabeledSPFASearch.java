/*
 * Finds shortest paths over a labeled graph with a queue-based label-correcting search, where each
 * vertex's label is also its index into a per-vertex info array. Both public searches reset that
 * array and relax edges from the source until the queue drains. One then traces a route back
 * through predecessor labels, and the other wraps a copy of the array as a single-source tree. The
 * array and queue are instance fields reused by every call, so calls on one instance must not
 * overlap.
 */
package ant.map.search;

import ant.map.objects.LabeledArea;
import ant.map.objects.LabeledGraph;
import ant.map.objects.Route;
import ant.map.objects.StandardGraphEdge;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardLabeledSPFASearch extends AbstractShortestPathAlgorithm<LabeledArea, StandardGraphEdge<LabeledArea>> {
	private static final double INFINITY = Double.POSITIVE_INFINITY;

	/**
	 * Answers distance and predecessor queries from a snapshot of the info array; because
	 * initial() puts fresh VertexInfo objects into the live array, the snapshot keeps the results
	 * of the search that made it.
	 */
	private class SimpleSSSPTree extends AbstractSSSPTree<LabeledArea> {

		private VertexInfo[] arr;

		public SimpleSSSPTree(LabeledArea source, VertexInfo[] arr) {
			super(source);
			this.arr = arr;
		}

		@Override
		public double getDistance(LabeledArea target) {
			return arr[target.getLabel()].sp;
		}

		@Override
		public LabeledArea getSPFather(LabeledArea target) {
			// A pre of -1 marks the source itself or a vertex the search never reached.
			if(arr[target.getLabel()].pre==-1){
				return null;
			}else{
				return arr[arr[target.getLabel()].pre].v;
			}
		}

	}

	private static final Log log = LogFactory.getLog(StandardLabeledSPFASearch.class);

	private int size;
	private LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> g;
	private VertexInfo[] arr;
	private LinkedList<Integer> queue;

	public StandardLabeledSPFASearch(LabeledGraph<LabeledArea, StandardGraphEdge<LabeledArea>> graph) {
		super(graph);
		this.g = graph;
		this.size = g.getVertexSize();
		this.queue = new LinkedList<Integer>();
		this.arr = new VertexInfo[size];

	}

	/**
	 * Must run before each search: every vertex gets distance infinity, no predecessor and not
	 * queued, and anything left in the queue is dropped.
	 */
	private void initial() {
		for (int i = 0; i < size; i++) {
			arr[i] = new VertexInfo(g.getVertex(i));
			arr[i].pre = -1;
		}
		queue.clear();
	}

	private void spSearchInternal(int source, int target) {
		arr[source].inQueue = true;
		arr[source].sp = 0;
		queue.add(source);
		
		while (!queue.isEmpty()){
			VertexInfo s = arr[queue.pollFirst()];
			s.inQueue = false;
			for (StandardGraphEdge<LabeledArea> e:g.edgesOf(s.v)){
				VertexInfo t=arr[e.getTarget().getLabel()];
				// Only a strictly shorter distance updates t, and the inQueue flag keeps a vertex
				// from sitting in the queue twice at once.
				if (s.sp + e.getWeight() < t.sp){
					t.sp = s.sp + e.getWeight();
					t.pre = s.label;
					if (!t.inQueue){
						t.inQueue = true;
						// Small-label-first ordering: a vertex whose new distance beats the head's
						// goes to the front, e.g. head at 10 and t at 7 puts t first; otherwise it
						// waits at the back.
						if (!queue.isEmpty()) {

							if (t.sp < arr[queue.getFirst()].sp)
								queue.addFirst(t.label);
							else
								queue.addLast(t.label);
						} else
							queue.addLast(t.label);
					}
				}
			}
		}
	}
	private void ssspSearchInternal(int source){
		arr[source].inQueue = true;
		arr[source].sp = 0;
		queue.add(source);
		
		while (!queue.isEmpty()){
			VertexInfo s = arr[queue.pollFirst()];
			s.inQueue = false;
			for (StandardGraphEdge<LabeledArea> e:g.edgesOf(s.v)){
				VertexInfo t=arr[e.getTarget().getLabel()];
				if (s.sp + e.getWeight() < t.sp){
					t.sp = s.sp + e.getWeight();
					t.pre = s.label;
					if (!t.inQueue){
						t.inQueue = true;
						if (!queue.isEmpty()) {

							if (t.sp < arr[queue.getFirst()].sp)
								queue.addFirst(t.label);
							else
								queue.addLast(t.label);
						} else
							queue.addLast(t.label);
					}
				}
			}
		}
	}

	@Override
	public Route<LabeledArea> spSearch(LabeledArea source, LabeledArea target) {
		initial();
		spSearchInternal(source.getLabel(),target.getLabel());
		return makePath(source,target);
	}
	
	@Override
	public AbstractSSSPTree<LabeledArea> ssspSearch(LabeledArea source){
		initial();
		ssspSearchInternal(source.getLabel());
		// The clone copies the array of references, so this tree still holds its own results after
		// a later search refills arr with new objects.
		return new SimpleSSSPTree(source,arr.clone());
	}

	private Route<LabeledArea> makePath(LabeledArea source,LabeledArea target){
		Route<LabeledArea> sp=new Route<LabeledArea>();
		sp.setFrom(source);
		sp.setTo(target);
		sp.setDistance(arr[target.getLabel()].sp);
		// An infinite distance means the target was never reached, so no route is built.
		if (Double.isInfinite(sp.getDistance())) {
			return null;
		} else {
			LinkedList<LabeledArea> route=new LinkedList<LabeledArea>();
			LabeledArea current=target;
			// Walks predecessor labels back from target to source, adding each area at the front
			// so the list runs source to target.
			while(true){
				route.addFirst(current);
				if(current.equals(source)||current==null){
					break;
				}
				current=arr[arr[current.getLabel()].pre].v;
			}
			sp.setRoute(route);
			return sp;
		}
	}

	private class VertexInfo {
		LabeledArea v;
		int label = -1;
		boolean inQueue = false;
		double sp =INFINITY;
		int pre;

		public VertexInfo(LabeledArea v) {
			this.v = v;
			this.label = v.getLabel();
		}
	}

}
