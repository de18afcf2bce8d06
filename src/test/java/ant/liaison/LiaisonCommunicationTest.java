/*
 * Builds a small world in setUp: two roads, two buildings and a refuge; the police and ambulance
 * on road 1, the fire brigade in building 3 and a civilian in building 4. setUp also configures
 * five channels, with channels 1-4 radio at bandwidths 1000, 600, 300 and 100. The context helper
 * gives an agent whose only initialised part is a fresh LiaisonCommunicationKit. The hear helper
 * puts heard commands into a KASense and updates that kit. The tests encode with one agent's
 * codecs, deliver the bytes to another and compare its receive boxes with the expected sets. They
 * also check the channel assignment per agent type and the output of RoutineMessageComponent.
 */
package ant.liaison;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ant.AgentContext;
import ant.AntComponentKit;
import ant.TestWorld;
import ant.component.universal.ChangeSetDetailComponent;
import ant.component.universal.RoutineMessageComponent;
import ant.liaison.channel.ChannelMannager;
import ant.liaison.channel.RadioChannel;
import ant.liaison.channel.assign.ChannelAssignResult;
import ant.liaison.channel.assign.ChannelAssigner;
import ant.liaison.message.IMessage;
import ant.liaison.message.MAgentBuried;
import ant.liaison.message.MAgentRoadCorLocation;
import ant.liaison.message.MBuildingBurning;
import ant.liaison.message.MBuildingCivilian;
import ant.liaison.message.MCivilianRescued;
import ant.liaison.message.MFindCivilianInBuilding;
import ant.liaison.message.MJigsawDoing;
import ant.liaison.message.MRescueUnreachable;
import ant.liaison.message.MVoiceAgentBuried;
import ant.liaison.message.MVoiceAgentBuriedSimple;
import ant.liaison.message.MVoiceAgentStuckInBuilding;
import ant.liaison.message.MVoiceConfirmBuilding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import rescuecore2.messages.Command;
import rescuecore2.messages.control.KASense;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

/**
 * Messages and channels through LiaisonCommunicationKit on a small world: the sender's codecs encode, the receiver's
 * MessageReceiver decodes what it hears.
 */
public class LiaisonCommunicationTest {
	/**
	 * Channel 0 gets no type or bandwidth in setUp; only 1-4 are configured as radio.
	 */
	private static final int VOICE = 0;
	private static final int RADIO = 1;

	private TestWorld w;
	private Road road;
	private Building building;
	private Building civBuilding;
	private PoliceForce pf;
	private AmbulanceTeam at;
	private FireBrigade fb;
	private Civilian civ;

	@Before
	public void setUp() {
		w = new TestWorld();
		road = w.area(new Road(new EntityID(1)), 0, 0, 10000, 4000);
		w.area(new Road(new EntityID(2)), 10000, 0, 20000, 4000);
		building = w.area(new Building(new EntityID(3)), 0, 4000, 10000, 14000);
		civBuilding = w.area(new Building(new EntityID(4)), 10000, 4000, 20000, 14000);
		w.area(new Refuge(new EntityID(5)), 20000, 0, 30000, 10000);
		pf = w.human(new PoliceForce(new EntityID(10)), road, road.getX(), road.getY());
		at = w.human(new AmbulanceTeam(new EntityID(11)), road, road.getX(), road.getY());
		fb = w.human(new FireBrigade(new EntityID(12)), building, building.getX(), building.getY());
		civ = w.human(new Civilian(new EntityID(20)), civBuilding, civBuilding.getX(), civBuilding.getY());

		w.config.setIntValue("comms.channels.count", 5);
		// Indexed from 0 for channels 1 to 4.
		int[] bandwidths = { 1000, 600, 300, 100 };
		for (int i = 1; i <= 4; i++) {
			w.config.setValue("comms.channels." + i + ".type", "radio");
			w.config.setIntValue("comms.channels." + i + ".bandwidth", bandwidths[i - 1]);
		}
	}

	@Test
	public void radioAndVoiceMessagesArriveWithTheirProperties() throws Exception {
		// Sender and receiver each have their own kit, so decoding relies only on the bytes and
		// the shared world.
		AgentContext sender = context(pf, StandardEntityURN.POLICE_FORCE);
		AgentContext receiver = context(at, StandardEntityURN.AMBULANCE_TEAM);

		// radio: one message per AKSpeak; a road coordinate arrives as the centre of its 4x4 cell of the road
		List<IMessage> radio = Arrays.<IMessage> asList(
				new MAgentRoadCorLocation(road, 3750, 2500, true, false, true),
				new MFindCivilianInBuilding(civ.getID(), civBuilding.getID(), 7000, 300, 25),
				new MRescueUnreachable(building.getID()));
		List<Command> heard = new ArrayList<Command>();
		for (IMessage msg : radio) {
			// Each radio message becomes its own AKSpeak on channel 1, stamped 9.
			BitArray bits = sender.getAntCommunicationKit().getSingleMessageCodec().encode(msg);
			heard.add(new AKSpeak(pf.getID(), 9, RADIO, BitCodecUtils.translateToByteArray(bits)));
		}
		// voice: several messages with their own timestamps in one AKSpeak
		List<IMessage> voice = Arrays.<IMessage> asList(
				stamped(new MVoiceAgentBuriedSimple(5000, 200, 30, fb.getID(), building.getID()), 9),
				stamped(new MVoiceConfirmBuilding(civBuilding.getID(), road.getID()), 8),
				stamped(new MVoiceAgentStuckInBuilding(fb.getID(), building.getID()), 7),
				stamped(new MCivilianRescued(civ.getID()), 9),
				stamped(new MBuildingCivilian(civBuilding.getID(), true), 5));
		// The voice messages are encoded together by the multi-message codec into one byte array,
		// with each message keeping its own timestamp.
		byte[] data = sender.getAntCommunicationKit().getMultiMessageCodec().encode(new ArrayList<IMessage>(voice),
				256, 9);
		heard.add(new AKSpeak(pf.getID(), 9, VOICE, data));

		// Everything is heard at step 10.
		hear(receiver, 10, heard);

		// Radio messages are expected with the AKSpeak time 9 as their timestamp. Voice messages
		// are expected with their own stamps, because -1 leaves them untouched.
		assertEquals(expected(radio, 9), receiver.getAntCommunicationKit().getRadioReceiveBox());
		assertEquals(expected(voice, -1), receiver.getAntCommunicationKit().getVoiceReceiveBox());
	}

	@Test
	public void policeOnlyMessageIsDroppedByOtherAgents() throws Exception {
		AgentContext police = context(pf, StandardEntityURN.POLICE_FORCE);
		AgentContext ambulance = context(at, StandardEntityURN.AMBULANCE_TEAM);
		// A message that the test expects only police forces to keep.
		MJigsawDoing doing = new MJigsawDoing(0);
		byte[] bytes = BitCodecUtils.translateToByteArray(police.getAntCommunicationKit().getSingleMessageCodec()
				.encode(doing));
		List<Command> heard = Arrays.<Command> asList(new AKSpeak(pf.getID(), 9, RADIO, bytes));

		// The same bytes reach both agents at step 10.
		hear(ambulance, 10, heard);
		hear(police, 10, heard);

		// The ambulance's radio box stays empty. The police keeps the message, with its own
		// sender, in the box that includes self-sent messages.
		assertTrue(ambulance.getAntCommunicationKit().getRadioBoxWithSelf().isEmpty());
		assertEquals(expected(Arrays.<IMessage> asList(doing), 9), police.getAntCommunicationKit()
				.getRadioBoxWithSelf());
	}

	@Test
	public void channelsAreAssignedToAgentTypesByEffectiveBandwidth() throws Exception {
		// effective bandwidth (bandwidth * success rate): channel 1: 500, 2: 600, 3: 300, 4: 100; need AT 120, FB 150,
		// PF 100 per agent. Each type gets the single channel that fits its quota best; channel 4 is not used.
		double[] successRates = { 0.5, 1.0, 1.0, 1.0 };
		int[][] subscribed = new int[3][];
		Human[] humans = { at, fb, pf };
		StandardEntityURN[] types = { StandardEntityURN.AMBULANCE_TEAM, StandardEntityURN.FIRE_BRIGADE,
				StandardEntityURN.POLICE_FORCE };
		ChannelAssignResult result = null;
		// Each agent type gets its own context, ChannelMannager and ChannelAssigner. The success
		// rates are set the same way in every context, and the last assigner's result is kept for
		// the shared checks.
		for (int i = 0; i < 3; i++) {
			AgentContext context = context(humans[i], types[i]);
			ChannelMannager cm = (ChannelMannager) context.getAntCommunicationKit().getAntComponent(
					ChannelMannager.class);
			for (RadioChannel rc : cm.getRadioChannels().values()) {
				// Channel ids 1-4 index successRates from 0; e.g. channel 1 gets 0.5, halving its
				// 1000 to 500.
				rc.setSuccessRate(successRates[rc.getId() - 1]);
			}
			ChannelAssigner assigner = (ChannelAssigner) context.getAntCommunicationKit().getAntComponent(
					ChannelAssigner.class);
			// The assigner is updated at step IGNORE_TIME + 2, after the ignore time.
			context.setTimestamp(TestWorld.IGNORE_TIME + 2);
			assigner.update();
			subscribed[i] = assigner.getSubscribeChannels();
			result = assigner.getChannelAssignResult();
		}
		assertArrayEquals(new int[] { 1 }, subscribed[0]);
		assertArrayEquals(new int[] { 2 }, subscribed[1]);
		assertArrayEquals(new int[] { 3 }, subscribed[2]);
		// Only three channels are in the plan; channel 4, at 100, is left out.
		assertEquals(3, result.getRadioChannels().size());
		assertEquals(ChannelAssignResult.BandwidthLevel.High, result.getBandwidthLevel());
	}

	@Test
	public void routineMessagesReportStateAndSight() throws Exception {
		// Building 3, where the fire brigade stands, is burning with fieryness 2 at 400.
		building.setFieryness(2);
		building.setTemperature(400);
		// An empty blockade list marks road 1 as clean.
		road.setBlockades(new ArrayList<EntityID>());
		// The 20 here is the buriedness carried by both buried messages below.
		fb.setBuriedness(20);

		// buried in a burning building: MAgentBuried by radio and MVoiceAgentBuried by voice, plus the fire it sees
		List<Set<IMessage>> buried = routine(fb, StandardEntityURN.FIRE_BRIGADE, building);
		// The radio set holds the buried report and the fire it sees. The voice set holds the
		// voice variant that names the agent.
		assertEquals(new HashSet<IMessage>(Arrays.<IMessage> asList(new MAgentBuried(10000, 0, 20, building.getID(),
				false, true), new MBuildingBurning(building.getID(), 2, 400))), buried.get(0));
		assertEquals(Collections.<IMessage> singleton(new MVoiceAgentBuried(10000, 0, 20, fb.getID(), building
				.getID(), false, true)), buried.get(1));

		// on a clean road, fire in sight, no civilian in sight
		List<Set<IMessage>> onRoad = routine(pf, StandardEntityURN.POLICE_FORCE, road, building);
		// The police reports its own point on the road and the fire in sight. With no civilian
		// seen, it says nothing by voice.
		assertEquals(new HashSet<IMessage>(Arrays.<IMessage> asList(new MAgentRoadCorLocation(road, pf.getX(), pf
				.getY(), true, false, true), new MBuildingBurning(building.getID(), 2, 400))), onRoad.get(0));
		assertTrue(onRoad.get(1).isEmpty());
	}

	/**
	 * the radio and voice messages of RoutineMessageComponent for an agent that sees the given areas at the first step
	 * after the ignore time; the radio ones must pass the agent's radio codec
	 */
	private List<Set<IMessage>> routine(Human human, StandardEntityURN type, Area... seen) throws Exception {
		AgentContext context = context(human, type);
		// The change set holds the agent itself and every seen area.
		ChangeSet cs = new ChangeSet();
		cs.addEntity(human);
		for (Area a : seen) {
			cs.addEntity(a);
		}
		// The sense is set at the first step after the ignore time, with no heard commands.
		context.setSense(new KASense(human.getID(), TestWorld.IGNORE_TIME + 1, cs, new ArrayList<Command>()));
		ChangeSetDetailComponent csd = context.getAntComponentKit().getChangeSetDetailComponent();
		// ChangeSetDetailComponent is initialised and updated before RoutineMessageComponent, so
		// it has processed this sense first.
		csd.initial(context, w.world);
		csd.update();
		RoutineMessageComponent rmc = (RoutineMessageComponent) context.getAntComponentKit().getAntComponent(
				RoutineMessageComponent.class);
		rmc.initial(context, w.world);
		rmc.update();
		Set<IMessage> radio = rmc.pollRadioMessages();
		for (IMessage msg : radio) {
			// Each radio message is encoded once and the result is dropped; a message the codec
			// rejects fails the test through its exception.
			context.getAntCommunicationKit().getSingleMessageCodec().encode(msg);
		}
		return Arrays.asList(radio, rmc.pollVoiceMessages());
	}

	private static IMessage stamped(IMessage msg, int timestamp) {
		// Sets the stamp on the message itself and returns that same object.
		msg.setTimestamp(timestamp);
		return msg;
	}

	/** the messages as the receiver should see them: the speaker as sender, and the hearing time if stamp >= 0 */
	private Set<IMessage> expected(List<IMessage> messages, int stamp) {
		Set<IMessage> rv = new HashSet<IMessage>();
		for (IMessage msg : messages) {
			// The messages are changed in place, so the objects already encoded now also carry the
			// speaker pf as sender.
			msg.setSender(pf.getID());
			if (stamp >= 0) {
				msg.setTimestamp(stamp);
			}
			rv.add(msg);
		}
		return rv;
	}

	/** the context of an agent with only its communication kit initialised */
	private AgentContext context(Human human, StandardEntityURN type) throws Exception {
		// The component kit is created but not initialised; only the communication kit is set up.
		AgentContext context = w.context(human, type, new AntComponentKit(type), new LiaisonCommunicationKit());
		context.getAntCommunicationKit().initial(context, w.world);
		return context;
	}

	private void hear(AgentContext context, int time, Collection<Command> heard) {
		// An empty change set: the step brings only heard commands.
		context.setSense(new KASense(context.getAgentID(), time, new ChangeSet(), heard));
		context.getAntCommunicationKit().update(context);
	}
}
