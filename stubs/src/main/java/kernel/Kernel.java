/*
 * Stands in for the RoboCup Rescue simulation kernel (not a rebuilt simulator): a plain server that hands the scenario's
 * agents and centres to connecting components, sends each of them its perception and hearing every step, carries out
 * their commands with the plain rules of kernel.Rules, prints one line per step and a summary, then closes every
 * connection. Start: java -cp <classes and dependencies> kernel.Kernel <scenario file> [--key=value ...]
 * (README text: README.md, section "The stand-in kernel (stubs/src/main/java/kernel)").
 */
package kernel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.messages.control.AKCommands;
import rescuecore2.messages.control.AKConnect;
import rescuecore2.messages.control.KAConnectError;
import rescuecore2.messages.control.KAConnectOK;
import rescuecore2.messages.control.KASense;
import rescuecore2.misc.CommandLineOptions;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.entities.StandardWorldModel;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.standard.messages.AKSubscribe;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

public class Kernel {
	private static final Log log = LogFactory.getLog(Kernel.class);

	static final String PORT = "kernel.port", STARTUP_WAIT = "kernel.startup.wait", STEP_TIMEOUT = "kernel.step.timeout",
			VOICE_RANGE = "kernel.voice.range", MOVE_DISTANCE = "kernel.move.distance", CLEAR_RATE = "kernel.clear.rate",
			FIRE_HEATING = "kernel.fire.heating", FIRE_COOLING = "kernel.fire.cooling", FIRE_OUT = "kernel.fire.extinguished",
			FIRE_SPREAD_TEMPERATURE = "kernel.fire.spread.temperature", FIRE_SPREAD_DISTANCE = "kernel.fire.spread.distance",
			FIRE_IGNITION_TEMPERATURE = "kernel.fire.ignition.temperature", REFUGE_REFILL = "kernel.refuge.refill",
			GRID_BLOCK = "kernel.grid.block", GRID_ROAD = "kernel.grid.road", BLOCKADE_LENGTH = "kernel.blockade.length",
			IGNORE_UNTIL = "kernel.agents.ignoreuntil";
	private static final String[] DEFAULTS = { PORT, "7000", STARTUP_WAIT, "10000", STEP_TIMEOUT, "10000", VOICE_RANGE,
			"30000", MOVE_DISTANCE, "40000", CLEAR_RATE, "10", FIRE_HEATING, "10", FIRE_COOLING, "100", FIRE_OUT, "40",
			FIRE_SPREAD_TEMPERATURE, "600", FIRE_SPREAD_DISTANCE, "60000", FIRE_IGNITION_TEMPERATURE, "100", REFUGE_REFILL,
			"1000", GRID_BLOCK, "50000", GRID_ROAD, "6000", BLOCKADE_LENGTH, "2000",
			// sent to the agents (every key not starting with "kernel." plus kernel.agents.ignoreuntil)
			IGNORE_UNTIL, "3", "comms.channels.count", "3", "comms.channels.0.type", "voice", "comms.channels.0.messages.size",
			"256", "comms.channels.0.messages.max", "1", "comms.channels.1.type", "radio", "comms.channels.1.bandwidth", "1024",
			"comms.channels.2.type", "radio", "comms.channels.2.bandwidth", "2048", "comms.channels.max.platoon", "1",
			"comms.channels.max.centre", "2", "fire.tank.maximum", "7500", "fire.extinguish.max-sum", "1000",
			"fire.extinguish.max-distance", "30000", "perception.los.max-distance", "30000", "perception.los.precision.hp",
			"1000", "perception.los.precision.damage", "100", "clear.repair.distance", "10000" };
	static final List<String> KINDS = List.of("rest", "move", "clear", "extinguish", "rescue", "load", "unload", "speak",
			"subscribe");

	private final Config config = new Config();
	private final Config agentConfig = new Config();
	private final StandardWorldModel world = new StandardWorldModel();
	private final Rules rules;
	private final int steps;
	/** agents and centres of the scenario, in the order connections get them */
	private final List<EntityID> controllable;
	private final List<Conn> conns = new ArrayList<>();
	private final Map<String, Integer> counts = new LinkedHashMap<>();
	private final Map<EntityID, Map<String, Integer>> countsByAgent = new LinkedHashMap<>();
	private final Map<EntityID, int[]> subscriptions = new HashMap<>();
	/** speaks of the current step, heard at the next one */
	private final List<AKSpeak> spoken = new ArrayList<>();
	private final CountDownLatch ended = new CountDownLatch(1);
	private ServerSocket server;
	private boolean started;
	private long lastConnect;
	private volatile int time;
	private int delivered;

	public Kernel(Scenario s, Config overrides) {
		for (int i = 0; i < DEFAULTS.length; i += 2)
			config.setValue(DEFAULTS[i], DEFAULTS[i + 1]);
		config.merge(s.config);
		config.merge(overrides);
		controllable = s.build(world, config);
		steps = s.steps;
		rules = new Rules(world, config);
		config.setIntValue("scenario.agents.fb", world.getEntitiesOfType(StandardEntityURN.FIRE_BRIGADE).size());
		config.setIntValue("scenario.agents.pf", world.getEntitiesOfType(StandardEntityURN.POLICE_FORCE).size());
		config.setIntValue("scenario.agents.at", world.getEntitiesOfType(StandardEntityURN.AMBULANCE_TEAM).size());
		for (String k : config.getAllKeys())
			if (!k.startsWith("kernel.") || k.equals(IGNORE_UNTIL))
				agentConfig.setValue(k, config.getValue(k));
		for (StandardEntity e : world.getEntitiesOfType(StandardEntityURN.FIRE_BRIGADE))
			if (!((FireBrigade) e).isWaterDefined())
				((FireBrigade) e).setWater(config.getIntValue("fire.tank.maximum"));
		for (String k : KINDS)
			counts.put(k, 0);
	}

	public static void main(String[] args) throws Exception {
		Config overrides = new Config();
		String[] rest = CommandLineOptions.processArgs(args, overrides);
		if (rest.length != 1) {
			System.err.println("usage: kernel.Kernel <scenario file> [--key=value ...]");
			System.exit(2);
		}
		Kernel k = new Kernel(Scenario.load(new File(rest[0])), overrides);
		k.start();
		k.awaitEnd(Long.MAX_VALUE);
	}

	/** Binds kernel.port on this machine (0 = a free port) and runs accepting and stepping on background threads. */
	public void start() {
		try {
			server = new ServerSocket(config.getIntValue(PORT), 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		synchronized (this) {
			lastConnect = System.currentTimeMillis();
		}
		System.out.println("kernel: listening on port " + getPort() + ", " + controllable.size() + " agents and centres, "
				+ steps + " steps");
		daemon(this::accept, "kernel-accept");
		daemon(this::run, "kernel-steps");
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** True when the run ended and every connection was closed within the time. */
	public boolean awaitEnd(long timeoutMillis) {
		try {
			return ended.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	// ---- connections

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				daemon(() -> connect(s), "kernel-connection");
			}
		} catch (IOException e) {
			// server closed at the end
		}
	}

	private void connect(Socket s) {
		try {
			Conn c = new Conn(s);
			// Messages arrive as Java-serialized objects. The public kernel instead frames each
			// message in the rescuecore2 length-prefixed binary encoding, so only components that
			// speak this serialized form can connect.
			AKConnect ak = (AKConnect) c.in.readObject();
			synchronized (this) {
				EntityID id = free(ak.getRequestedEntityTypes());
				if (id == null || started) {
					c.send(new KAConnectError(id == null ? "no free entity of " + ak.getRequestedEntityTypes() : "the simulation has started"));
					s.close();
					return;
				}
				c.id = id;
				List<StandardEntity> known = new ArrayList<>(world.getAllEntities());
				known.removeIf(e -> e instanceof Civilian); // as a kernel: civilians are found by sight or their voice
				// The agent counts as connected and gets its entity once KAConnectOK is sent. The
				// public kernel waits for the agent's AKAcknowledge before it registers the agent,
				// but here that reply is not awaited, and the read loop drops it like any other
				// message that is not AKCommands.
				c.send(new KAConnectOK(c.id, known, agentConfig));
				conns.add(c);
				countsByAgent.put(c.id, zeros());
				lastConnect = System.currentTimeMillis();
				notifyAll();
			}
			log.info("connected " + ak.getName() + " as " + world.getEntity(c.id).getStandardURN() + " " + c.id);
			c.read();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			log.warn("connection failed: " + e);
			close(s);
		}
	}

	private EntityID free(Set<StandardEntityURN> requested) {
		for (EntityID id : controllable)
			if (requested.contains(world.getEntity(id).getStandardURN()) && !countsByAgent.containsKey(id))
				return id;
		return null;
	}

	private static Map<String, Integer> zeros() {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (String k : KINDS)
			m.put(k, 0);
		return m;
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private final class Conn {
		final Socket socket;
		final ObjectOutputStream out;
		final ObjectInputStream in;
		EntityID id;
		volatile boolean open = true;
		/** blockades removed since the last sense */
		final Set<EntityID> deleted = new LinkedHashSet<>();
		final Map<Integer, List<Command>> replies = new ConcurrentHashMap<>();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		}

		synchronized void send(Object o) throws IOException {
			out.writeObject(o);
			out.reset();
			out.flush();
		}

		void read() {
			try {
				while (true) {
					Object o = in.readObject();
					if (o instanceof AKCommands) {
						AKCommands a = (AKCommands) o;
						replies.put(a.getTime(), new ArrayList<>(a.getCommands()));
						synchronized (Kernel.this) {
							Kernel.this.notifyAll();
						}
					}
				}
			} catch (IOException | ClassNotFoundException e) {
				shut();
			}
		}

		void shut() {
			open = false;
			close(socket);
			synchronized (Kernel.this) {
				Kernel.this.notifyAll();
			}
		}
	}

	// ---- stepping

	private void run() {
		try {
			synchronized (this) {
				int wait = config.getIntValue(STARTUP_WAIT);
				for (long left; conns.size() < controllable.size()
						&& (left = lastConnect + wait - System.currentTimeMillis()) > 0;)
					wait(left);
				started = true;
			}
			System.out.println("kernel: start with " + conns.size() + " of " + controllable.size() + " agents and centres");
			for (int t = 1; t <= steps; t++)
				step(t);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			System.out.println(summary());
			synchronized (this) {
				for (Conn c : conns)
					c.shut();
			}
			try {
				server.close();
			} catch (IOException e) {
				// ends the accept thread either way
			}
			ended.countDown();
		}
	}

	private void step(int t) throws InterruptedException {
		time = t;
		List<Conn> live;
		synchronized (this) {
			live = new ArrayList<>(conns);
			live.removeIf(c -> !c.open);
			for (Conn c : live)
				try {
					c.send(new KASense(c.id, t, perceive(c), hearing(c)));
				} catch (IOException e) {
					c.shut();
				}
			spoken.clear();
			long end = System.currentTimeMillis() + config.getIntValue(STEP_TIMEOUT);
			for (long left; live.stream().anyMatch(c -> c.open && !c.replies.containsKey(t))
					&& (left = end - System.currentTimeMillis()) > 0;)
				wait(left);
			Map<String, Integer> now = zeros();
			for (Conn c : live) {
				List<Command> cmds = c.replies.remove(t);
				c.replies.keySet().removeIf(k -> k < t);
				boolean acted = false;
				for (Command cmd : cmds == null ? List.<Command>of() : cmds) {
					if (!c.id.equals(cmd.getAgentID()) || cmd.getTime() != t)
						continue;
					boolean done;
					if (cmd instanceof AKSpeak)
						done = speak((AKSpeak) cmd);
					else if (cmd instanceof AKSubscribe)
						done = subscribe(c.id, ((AKSubscribe) cmd).getChannels());
					else {
						done = !acted && rules.carryOut(cmd);
						acted = true;
					}
					if (done) {
						String kind = cmd.getClass().getSimpleName().substring(2).toLowerCase();
						now.merge(kind, 1, Integer::sum);
						counts.merge(kind, 1, Integer::sum);
						countsByAgent.get(c.id).merge(kind, 1, Integer::sum);
					}
				}
			}
			rules.step();
			for (EntityID id : rules.removed)
				for (Conn c : conns)
					c.deleted.add(id);
			rules.removed.clear();
			System.out.println("step " + t + ": " + state() + ", commands " + kinds(now));
		}
	}

	/** The agent itself, its area and every entity within perception.los.max-distance; removed blockades as deleted. */
	private ChangeSet perceive(Conn c) {
		ChangeSet cs = new ChangeSet();
		StandardEntity me = world.getEntity(c.id);
		cs.addEntity(me);
		if (me instanceof Human)
			cs.addEntity(world.getEntity(((Human) me).getPosition()));
		int range = config.getIntValue("perception.los.max-distance");
		// Every entity within the range is sent whole, judged only by straight distance. Walls do
		// not block sight, and hp and damage are not rounded to perception.los.precision.hp or
		// .damage, unlike the standard line-of-sight perception.
		for (StandardEntity e : world)
			if (rules.distance(me, e) <= range)
				cs.addEntity(e);
		for (EntityID id : c.deleted)
			cs.entityDeleted(id);
		c.deleted.clear();
		return cs;
	}

	/** Speaks of the previous step: radio on subscribed channels, voice within kernel.voice.range, "Help" of buried civilians. */
	private List<Command> hearing(Conn c) {
		List<Command> heard = new ArrayList<>();
		StandardEntity me = world.getEntity(c.id);
		int range = config.getIntValue(VOICE_RANGE);
		for (AKSpeak s : spoken)
			if (voice(s.getChannel()) ? rules.distance(me, world.getEntity(s.getAgentID())) <= range
					: Arrays.stream(subscriptions.getOrDefault(c.id, new int[0])).anyMatch(ch -> ch == s.getChannel()))
				heard.add(s);
		delivered += heard.size();
		for (StandardEntity e : world.getEntitiesOfType(StandardEntityURN.CIVILIAN)) {
			Civilian civ = (Civilian) e;
			// A "Help" is made up for every living buried civilian within voice range, at every
			// step. In the full simulation, civilians are agents of their own that decide when to
			// speak.
			if (civ.getBuriedness() > 0 && civ.getHP() > 0 && rules.distance(me, civ) <= range)
				heard.add(new AKSpeak(civ.getID(), time - 1, 0, "Help".getBytes(StandardCharsets.UTF_8)));
		}
		return heard;
	}

	private boolean voice(int channel) {
		return "voice".equals(config.getValue("comms.channels." + channel + ".type", ""));
	}

	private boolean speak(AKSpeak s) {
		if (s.getChannel() < 0 || s.getChannel() >= config.getIntValue("comms.channels.count"))
			return false;
		spoken.add(s);
		return true;
	}

	/** Keeps the radio channels among the first comms.channels.max.platoon (or .centre) ones asked for. */
	private boolean subscribe(EntityID id, int[] channels) {
		int max = config.getIntValue(world.getEntity(id) instanceof Building ? "comms.channels.max.centre"
				: "comms.channels.max.platoon");
		int count = config.getIntValue("comms.channels.count");
		subscriptions.put(id, Arrays.stream(channels).filter(ch -> ch > 0 && ch < count && !voice(ch)).distinct().limit(max)
				.toArray());
		return true;
	}

	private String state() {
		int burning = 0, blockades = world.getEntitiesOfType(StandardEntityURN.BLOCKADE).size(), buried = 0, carried = 0;
		for (StandardEntity e : world) {
			if (e instanceof Building && ((Building) e).isOnFire())
				burning++;
			if (e instanceof Civilian && ((Civilian) e).getHP() > 0) {
				if (((Civilian) e).getBuriedness() > 0)
					buried++;
				if (world.getEntity(((Civilian) e).getPosition()) instanceof Human)
					carried++;
			}
		}
		return "burning " + burning + ", blockades " + blockades + ", civilians buried " + buried + " carried " + carried
				+ " saved " + rules.saved.size() + " dead " + getDeadCount() + ", messages " + delivered;
	}

	private static String kinds(Map<String, Integer> m) {
		StringBuilder sb = new StringBuilder();
		m.forEach((k, v) -> {
			if (v > 0)
				sb.append(' ').append(k).append('=').append(v);
		});
		return sb.length() == 0 ? "none" : sb.substring(1);
	}

	private synchronized String summary() {
		return "kernel: end at step " + time + " with " + conns.size() + " agents and centres: " + state() + ", commands "
				+ kinds(counts);
	}

	// ---- state for tests

	public StandardWorldModel getWorld() {
		return world;
	}

	public int getTime() {
		return time;
	}

	public synchronized Map<String, Integer> getCommandCounts() {
		return new LinkedHashMap<>(counts);
	}

	public synchronized Map<EntityID, Map<String, Integer>> getCommandCountsByAgent() {
		Map<EntityID, Map<String, Integer>> m = new LinkedHashMap<>();
		countsByAgent.forEach((id, c) -> m.put(id, new LinkedHashMap<>(c)));
		return m;
	}

	public synchronized List<EntityID> getConnectedAgents() {
		return new ArrayList<>(countsByAgent.keySet());
	}

	public synchronized Map<EntityID, int[]> getSubscriptions() {
		return new HashMap<>(subscriptions);
	}

	public synchronized int getSavedCount() {
		return rules.saved.size();
	}

	/** Civilians with no hp left. */
	public synchronized int getDeadCount() {
		int dead = 0;
		for (StandardEntity e : world.getEntitiesOfType(StandardEntityURN.CIVILIAN))
			if (((Civilian) e).getHP() <= 0)
				dead++;
		return dead;
	}

	/** Agents' speaks handed to receivers (civilians' "Help" not counted). */
	public synchronized int getMessagesDelivered() {
		return delivered;
	}
}
