package ant.agent;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import kernel.Kernel;
import kernel.Scenario;
import rescuecore2.config.Config;

/**
 * Runs the team as a user does: the stand-in kernel on a scenario (on a free port), then ServerLauncher's main with the
 * given options; returns the kernel once its run has ended.
 */
final class TeamRun {

	private TeamRun() {
	}

	static Kernel run(final String scenario, final String... options) throws Exception {
		final Config settings = new Config();
		// Port 0 lets the kernel take a free port; getPort() then gives the one it took.
		settings.setValue("kernel.port", "0");
		final Kernel kernel = new Kernel(Scenario.parse(scenario), settings);
		kernel.start();
		// The port option goes after the caller's options.
		final String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = "--kernel.port=" + kernel.getPort();
		ServerLauncher.main(args);
		// Waits at most 180000 ms, that is three minutes, for the run to end.
		assertTrue("the kernel's run ended", kernel.awaitEnd(180000));
		return kernel;
	}
}
