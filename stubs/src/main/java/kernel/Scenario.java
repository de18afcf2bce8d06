/*
 * Stands in for the RoboCup Rescue simulation kernel (not a rebuilt simulator): the scenario of the stand-in kernel,
 * a plain line-based text that generates a grid city and places fires, blockades, civilians, agents and centres.
 * Format and id numbering: README.md, section "The stand-in kernel (stubs/src/main/java/kernel)".
 */
package kernel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rescuecore2.config.Config;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Edge;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.worldmodel.EntityID;

public class Scenario {

	private static final Map<String, StandardEntityURN> CENTRES = Map.of("fs", StandardEntityURN.FIRE_STATION,
			"po", StandardEntityURN.POLICE_OFFICE, "ac", StandardEntityURN.AMBULANCE_CENTRE);
	/** directive -> {min, max} number of tokens (directive included) */
	private static final Map<String, int[]> ARITY = Map.of("refuge", new int[] { 2, 2 }, "fire", new int[] { 4, 4 },
			"blockade", new int[] { 3, 3 }, "civilian", new int[] { 5, 5 }, "agent", new int[] { 3, 7 },
			"centre", new int[] { 3, 3 });

	private record Line(int no, String[] t) {
	}

	private final List<Line> lines = new ArrayList<>();
	/** the scenario's {@code config} lines */
	final Config config = new Config();
	int steps = 50;
	private int gridW = -1, gridH = -1;
	private int nextId;

	public static Scenario load(File f) {
		try {
			return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Scenario parse(String text) {
		Scenario s = new Scenario();
		String[] rows = text.split("\r?\n");
		for (int n = 0; n < rows.length; n++) {
			String row = rows[n].replaceAll("#.*", "").trim();
			if (!row.isEmpty())
				s.read(n + 1, row.split("\\s+"));
		}
		if (s.gridW < 0)
			throw new IllegalArgumentException("scenario has no grid line");
		return s;
	}

	private void read(int no, String[] t) {
		try {
			switch (t[0]) {
			case "grid":
				check(t.length == 3, "grid W H");
				gridW = positive(t[1]);
				gridH = positive(t[2]);
				break;
			case "steps":
				check(t.length == 2, "steps N");
				steps = positive(t[1]);
				break;
			case "config":
				check(t.length >= 3, "config key value");
				config.setValue(t[1], String.join(" ", Arrays.copyOfRange(t, 2, t.length)));
				break;
			default:
				int[] a = ARITY.get(t[0]);
				check(a != null, "unknown directive " + t[0]);
				check(t.length >= a[0] && t.length <= a[1], "wrong number of values");
				boolean typed = t[0].equals("agent") || t[0].equals("centre");
				check(!typed || (t[0].equals("agent") ? t[1].matches("fb|pf|at") : CENTRES.containsKey(t[1])), "unknown type " + t[1]);
				for (int i = typed ? 2 : 1; i < t.length; i++)
					Integer.parseInt(t[i]);
				lines.add(new Line(no, t));
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("scenario line " + no + " '" + String.join(" ", t) + "': " + e.getMessage(), e);
		}
	}

	private static void check(boolean ok, String message) {
		if (!ok)
			throw new IllegalArgumentException(message);
	}

	private static int positive(String s) {
		int v = Integer.parseInt(s);
		check(v > 0, "must be > 0");
		return v;
	}

	/**
	 * Generates the city into {@code world} and applies the scenario lines in file order; returns the ids of the agents
	 * and centres in file order (the order in which connections get them).
	 */
	List<EntityID> build(StandardWorldModel world, Config c) {
		int w = gridW, h = gridH, p = c.getIntValue(Kernel.GRID_BLOCK), r = c.getIntValue(Kernel.GRID_ROAD) / 2;
		int q = (p - 2 * r) / 4, nb = w * h, nc = (w + 1) * (h + 1), nh = w * (h + 1), nv = (w + 1) * h;
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int x0 = i * p + r + q, x1 = (i + 1) * p - r - q, y0 = j * p + r, y1 = y0 + 2 * q;
				// Buildings get only their shape, centre, blockade list and the fire fields below.
				// Floors, ground area, building code and the other building properties that a
				// standard map supplies stay undefined.
				Building b = area(new Building(new EntityID(1 + j * w + i)), new int[] { x0, y0, x1, y0, x1, y1, x0, y1 },
						nb + nc + 1 + j * w + i, 0, 0, 0);
				b.setFieryness(0);
				b.setTemperature(0);
				b.setIgnition(false);
				world.addEntity(b);
			}
		for (int j = 0; j <= h; j++)
			for (int i = 0; i <= w; i++) {
				int x = i * p, y = j * p;
				world.addEntity(area(new Road(new EntityID(nb + 1 + j * (w + 1) + i)),
						new int[] { x - r, y - r, x + r, y - r, x + r, y + r, x - r, y + r },
						j > 0 ? nb + nc + nh + 1 + (j - 1) * (w + 1) + i : 0, i < w ? nb + nc + 1 + j * w + i : 0,
						j < h ? nb + nc + nh + 1 + j * (w + 1) + i : 0, i > 0 ? nb + nc + j * w + i : 0));
			}
		for (int j = 0; j <= h; j++)
			for (int i = 0; i < w; i++) {
				int x0 = i * p + r, x1 = (i + 1) * p - r, y0 = j * p - r, y1 = j * p + r, west = nb + 1 + j * (w + 1) + i;
				Road road = new Road(new EntityID(nb + nc + 1 + j * w + i));
				world.addEntity(j < h
						? area(road, new int[] { x0, y0, x1, y0, x1, y1, x1 - q, y1, x0 + q, y1, x0, y1 }, 0, west + 1, 0, 1 + j * w + i, 0, west)
						: area(road, new int[] { x0, y0, x1, y0, x1, y1, x0, y1 }, 0, west + 1, 0, west));
			}
		for (int j = 0; j < h; j++)
			for (int i = 0; i <= w; i++) {
				int x0 = i * p - r, x1 = i * p + r, y0 = j * p + r, y1 = (j + 1) * p - r, south = nb + 1 + j * (w + 1) + i;
				world.addEntity(area(new Road(new EntityID(nb + nc + nh + 1 + j * (w + 1) + i)),
						new int[] { x0, y0, x1, y0, x1, y1, x0, y1 }, south, 0, south + w + 1, 0));
			}
		nextId = nb + nc + nh + nv + 1;
		List<EntityID> controllable = new ArrayList<>();
		for (Line l : lines)
			try {
				apply(l.t, world, c, controllable);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("scenario line " + l.no + " '" + String.join(" ", l.t) + "': " + e.getMessage(), e);
			}
		return controllable;
	}

	/** Polygon {@code xy}; edge k goes from point k to point k+1 and joins area {@code neighbours[k]} (0 = wall). */
	private static <A extends Area> A area(A a, int[] xy, int... neighbours) {
		List<Edge> edges = new ArrayList<>();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int k = 0; k < xy.length; k += 2) {
			int sx = xy[k], sy = xy[k + 1], ex = xy[(k + 2) % xy.length], ey = xy[(k + 3) % xy.length], n = neighbours[k / 2];
			edges.add(n == 0 ? new Edge(sx, sy, ex, ey) : new Edge(sx, sy, ex, ey, new EntityID(n)));
			minX = Math.min(minX, sx);
			maxX = Math.max(maxX, sx);
			minY = Math.min(minY, sy);
			maxY = Math.max(maxY, sy);
		}
		a.setApexList(xy);
		a.setEdges(edges);
		a.setX((minX + maxX) / 2);
		a.setY((minY + maxY) / 2);
		a.setBlockades(new ArrayList<>());
		return a;
	}

	private void apply(String[] t, StandardWorldModel world, Config c, List<EntityID> controllable) {
		boolean typed = t[0].equals("agent") || t[0].equals("centre");
		int[] v = new int[t.length - (typed ? 2 : 1)];
		for (int i = 0; i < v.length; i++)
			v[i] = Integer.parseInt(t[t.length - v.length + i]);
		StandardEntity target = world.getEntity(new EntityID(v[0]));
		switch (t[0]) {
		case "refuge":
			replace(world, plainBuilding(target), new Refuge(target.getID()));
			break;
		case "centre":
			replace(world, plainBuilding(target), new Building(target.getID(), CENTRES.get(t[1])));
			controllable.add(target.getID());
			break;
		case "fire":
			check(target instanceof Building, v[0] + " is not a building");
			Building b = (Building) target;
			b.setTemperature(v[1]);
			b.setFieryness(v[2]);
			b.setIgnition(b.isOnFire());
			break;
		case "blockade":
			check(target instanceof Road, v[0] + " is not a road");
			Road road = (Road) target;
			Blockade bl = new Blockade(new EntityID(nextId++));
			int[] a = road.getApexList();
			int minX = a[0], maxX = a[0], minY = a[1], maxY = a[1], l = c.getIntValue(Kernel.BLOCKADE_LENGTH) / 2;
			for (int k = 0; k < a.length; k += 2) {
				minX = Math.min(minX, a[k]);
				maxX = Math.max(maxX, a[k]);
				minY = Math.min(minY, a[k + 1]);
				maxY = Math.max(maxY, a[k + 1]);
			}
			if (maxX - minX >= maxY - minY) { // across a west-east road
				minX = road.getX() - l;
				maxX = road.getX() + l;
			} else {
				minY = road.getY() - l;
				maxY = road.getY() + l;
			}
			bl.setApexes(new int[] { minX, minY, maxX, minY, maxX, maxY, minX, maxY });
			bl.setPosition(road.getID());
			bl.setX(road.getX());
			bl.setY(road.getY());
			bl.setRepairCost(v[1]);
			List<EntityID> onRoad = new ArrayList<>(road.getBlockades());
			onRoad.add(bl.getID());
			road.setBlockades(onRoad);
			world.addEntity(bl);
			break;
		case "civilian":
			world.addEntity(human(new Civilian(new EntityID(nextId++)), target, v));
			break;
		default: // agent
			EntityID id = new EntityID(nextId++);
			Human hu = human(t[1].equals("fb") ? new FireBrigade(id) : t[1].equals("pf") ? new PoliceForce(id) : new AmbulanceTeam(id),
					target, v);
			if (hu instanceof FireBrigade && v.length > 4)
				((FireBrigade) hu).setWater(v[4]);
			world.addEntity(hu);
			controllable.add(id);
		}
	}

	private static Building plainBuilding(StandardEntity e) {
		check(e != null && e.getStandardURN() == StandardEntityURN.BUILDING, "not a plain building");
		return (Building) e;
	}

	private static void replace(StandardWorldModel world, Building old, Building b) {
		b.merge(old);
		world.removeEntity(old.getID());
		world.addEntity(b);
	}

	/** v = {area, hp, damage, buriedness}, a missing value is the default (10000 hp, 0 damage, 0 buriedness) */
	private static Human human(Human hu, StandardEntity at, int[] v) {
		check(at instanceof Area, v[0] + " is not an area");
		Area a = (Area) at;
		hu.setPosition(a.getID());
		hu.setX(a.getX());
		hu.setY(a.getY());
		hu.setHP(v.length > 1 ? v[1] : 10000);
		hu.setDamage(v.length > 2 ? v[2] : 0);
		hu.setBuriedness(v.length > 3 ? v[3] : 0);
		hu.setStamina(10000);
		hu.setDirection(0);
		hu.setTravelDistance(0);
		return hu;
	}
}
