// Stands in for the RoboCup Rescue simulator's library (rescuecore2); written from the team's callers.
package rescuecore2.components;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rescuecore2.config.Config;
import rescuecore2.connection.ConnectionException;
import rescuecore2.messages.control.KAConnectError;
import rescuecore2.messages.control.KAConnectOK;
import rescuecore2.messages.control.KASense;

/**
 * Connects each component over its own TCP socket (Java object streams): sends AKConnect, reads KAConnectOK or KAConnectError,
 * hands the component the kernel's answer, then answers every KASense with an AKCommands on a (non-daemon) thread of its own,
 * until the kernel closes the connection.
 */
public class TCPComponentLauncher extends ComponentLauncher {
	private static final Log log = LogFactory.getLog(TCPComponentLauncher.class);

	private final String host;
	private final int port;
	private final Config config;

	public TCPComponentLauncher(String host, int port, Config config) {
		this.host = host;
		this.port = port;
		this.config = config;
	}

	@Override
	public void connect(final Component c) throws InterruptedException, ConnectionException, ComponentConnectionException {
		Socket s = null;
		final ObjectOutputStream out;
		final ObjectInputStream in;
		final Object reply;
		try {
			s = new Socket(host, port);
			out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			in = new ObjectInputStream(s.getInputStream());
			write(out, c.getConnectRequest());
			reply = in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			close(s);
			throw new ConnectionException(e);
		}
		final Socket socket = s;
		if (reply instanceof KAConnectError) {
			close(socket);
			throw new ComponentConnectionException(((KAConnectError) reply).getReason());
		}
		final KAConnectOK ok = (KAConnectOK) reply;
		final Config agentConfig = new Config();
		agentConfig.merge(config);
		agentConfig.merge(ok.getConfig());
		try {
			c.connected(ok, agentConfig);
		} catch (RuntimeException e) {
			close(socket);
			throw e;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						write(out, c.handleSense((KASense) in.readObject()));
					}
				} catch (EOFException e) {
					log.debug(c + " " + ok.getAgentID() + ": kernel closed the connection");
				} catch (IOException | ClassNotFoundException e) {
					log.warn(c + " " + ok.getAgentID() + ": connection lost", e);
				} finally {
					close(socket);
				}
			}
		}, c + " " + ok.getAgentID()).start();
	}

	private static void write(ObjectOutputStream out, Serializable msg) throws IOException {
		out.writeObject(msg);
		out.reset();
		out.flush();
	}

	private static void close(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			log.warn("closing " + s, e);
		}
	}
}
