package io.mitenix.consul.framework.utils;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.consul.framework.Activity;

import java.io.IOException;

/**
 * Stand-in for the host framework's JMX helper: a connection to a management port of this machine.
 */
public class JMXConnection implements AutoCloseable {
	private final JMXClient.JMXConnection connection;

	private JMXConnection(JMXClient.JMXConnection connection) {
		this.connection = connection;
	}

	public static JMXConnection connection(Activity.System system, String port) throws IOException {
		return new JMXConnection(new JMXClient(system.network().localIP(), Integer.parseInt(port)).connect());
	}

	public JMXClient.JMXConnection get() {
		return connection;
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}
}
