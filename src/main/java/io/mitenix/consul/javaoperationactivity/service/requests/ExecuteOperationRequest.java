/*
 * Invokes a JMX operation inside a running managed service. responseTo reads a "procedure" and an
 * "observable" parameter and finds the stored service whose host-qualified identifier equals the
 * observable; executeOperation then connects to that service's management port on the local IP.
 * The procedure name selects an MBean and an operation, its string parameters are converted to the
 * operation's signature types through Parsers, and the return value is turned into text for the
 * result. Failures, including a stopped service, become an unsuccessful result carrying the
 * exception message.
 */
package io.mitenix.consul.javaoperationactivity.service.requests;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Procedure;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.operation.ServiceController;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Array;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

public class ExecuteOperationRequest implements RequestAttendant {

	public static final String ID = "execute-procedure";
	private final Activity.Context context;
	private final Activity.Store store;
	private final ServiceController controller;
	private final String ip;

	public ExecuteOperationRequest(Activity.Context context, Activity.Store store) {
		this.context = context;
		this.store = store;
		this.controller = new ServiceController(context, store);
		// Resolved once at construction; every JMX connection targets this address together with
		// the service's management port.
		this.ip = context.system().network().localIP();
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestResult responseTo(Message request) {
		try {
			Procedure procedure = procedure(request);
			String observable = parameter(request, "observable");
			if (procedure == null || observable == null)
				return new RequestResult(false, "operation not found");
			// The observable is hostName plus "." plus the service identifier; with host "h1" and
			// identifier "app", only "h1.app" matches.
			final Service service = services()
					.filter(s -> (context.hostName() + "." + s.identifier()).equals(observable))
					.findFirst().orElse(null);
			if (service == null) return new RequestResult(false, "Service not found");
			return executeOperation(service, procedure);
		} catch (Exception | AlexandriaException e) {
			return new RequestResult(false, e.getMessage());
		}
	}

	@Override
	public boolean isAvailable(Message message) {
		return false;
	}

	private RequestResult executeOperation(Service service, Procedure procedure) throws AlexandriaException, Exception {
		// Checked before connecting, so a stopped service yields a "Service is stopped" message
		// instead of a connection error.
		if (!controller.isRunning(service)) throw new AlexandriaException("0", "Service is stopped");
		try (JMXClient.JMXConnection connection = new JMXClient(ip, service.managementPort()).connect()) {
			// Procedure names take the form "Bean::operation": the first part locates the MBean
			// and the second picks the operation by name. A name without "::" throws on the index
			// below.
			String[] nameWithContext = procedure.name().split("::");
			final ObjectName objectName = connection.findObjectName(nameWithContext[0]);
			if (objectName == null) throw new AlexandriaException("0", "Operation not found");
			// Overloads are not told apart: the first operation with the matching name is used.
			final MBeanOperationInfo op = connection.operationInfos(objectName).keySet().stream()
					.filter(i -> i.getName().equals(nameWithContext[1]))
					.findFirst().orElse(null);
			if (op == null) throw new AlexandriaException("0", "Operation not found");
			// If the first declared parameter type contains "List", the whole string list is
			// passed as that single argument; otherwise each string is converted to the type at
			// its position, so signature (int, java.lang.String) with ["5", "x"] gives [5, "x"].
			Object[] parameters = op.getSignature().length > 0 && op.getSignature()[0].getType().contains("List") ? new Object[]{procedure.parameters()} : transform(op.getSignature(), procedure.parameters());
			final Object result = connection.invokeOperation(objectName, op, parameters);
			// List results become one line per element; any other result uses toString, and null
			// becomes empty text.
			final String remarks = result instanceof List ? ((List<?>) result).stream().map(Object::toString).reduce((t, u) -> t + "\n" + u).orElse("") : Objects.toString(result, "");
			return new RequestResult(true, remarks);
		} catch (IOException e) {
			throw new AlexandriaException("0", e.getMessage());
		}
	}

	private Stream<Service> services() {
		return store.keys().map(k -> store.get(k, Service.class));
	}

	private Procedure procedure(Message request) {
		try {
			return parameter(request, "procedure", Procedure.class);
		} catch (JMSException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Connects through a JMX connection chain and compares the remote runtime's process id with
	 * pid; an IOException is logged and counts as no match.
	 */
	private boolean isOf(String chain, Integer pid) {
		try (JMXClient.JMXConnection connection = new JMXClient(chain).connect()) {
			RuntimeMXBean bean = connection.mBean(RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean().getObjectName());
			return bean.getPid() == pid;
		} catch (IOException e) {
			Logger.error(e);
			return false;
		}
	}

	/**
	 * Arguments are built by position, so parameters needs at least as many entries as the
	 * signature; extra entries are ignored.
	 */
	private Object[] transform(MBeanParameterInfo[] signature, List<String> parameters) {
		List<Object> objects = new ArrayList<>();
		for (int i = 0; i < signature.length; i++) {
			MBeanParameterInfo parameter = signature[i];
			if (parameter.getType().equals(String.class.getName()))
				objects.add(parameters.get(i));
			else {
				Parsers.Parser parser = getParser(parameter);
				// An unsupported type yields an empty argument array rather than a partial one.
				if (parser == null) return new Object[0];
				objects.add(parser.parse(parameters.get(i)));
			}
		}
		return objects.toArray();
	}

	private Parsers.Parser getParser(MBeanParameterInfo parameter) {
		try {
			// Class.forName throws for primitive names such as "int", so the fallback matches
			// registry keys by getName, which is "int" for int.class.
			return Parsers.get(Class.forName(parameter.getType()));
		} catch (ClassNotFoundException e) {
			return Parsers.parsers.keySet().stream().filter(c -> c.getName().equals(parameter.getType())).findFirst().map(Parsers::get).orElse(null);
		}
	}

	public static class Parsers {
		private static final String NullValue = "\0";
		/**
		 * Registry keyed by target class; put can add or replace entries, and the static map is
		 * shared by every caller.
		 */
		private static final Map<Class, Parser> parsers = new HashMap<>();

		static {
			parsers.put(boolean.class, Boolean::parseBoolean);
			parsers.put(byte.class, Byte::parseByte);
			parsers.put(int.class, Integer::parseInt);
			parsers.put(float.class, Float::parseFloat);
			parsers.put(double.class, Double::parseDouble);
			parsers.put(long.class, Long::parseLong);
			// Boxed types reuse the primitive parsers, so "42" parses the same way for int and
			// Integer.
			parsers.put(Boolean.class, parsers.get(boolean.class));
			parsers.put(Byte.class, parsers.get(byte.class));
			parsers.put(Integer.class, parsers.get(int.class));
			parsers.put(Long.class, parsers.get(long.class));
			parsers.put(Float.class, parsers.get(float.class));
			parsers.put(Double.class, parsers.get(double.class));
			parsers.put(String.class, text -> text);
			parsers.put(Instant.class, Instant::parse);
			// Array parsers expect one element per line of text.
			parsers.put(Boolean[].class, ArrayParser.of(Boolean.class)::parse);
			parsers.put(Byte[].class, ArrayParser.of(Byte.class)::parse);
			parsers.put(Integer[].class, ArrayParser.of(Integer.class)::parse);
			parsers.put(Float[].class, ArrayParser.of(Float.class)::parse);
			parsers.put(Long[].class, ArrayParser.of(Long.class)::parse);
			parsers.put(Double[].class, ArrayParser.of(Double.class)::parse);
			parsers.put(String[].class, ArrayParser.of(String.class)::parse);
			parsers.put(Instant[].class, ArrayParser.of(Instant.class)::parse);
			parsers.put(Resource[].class, ArrayParser.of(Resource.class)::parse);
		}

		public static Parser get(Class<?> aClass) {
			return parsers.get(aClass);
		}

		public static void put(Class<?> aClass, Parser parser) {
			parsers.put(aClass, parser);
		}

		public interface Parser {
			Object parse(String text);
		}

		private static class ArrayParser {
			private final Class type;
			private final Parser parser;

			ArrayParser(Class type, Parser parser) {
				this.type = type;
				this.parser = parser;
			}

			static ArrayParser of(Class type) {
				// The element parser is looked up in the registry on each parse, so a type
				// registered later through put is used by its array parser.
				return new ArrayParser(type, text -> parsers.get(type).parse(text));
			}

			Object parse(String text) {
				String[] lines = text.split("\n");
				Object result = Array.newInstance(this.type, lines.length);
				for (int i = 0; i < lines.length; i++)
					Array.set(result, i, NullValue.equals(lines[i]) ? null : this.parser.parse(lines[i]));
				return result;
			}
		}
	}
}
