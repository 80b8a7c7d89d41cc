/*
 * Lists the management operations a running Java service exposes over JMX, as procedures with
 * names, descriptions and parameters. proceduresOf connects on the service's management port and
 * reads the remote runtime's classpath. It checks that the identity Utils.coors derives from the
 * first classpath entry matches the service artifact before walking the MBeans. Each MBean outside
 * the JVM's own domains becomes one procedure per operation. Connection or JMX failures are logged
 * and yield an empty list rather than an exception.
 */
package io.mitenix.consul.javaoperationactivity.operation;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.alexandria.jmx.Parameters;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.utils.JMXConnection;
import io.mitenix.consul.framework.utils.Utils;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JavaApplicationConnector {
	private final Activity.System system;

	public JavaApplicationConnector(Activity.System system) {
		this.system = system;
	}

	public List<ObservableAssertion.Operation.Procedure> proceduresOf(Service service) {
		// The try-with-resources closes the connection on every path; the numeric port is turned
		// into a string for the connection factory.
		try (JMXConnection connection = JMXConnection.connection(system, service.managementPort() + "")) {
			Utils.Coors coors = coors(connection.get());
			// A process on that port whose identity id differs from the service artifact
			// identifier yields an empty list.
			if (coors.id().equals(service.artifact().identifier()))
				return procedures(connection.get());
		} catch (IOException e) {
			Logger.error(e.getMessage());
		}
		return Collections.emptyList();
	}

	private List<ObservableAssertion.Operation.Procedure> procedures(JMXClient.JMXConnection connection) {
		return connection.beans().stream()
				.filter(b -> !isJavaObject(b))
				.flatMap(b -> procedures(connection, b).stream())
				.toList();
	}

	private List<ObservableAssertion.Operation.Procedure> procedures(JMXClient.JMXConnection connection, ObjectName objectName) {
		try {
			MBeanInfo mBean = connection.mBeanInfo(objectName);
			Map<MBeanOperationInfo, String> infos = connection.operationInfos(objectName);
			// One procedure per operation, described by the string paired with that operation in
			// the map from operationInfos.
			return infos.entrySet().stream()
					.map(e -> map(mBean.getClassName(), e.getKey(), e.getValue()))
					.collect(Collectors.toList());
		} catch (IOException | ReflectionException | InstanceNotFoundException | IntrospectionException e) {
			Logger.error(e);
			return Collections.emptyList();
		}

	}

	private ObservableAssertion.Operation.Procedure map(String className, MBeanOperationInfo info, String description) {
		// Names join MBean class and operation, e.g. class "a.b.Pool" and operation "reset" give
		// "a.b.Pool::reset".
		return new ObservableAssertion.Operation.Procedure()
				.name(className + "::" + info.getName())
				.description(description)
				.parameterList(parameters(info));
	}

	private List<ObservableAssertion.Operation.Procedure.Parameter> parameters(MBeanOperationInfo info) {
		// Optional descriptor field keyed "Parameters"; when present, its entry at index i names
		// signature parameter i, otherwise the JMX parameter name is used.
		String[] parameters = (String[]) info.getDescriptor().getFieldValue(Parameters.class.getSimpleName());
		List<ObservableAssertion.Operation.Procedure.Parameter> list = new ArrayList<>();
		MBeanParameterInfo[] parametersInfo = info.getSignature();
		for (int i = 0, signatureLength = parametersInfo.length; i < signatureLength; i++) {
			MBeanParameterInfo mb = parametersInfo[i];
			list.add(new ObservableAssertion.Operation.Procedure.Parameter().name(parameters != null ? parameters[i] : mb.getName()).type(mb.getType()));
		}
		return list;
	}

	private Utils.Coors coors(JMXClient.JMXConnection connection) {
		// The local runtime bean only supplies the standard ObjectName; the returned proxy reads
		// the remote JVM.
		RuntimeMXBean runtime = connection.mBean(RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean().getObjectName());
		// The split uses this host's path separator.
		return coors(Arrays.asList(runtime.getClassPath().split(File.pathSeparator)));
	}

	private Utils.Coors coors(List<String> classpath) {
		// An empty classpath gives an identity made of empty strings.
		if (classpath.isEmpty()) return new Utils.Coors("", "", "");
		File mainArtifact = new File(classpath.get(0));
		return Utils.coors(system, mainArtifact);
	}

	private static boolean isJavaObject(ObjectName name) {
		String canonicalName = name.getCanonicalName();
		// Skips platform beans such as "java.lang:type=Runtime".
		return canonicalName.startsWith("java.") || canonicalName.startsWith("jdk.") || canonicalName.startsWith("com.sun.");
	}


}
