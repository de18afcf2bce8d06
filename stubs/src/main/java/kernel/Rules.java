/*
 * Stands in for the RoboCup Rescue simulation kernel (not a rebuilt simulator): the plain world rules of the stand-in
 * kernel, just enough that the agents' commands have a visible effect (move, clear, extinguish, rescue, load, unload,
 * fire heating/spread, refuge refill, civilian hp loss). Constants are settings of the kernel's Config.
 */
package kernel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.misc.Pair;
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
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.standard.messages.AKClear;
import rescuecore2.standard.messages.AKExtinguish;
import rescuecore2.standard.messages.AKLoad;
import rescuecore2.standard.messages.AKMove;
import rescuecore2.standard.messages.AKRescue;
import rescuecore2.standard.messages.AKRest;
import rescuecore2.standard.messages.AKUnload;
import rescuecore2.worldmodel.EntityID;

class Rules {

	private final StandardWorldModel world;
	private final Config config;
	/** civilians unloaded in a refuge */
	final Set<EntityID> saved = new HashSet<>();
	/** blockades removed since the kernel last collected them */
	final List<EntityID> removed = new ArrayList<>();
	/** buildings that got water this step (they do not heat up) */
	private final Set<EntityID> watered = new HashSet<>();

	Rules(StandardWorldModel world, Config config) {
		this.world = world;
		this.config = config;
	}

	private int setting(String key) {
		return config.getIntValue(key);
	}

	/** Carries out one action command of a platoon agent; false when the rules refuse it. Speak/subscribe are the kernel's. */
	boolean carryOut(Command c) {
		if (c instanceof AKRest)
			return true;
		StandardEntity me = world.getEntity(c.getAgentID());
		if (!(me instanceof Human) || ((Human) me).getHP() <= 0 || ((Human) me).getBuriedness() > 0)
			return false;
		Human h = (Human) me;
		if (c instanceof AKMove)
			return move(h, (AKMove) c);
		if (c instanceof AKClear && h instanceof PoliceForce)
			return clear(h, ((AKClear) c).getTarget());
		if (c instanceof AKExtinguish && h instanceof FireBrigade)
			return extinguish((FireBrigade) h, (AKExtinguish) c);
		if (c instanceof AKRescue && h instanceof AmbulanceTeam)
			return rescue(h, ((AKRescue) c).getTarget());
		if (c instanceof AKLoad && h instanceof AmbulanceTeam)
			return load(h, ((AKLoad) c).getTarget());
		if (c instanceof AKUnload && h instanceof AmbulanceTeam)
			return unload(h);
		return false;
	}

	// ---- move: area centre to edge middle to area centre, up to kernel.move.distance per step

	private boolean move(Human h, AKMove m) {
		Area cur = (Area) world.getEntity(h.getPosition());
		EntityID start = cur.getID();
		List<EntityID> path = m.getPath();
		double[] p = { h.getX(), h.getY() }, budget = { setting(Kernel.MOVE_DISTANCE) };
		int i = !path.isEmpty() && path.get(0).equals(cur.getID()) ? 1 : 0;
		boolean going = true;
		for (; i < path.size() && going; i++) {
			StandardEntity next = world.getEntity(path.get(i));
			Edge e = cur.getEdgeTo(path.get(i));
			if (!(next instanceof Area) || e == null || !canLeave(cur, p, e) || !walk(p, middle(e), budget))
				break;
			cur = (Area) next;
			if (blocked(cur)) { // entered, not crossed: stop before the blockade at the road centre
				double d = Math.hypot(cur.getX() - p[0], cur.getY() - p[1]);
				double k = d == 0 ? 0 : Math.max(0, 1 - (setting(Kernel.BLOCKADE_LENGTH) / 2 + 500) / d);
				p[0] += (cur.getX() - p[0]) * k;
				p[1] += (cur.getY() - p[1]) * k;
				going = false;
			} else if (i < path.size() - 1)
				going = walk(p, new double[] { cur.getX(), cur.getY() }, budget);
		}
		if (going && i == path.size() && !blocked(cur))
			walk(p, m.getDestinationX() >= 0 ? new double[] { m.getDestinationX(), m.getDestinationY() }
					: new double[] { cur.getX(), cur.getY() }, budget);
		double travelled = setting(Kernel.MOVE_DISTANCE) - budget[0];
		if (travelled <= 0 && cur.getID().equals(start))
			return false;
		h.setPosition(cur.getID());
		h.setX((int) Math.round(p[0]));
		h.setY((int) Math.round(p[1]));
		h.setTravelDistance(h.getTravelDistance() + (int) travelled);
		Civilian carried = carried(h);
		if (carried != null) {
			carried.setX(h.getX());
			carried.setY(h.getY());
		}
		return true;
	}

	/** Walks p towards t within the budget; true when t was reached. */
	private static boolean walk(double[] p, double[] t, double[] budget) {
		double d = Math.hypot(t[0] - p[0], t[1] - p[1]);
		double k = d <= budget[0] ? 1 : budget[0] / d;
		p[0] += (t[0] - p[0]) * k;
		p[1] += (t[1] - p[1]) * k;
		budget[0] -= d * k;
		return k == 1;
	}

	private static double[] middle(Edge e) {
		return new double[] { (e.getStartX() + e.getEndX()) / 2.0, (e.getStartY() + e.getEndY()) / 2.0 };
	}

	private static boolean blocked(Area a) {
		return a instanceof Road && a.isBlockadesDefined() && !a.getBlockades().isEmpty();
	}

	/** On a blocked road only the edges on the mover's side of the blockade (at the road centre) can be reached. */
	private static boolean canLeave(Area a, double[] p, Edge e) {
		double[] m = middle(e);
		return !blocked(a) || Math.hypot(m[0] - p[0], m[1] - p[1]) < Math.hypot(m[0] - a.getX(), m[1] - a.getY());
	}

	// ---- clear, extinguish

	private boolean clear(Human pf, EntityID target) {
		StandardEntity e = world.getEntity(target);
		int range = config.getIntValue("clear.repair.distance");
		if (!(e instanceof Blockade) || (range >= 0 && distance(pf, e) > range))
			return false;
		Blockade b = (Blockade) e;
		b.setRepairCost(Math.max(0, b.getRepairCost() - setting(Kernel.CLEAR_RATE)));
		if (b.getRepairCost() == 0) {
			Area road = (Area) world.getEntity(b.getPosition());
			List<EntityID> left = new ArrayList<>(road.getBlockades());
			left.remove(target);
			road.setBlockades(left);
			world.removeEntity(target);
			removed.add(target);
		}
		return true;
	}

	private boolean extinguish(FireBrigade fb, AKExtinguish x) {
		StandardEntity e = world.getEntity(x.getTarget());
		int water = Math.min(Math.min(x.getWater(), fb.getWater()), config.getIntValue("fire.extinguish.max-sum"));
		if (!(e instanceof Building) || water <= 0 || distance(fb, e) > config.getIntValue("fire.extinguish.max-distance"))
			return false;
		Building b = (Building) e;
		fb.setWater(fb.getWater() - water);
		b.setTemperature(Math.max(0, b.getTemperature() - water * setting(Kernel.FIRE_COOLING) / 1000));
		watered.add(b.getID());
		if (b.isOnFire() && b.getTemperature() < setting(Kernel.FIRE_OUT))
			b.setFieryness(b.getFieryness() + 4); // HEATING/BURNING/INFERNO -> MINOR/MODERATE/SEVERE_DAMAGE
		return true;
	}

	// ---- ambulance

	private boolean rescue(Human at, EntityID target) {
		StandardEntity e = world.getEntity(target);
		if (!(e instanceof Human) || !at.getPosition().equals(((Human) e).getPosition()) || ((Human) e).getHP() <= 0
				|| ((Human) e).getBuriedness() <= 0)
			return false;
		((Human) e).setBuriedness(((Human) e).getBuriedness() - 1);
		return true;
	}

	private boolean load(Human at, EntityID target) {
		StandardEntity e = world.getEntity(target);
		if (!(e instanceof Civilian) || !at.getPosition().equals(((Civilian) e).getPosition())
				|| ((Civilian) e).getBuriedness() > 0 || carried(at) != null)
			return false;
		((Civilian) e).setPosition(at.getID());
		((Civilian) e).setX(at.getX());
		((Civilian) e).setY(at.getY());
		return true;
	}

	private boolean unload(Human at) {
		Civilian c = carried(at);
		if (c == null)
			return false;
		c.setPosition(at.getPosition());
		c.setX(at.getX());
		c.setY(at.getY());
		if (world.getEntity(at.getPosition()) instanceof Refuge)
			saved.add(c.getID());
		return true;
	}

	Civilian carried(Human at) {
		for (StandardEntity e : world)
			if (e instanceof Civilian && at.getID().equals(((Civilian) e).getPosition()))
				return (Civilian) e;
		return null;
	}

	// ---- after the commands of a step

	/** Burning buildings heat up (unless watered) and may ignite close ones; refuges refill and heal; civilians lose hp. */
	void step() {
		List<Building> burning = new ArrayList<>(), buildings = new ArrayList<>();
		for (StandardEntity e : world)
			if (e instanceof Building) {
				buildings.add((Building) e);
				if (((Building) e).isOnFire())
					burning.add((Building) e);
			}
		int spread = setting(Kernel.FIRE_SPREAD_TEMPERATURE);
		for (Building b : burning) {
			if (!watered.contains(b.getID()))
				b.setTemperature(b.getTemperature() + setting(Kernel.FIRE_HEATING));
			if (spread > 0 && b.getTemperature() >= spread)
				for (Building n : buildings)
					if (n.getFieryness() == 0 && distance(b, n) <= setting(Kernel.FIRE_SPREAD_DISTANCE)) {
						n.setFieryness(1);
						n.setTemperature(setting(Kernel.FIRE_IGNITION_TEMPERATURE));
						n.setIgnition(true);
					}
		}
		watered.clear();
		for (StandardEntity e : world) {
			if (!(e instanceof Human))
				continue;
			Human h = (Human) e;
			boolean inRefuge = world.getEntity(h.getPosition()) instanceof Refuge;
			if (h instanceof FireBrigade && inRefuge)
				((FireBrigade) h).setWater(Math.min(config.getIntValue("fire.tank.maximum"),
						((FireBrigade) h).getWater() + setting(Kernel.REFUGE_REFILL)));
			if (h instanceof Civilian && !inRefuge && h.getHP() > 0)
				h.setHP(Math.max(0, h.getHP() - h.getDamage()));
			if (inRefuge) // a refuge treats the hurt: their damage is gone
				h.setDamage(0);
		}
	}

	/** Distance of the two entities' locations (mm). */
	double distance(StandardEntity a, StandardEntity b) {
		Pair<Integer, Integer> p = a.getLocation(world), q = b.getLocation(world);
		return p == null || q == null ? Double.MAX_VALUE : Math.hypot(p.first() - q.first(), p.second() - q.second());
	}
}
