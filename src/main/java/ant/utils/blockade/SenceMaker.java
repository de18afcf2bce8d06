/*
 * Writes areas, roads and blockades to standard output as text delimited by '$' and '#', and
 * parses that text back into a WrappedRoad with Blockade entities. An area line is id$x,y$, then
 * five numbers per edge, then one blockade record per '$' section. A blockade record is
 * id,position#x,y#apexes#repairCost. makeWrappeRoad and makeBlockde read the layout that
 * printArea, printWrappedRoad and printBlockade write. Small int-array helpers scale values and
 * find minimum coordinates.
 */
package ant.utils.blockade;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class SenceMaker
{

	/**
	 * Apex values end with a trailing comma before '#'; String.split drops the resulting empty
	 * piece, so makeBlockde still parses them.
	 */
	public static String printBlockade(Blockade blockade)
	{
		StringBuffer sb = new StringBuffer();
		for (int a : blockade.getApexes())
		{
			sb.append(a + ",");
		}
		String desc = blockade.getID() + "," + blockade.getPosition() //id,position#
				+ "#" + blockade.getX() + "," + blockade.getY() //x,y#
				+ "#" + sb.toString() //a,a,a,a...a#
				+ "#" + blockade.getRepairCost();
		return desc;
	}

	public static void printArea(Area area, StandardWorldModel world)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(area.getID() + "$");
		sb.append(area.getX() + "," + area.getY() + "$");
		if (area.isEdgesDefined())
		{
			for (Edge next : area.getEdges())
			{
				// A missing neighbour is written as -1, which makeWrappeRoad reads back as an edge
				// with no neighbour.
				if (next.getNeighbour()==null)
				{
					sb.append(next.getStartX() + "," + next.getStartY() + "," + next.getEndX() + "," + next.getEndY() + ","
							+ -1 + ",");
				}
				else
				{
					sb.append(next.getStartX() + "," + next.getStartY() + "," + next.getEndX() + "," + next.getEndY() + ","
							+ next.getNeighbour() + ",");
				}
			}
		}
		sb.append("$");
		if (area.isBlockadesDefined())
		{
			for (EntityID next : area.getBlockades())
			{
				Blockade blockade = (Blockade)world.getEntity(next);
				// Each blockade section ends in '$', and split drops the trailing empty piece on
				// reading. Entities here are looked up in the world model, while printWrappedRoad
				// uses the road's own blockade entities.
				sb.append(printBlockade(blockade) + "$");
			}
		}

		System.out.println(sb.toString());
	}

	public static void printWrappedRoad(WrappedRoad area)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(area.getID() + "$");
		sb.append(area.getX() + "," + area.getY() + "$");
		if (area.isEdgesDefined())
		{
			for (Edge next : area.getEdges())
			{
				if (next.getNeighbour()==null)
				{
					sb.append(next.getStartX() + "," + next.getStartY() + "," + next.getEndX() + "," + next.getEndY() + ","
							+ -1 + ",");
				}
				else
				{
					sb.append(next.getStartX() + "," + next.getStartY() + "," + next.getEndX() + "," + next.getEndY() + ","
							+ next.getNeighbour() + ",");
				}
			}
		}
		sb.append("$");
		if (area.isBlockadesDefined())
		{
			for (Blockade next : area.getBlockEntities())
			{
				sb.append(printBlockade(next) + "$");
			}
		}

		System.out.println(sb.toString());
	}

	//id$x,y$startx1,starty1,endx1,endy1,neighbour,startx2,...$blockade$blockade
	public static WrappedRoad makeWrappeRoad(String desc)
	{

		// Section 0 is the id, 1 the position, 2 the edges, and every later section is one
		// blockade. For example, 7$10,20$0,0,10,0,-1,$ gives road 7 at (10,20) with one edge
		// (0,0)-(10,0) and no neighbour.
		String[] sections = desc.split("\\$");
		int id = Integer.parseInt(sections[0]);

		String[] position = sections[1].split(",");
		int x, y;
		x = Integer.parseInt(position[0]);
		y = Integer.parseInt(position[1]);

		String edgeValues[] = sections[2].split(",");

		int sx, sy, ex, ey, nid;
		List<Edge> edges = new ArrayList<Edge>();
		// Edges come in groups of five values; an incomplete trailing group is ignored, and an
		// empty edges section yields no edges.
		for (int i = 0; i + 4 < edgeValues.length; i += 5)
		{
			sx = Integer.parseInt(edgeValues[i]);
			sy = Integer.parseInt(edgeValues[i + 1]);
			ex = Integer.parseInt(edgeValues[i + 2]);
			ey = Integer.parseInt(edgeValues[i + 3]);
			nid = Integer.parseInt(edgeValues[i + 4]);
			if (nid < 0)
			{
				edges.add(new Edge(sx, sy, ex, ey));
			}
			else
			{
				edges.add(new Edge(sx, sy, ex, ey, new EntityID(nid)));
			}
		}

		List<EntityID> blockades = new ArrayList<EntityID>();
		List<Blockade> Eblockades = new ArrayList<Blockade>();
		for (int i = 3; i < sections.length; i++)
		{
			Blockade blockade = makeBlockde(sections[i]);
			Eblockades.add(blockade);
			blockades.add(blockade.getID());
		}

		// Blockade entities are passed to the constructor, and their ids go to setBlockades in the
		// same order.
		WrappedRoad road = new WrappedRoad(new EntityID(id),Eblockades);
		road.setX(x);
		road.setY(y);
		road.setEdges(edges);
		road.setBlockades(blockades);

		return road;
	}

	/**
	 * Parses one id,position#x,y#apexes#repairCost record; any non-integer field makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static Blockade makeBlockde(String desc)
	{
		String[] array = desc.split("#");
		String[] idAndPosition = array[0].split(",");
		int id = Integer.parseInt(idAndPosition[0]);
		int position = Integer.parseInt(idAndPosition[1]);
		String[] xy = array[1].split(",");
		int x = Integer.parseInt(xy[0]);
		int y = Integer.parseInt(xy[1]);
		String[] apexStrings = array[2].split(",");
		int[] apexes = new int[apexStrings.length];
		for (int i = 0; i < apexStrings.length; i++)
		{
			apexes[i] = Integer.parseInt(apexStrings[i]);
		}
		int cost = Integer.parseInt(array[3]);

		Blockade ret = new Blockade(new EntityID(id));
		ret.setApexes(apexes);
		ret.setPosition(new EntityID(position));
		ret.setRepairCost(cost);
		ret.setX(x);
		ret.setY(y);

		return ret;
	}

	/**
	 * Each value is multiplied and truncated toward zero, so 5 scaled by 0.5 becomes 2.
	 */
	public static int[] scale(double scale, int[] array)
	{
		int[] ret = new int[array.length];
		for (int i = 0; i < array.length; i++)
		{
			ret[i] = (int) (array[i] * scale);
		}
		return ret;
	}

	/**
	 * Takes the minimum over even indices, the x values of a flattened x,y list, before scaling;
	 * an empty array scales Integer.MAX_VALUE.
	 */
	public static int minx(int[] array, double scale)
	{
		int ret = Integer.MAX_VALUE;
		for (int i = 0; i < array.length - 1; i += 2)
		{
			if (ret > array[i])
			{
				ret = array[i];
			}
		}
		return (int) (ret * scale);
	}

	/**
	 * Same as minx but over odd indices, the y values; a lone trailing value in an odd-length
	 * array is skipped by both.
	 */
	public static int miny(int[] array, double scale)
	{
		int ret = Integer.MAX_VALUE;
		for (int i = 0; i < array.length - 1; i += 2)
		{
			if (ret > array[i + 1])
			{
				ret = array[i + 1];
			}
		}
		return (int) (ret * scale);
	}

	/**
	 * Prints with a trailing comma inside the brackets and no newline.
	 */
	public static void printArray(int[] array)
	{
		System.out.print("[");
		for (int i : array)
		{
			System.out.print(i + ",");
		}
		System.out.print("]");
	}
}
