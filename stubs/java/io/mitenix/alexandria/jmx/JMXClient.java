package io.mitenix.alexandria.jmx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Stand-in for the maker's library JMX client: a remote JMX (RMI) connection to a JVM.
 */
public class JMXClient {
	private final String url;

	public JMXClient(String ip, int port) {
		this("service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/jmxrmi");
	}

	public JMXClient(String url) {
		this.url = url;
	}

	public JMXConnection connect() throws IOException {
		return new JMXConnection(JMXConnectorFactory.connect(new JMXServiceURL(url)));
	}

	public static class JMXConnection implements AutoCloseable {
		private final JMXConnector connector;
		private final MBeanServerConnection server;

		private JMXConnection(JMXConnector connector) throws IOException {
			this.connector = connector;
			this.server = connector.getMBeanServerConnection();
		}

		/**
		 * The registered beans in name order.
		 */
		public Set<ObjectName> beans() {
			try {
				return new TreeSet<>(server.queryNames(null, null));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public MBeanInfo mBeanInfo(ObjectName name) throws IOException, ReflectionException, InstanceNotFoundException, IntrospectionException {
			return server.getMBeanInfo(name);
		}

		/**
		 * Each operation of the bean with its description.
		 */
		public Map<MBeanOperationInfo, String> operationInfos(ObjectName name) throws IOException, ReflectionException, InstanceNotFoundException, IntrospectionException {
			Map<MBeanOperationInfo, String> operations = new LinkedHashMap<>();
			for (MBeanOperationInfo operation : mBeanInfo(name).getOperations())
				operations.put(operation, operation.getDescription());
			return operations;
		}

		public <T> T mBean(Class<T> type, ObjectName name) {
			return JMX.newMXBeanProxy(server, name, type);
		}

		/**
		 * The first bean whose MBeanInfo class is that name, or null.
		 */
		public ObjectName findObjectName(String className) throws IOException, JMException {
			for (ObjectName name : beans())
				if (className.equals(mBeanInfo(name).getClassName())) return name;
			return null;
		}

		public Object invokeOperation(ObjectName name, MBeanOperationInfo operation, Object[] parameters) throws IOException, JMException {
			String[] signature = Arrays.stream(operation.getSignature()).map(MBeanParameterInfo::getType).toArray(String[]::new);
			return server.invoke(name, operation.getName(), parameters, signature);
		}

		@Override
		public void close() throws IOException {
			connector.close();
		}
	}
}
