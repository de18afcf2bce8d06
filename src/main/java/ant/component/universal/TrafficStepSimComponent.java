/*
 * Predicts where the agent would stop this cycle if it made a given move, taking known blockades
 * into account. initial builds the simulator from the world model, each update clears the last
 * prediction, and simulate stores a new one for getResult to return.
 */
package ant.component.universal;

import ant.AgentContext;
import ant.AntComponent;
import ant.agent.behavior.AntBehavior;
import ant.utils.blockade.RoadUtils;
import ant.utils.traffic.TrafficMove;
import ant.utils.traffic.TrafficStepSimulator;

import rescuecore2.standard.entities.StandardWorldModel;

/**
 * 预测自己这一周期按TrafficMove移动会停在哪里(考虑已知的blockade)
 */
public class TrafficStepSimComponent implements AntComponent {

	private AgentContext context;
	private TrafficStepSimulator simulator;
	/**
	 * Null after each update until simulate runs again in the same cycle.
	 */
	private TrafficStepSimulator.TrafficSimRes result;

	@Override
	public String getComponentName() {
		return TrafficStepSimComponent.class.getName();
	}

	@Override
	public void initial(AgentContext context, StandardWorldModel world) {
		this.context = context;
		this.simulator = new TrafficStepSimulator(world, RoadUtils.RESCUE_AGENT_RADIUS,
				AntBehavior.AVERAGE_MOVE_DISTANCE);
	}

	@Override
	public void update() {
		result = null;
	}

	public void simulate(TrafficMove move) {
		// Starts from the agent's current position as held in the context. Needs initial to have
		// run first, since context and simulator are null before it.
		result = simulator.simulate(context.getHuman().getPosition(), move);
	}

	/**
	 * @return 最近一次simulate的结果
	 */
	public TrafficStepSimulator.TrafficSimRes getResult() {
		return result;
	}
}
