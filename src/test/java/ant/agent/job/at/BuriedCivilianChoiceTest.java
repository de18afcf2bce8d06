package ant.agent.job.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ant.agent.job.AbstractJob;
import ant.component.at.AmbulanceKernelComponent;
import ant.utils.civilian.CivilianInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.messages.AKRescue;
import rescuecore2.worldmodel.EntityID;

/**
 * Which of two buried civilians the ambulance teams dig out, given their death times predicted from hp, damage and
 * buriedness: one team in their building (SaveCivilianJobAdv), or the leader's plan for all (AmbulanceKernelSimple).
 * Grid 2x1: building 1, refuge 2; civilians 16, 17, then the ambulance teams 18...
 */
public class BuriedCivilianChoiceTest {

	private static final EntityID A = new EntityID(16);
	private static final EntityID B = new EntityID(17);

	private static AmbulanceRun run(String civilianA, String civilianB) throws Exception {
		return new AmbulanceRun("grid 2 1\nsteps 8\nrefuge 2\ncivilian 1 " + civilianA + "\ncivilian 1 " + civilianB
				+ "\nagent at 1\n", c -> Arrays.<AbstractJob> asList(new SaveCivilianJobAdv(c)));
	}

	private static Set<EntityID> rescued(AmbulanceRun run) {
		Set<EntityID> ret = new HashSet<EntityID>();
		for (Command c : run.commands) {
			if (c instanceof AKRescue) {
				ret.add(((AKRescue) c).getTarget());
			}
		}
		return ret;
	}

	private static int buriedness(AmbulanceRun run, EntityID civ) {
		return ((Civilian) run.kernel.getWorld().getEntity(civ)).getBuriedness();
	}

	@Test(timeout = 120000)
	public void digsOutTheLessBuriedWhoCanBeSaved() throws Exception {
		AmbulanceRun run = run("9000 30 12", "9000 30 30");
		assertEquals(new HashSet<EntityID>(Arrays.asList(A)), rescued(run));
		assertTrue(buriedness(run, A) < 12);
		assertEquals(30, buriedness(run, B));

		// the less buried one dies before he could be dug out: the other one is saved instead
		run = run("1000 100 12", "9000 30 30");
		assertEquals(new HashSet<EntityID>(Arrays.asList(B)), rescued(run));
		assertEquals(12, buriedness(run, A));
		assertTrue(buriedness(run, B) < 30);
	}

	/**
	 * The plan of the leader (the 4th ambulance team) at the end: civilians in rescue order, and the ones assigned.
	 * The teams start on crossing 3 and go to the building: JamComponent counts a team available once it has moved.
	 */
	private static List<List<EntityID>> kernelPlan(String civilianA, String civilianB) throws Exception {
		AmbulanceRun run = new AmbulanceRun("grid 2 1\nsteps 6\nrefuge 2\ncivilian 1 " + civilianA + "\ncivilian 1 " + civilianB
				+ "\nagent at 3\nagent at 3\nagent at 3\nagent at 3\n",
				c -> Arrays.<AbstractJob> asList(new AmbulanceKernelJob(c), new SaveCivilianJobAdv(c)));
		AmbulanceKernelComponent akc = (AmbulanceKernelComponent) run.contexts.get(3).getAntComponentKit()
				.getAntComponent(AmbulanceKernelComponent.class);
		List<EntityID> order = new ArrayList<EntityID>();
		for (CivilianInfo ci : akc.getRescueableCollection()) {
			order.add(ci.getID());
		}
		return Arrays.asList(order, new ArrayList<EntityID>(new HashSet<EntityID>(akc.getFirstAssign().values())));
	}

	@Test(timeout = 120000)
	public void kernelPlansWhoDiesFirstAndDropsWhoCannotBeSaved() throws Exception {
		// the more hurt one first, though more buried
		List<List<EntityID>> plan = kernelPlan("9000 30 20", "4000 100 40");
		assertEquals(Arrays.asList(B, A), plan.get(0));
		assertTrue(plan.get(1).contains(B));

		// four teams cannot dig out 80 before he dies: only the other one is planned
		plan = kernelPlan("3000 100 80", "9000 30 30");
		assertEquals(Arrays.asList(B), plan.get(0));
		assertEquals(Arrays.asList(B), plan.get(1));

		// two teams dig out the first one, then join the two on the other: both can be saved and are planned
		plan = kernelPlan("9000 100 40", "15000 100 195");
		assertEquals(Arrays.asList(A, B), plan.get(0));
		assertEquals(new HashSet<EntityID>(Arrays.asList(A, B)), new HashSet<EntityID>(plan.get(1)));
	}
}
