// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Static log of the launcher, tagged with a context name; goes through commons-logging (stderr by default). */
public final class Logger {
	private static final Log log = LogFactory.getLog(Logger.class);

	private static volatile String context = "";

	private Logger() {
	}

	public static void setLogContext(String name) {
		context = "[" + name + "] ";
	}

	public static void info(String msg) {
		log.info(context + msg);
	}

	public static void warn(String msg) {
		log.warn(context + msg);
	}

	public static void error(String msg, Throwable t) {
		log.error(context + msg, t);
	}
}
