// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rescuecore2.config.Config;
import rescuecore2.config.ConfigException;

public final class CommandLineOptions {
	private CommandLineOptions() {
	}

	/** Puts every --key=value argument into the config and returns the other arguments in order. */
	public static String[] processArgs(String[] args, Config config) throws IOException, ConfigException {
		List<String> rest = new ArrayList<String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (arg.startsWith("--") && eq > 2) {
				config.setValue(arg.substring(2, eq), arg.substring(eq + 1));
			} else {
				rest.add(arg);
			}
		}
		return rest.toArray(new String[rest.size()]);
	}
}
