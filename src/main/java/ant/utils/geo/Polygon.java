/*
 * Models a closed polygon as a list of Segment edges, given directly or built from a flat x,y apex
 * array, and lazily derives apexes, vertices, a vertex-average center and a radius, caching each
 * on first use. Vertices and apexes come from each edge's origin, so edge i is expected to start
 * at vertex i.
 */
package ant.utils.geo;

import java.util.ArrayList;
import java.util.List;

public class Polygon {

	
	private static final int INVALID_VALUE=-1;
	private List<Segment> edges;
	
	/**
	 * Lazy caches; nothing in this class resets them, so changes to the edge list after first use
	 * are not reflected.
	 */
	private List<Point> vertices=null;
	private int[] apexes=null;
	private Point center=null;
	private int radius=INVALID_VALUE;
	
	public Polygon(List<Segment> edges) {
		super();
		this.edges = edges;
		
		
	}
	
	public Polygon(int[] apexes) {
		super();
		this.apexes = apexes;
		this.edges=transApexesToEdges(apexes);
	}


	/**
	 * Edges (0,0)-(4,0), (4,0)-(0,3), (0,3)-(0,0) give {0,0,4,0,0,3}.
	 */
	public int[] getApexes() {
		if(apexes==null){
			apexes=new int[edges.size()*2];
			for(int i=0;i<edges.size();i++){
				Point point=edges.get(i).getOrigin();
				apexes[2*i]=point.x();
				apexes[2*i+1]=point.y();
			}
		}
		return apexes;
	}

	public List<Segment> getEdges() {
		return edges;
	}


	public List<Point> getVertices() {
		if(vertices==null){
			 vertices=new ArrayList<Point>();
			for(int i=0;i<edges.size();i++){
				Point point=edges.get(i).getOrigin();
				vertices.add(point);
			}
		}
		return vertices;
	}
	
	
	public Point getCenter(){
		if(center==null){
			if(apexes==null){
				apexes=getApexes();
			}
			// Integer sums divided by the edge count truncate: the triangle above gives (4/3, 3/3)
			// = (1,1); with no edges the first apex pair is used.
			int x=0,y=0;
			int count=edges.size();
			for(int i=0;i<count;i++){
				x+=apexes[2*i];
				y+=apexes[2*i+1];
			}
			
			if(count>0){
				x/=count;
				y/=count;
			} else{
				x=apexes[0];
				y=apexes[1];
			}
					
			center=new Point(x, y);
		}
		return center;
	}
	
	// Average distance of the vertices from the center
	public int getRadius(){
		if(radius==INVALID_VALUE){
			// Called for their side effect of filling the vertices and center fields read below.
			if(vertices==null) getVertices();
			if(center==null)	getCenter();
			double distance=0;
			for(Point v:vertices){
				distance+=v.distance(center);
			}
			
			distance/=vertices.size();
			
			radius=(int)distance;
		}
		return radius;
	}


	@Override
	public String toString() {
		StringBuffer ret=new StringBuffer();
		ret.append("Polygon [");
		List<Point> vs=getVertices();
		for(Point point:vs){
				ret.append(new StringBuilder().append("(").append(point.x()).append(",").append(point.y()).append("), ").toString());
		}
		ret.append("]");
		
		return ret.toString();
	}


	@Override
	public int hashCode() {
		return edges.hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Polygon other = (Polygon) obj;
		List<Point> selfV=getVertices();
		List<Point> otherV=other.getVertices();
		
		if(selfV.size()!=otherV.size())
			return false;
		
		// Compares vertices position by position, so the same ring started at another vertex is
		// not equal.
		for(int i=0;i<selfV.size();i++){
			if(!otherV.get(i).equals(selfV.get(i)))
				return false;
		}
		
		return true;
	}


	public static List<Segment> transApexesToEdges(int[] apexes){
		List<Segment> ret=new ArrayList<Segment>();
		 if(apexes==null) return ret;
		 // Four ints or fewer (two points) yield no edges; {0,0,4,0,0,3} gives three edges, the
		 // last closing back to (0,0).
		 if(apexes.length<=4) return ret;
		 
		 for(int i=0;i<apexes.length-3;i+=2){
			 Segment e=new Segment(apexes[i], apexes[i+1], apexes[i+2], apexes[i+3]);
			 ret.add(e);
		 }
		 
		 Segment e=new Segment(apexes[apexes.length-2], apexes[apexes.length-1], apexes[0], apexes[1]);
		 ret.add(e);
		 
		return ret;
	}
	
	/**
	 * Returns the midpoint of the edge whose midpoint is closest to (refx,refy), wrapping the last
	 * apex to the first; distances are cut to int, and an empty array returns (-1,-1).
	 */
	public static Point getNearestEdgeOfPolygon(int refx,int refy,int[] apexes){
		int min=Integer.MAX_VALUE;
		int tx=-1,ty=-1;
		for(int i=0;i<apexes.length;i+=2){
			int a1=i;
			int a2=(i+2)%apexes.length;
			int cx=(apexes[a1]+apexes[a2])/2;
			int cy=(apexes[a1+1]+apexes[a2+1])/2;
			int val=(int) GeoUtils.dist(refx, refy, cx, cy);
			if(val<min){
				min=val;
				tx=cx;
				ty=cy;
			}
		}
		return new Point(tx, ty);
	}
	
	

}
