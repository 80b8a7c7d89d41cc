/*
 * Tests the execute-procedure request and the operations refresh against a real second JVM. Once
 * per class, a child java process is launched with Calculator as its main class and JMX served
 * without authentication on a free loopback port. Before each test, a deployed, running Service
 * pointing at that port is put in the store. Requests are then sent through TestHost and the
 * answers compared. The child process is destroyed after all tests.
 */
package io.mitenix.consul.javaoperationactivity;

import com.google.gson.Gson;
import io.mitenix.alexandria.jmx.Parameters;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.sentinels.ScheduleRefreshOperationsSentinel.RefreshOperationsAction;
import io.mitenix.consul.terminal.RequestAttendant.RequestResult;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A running application, in its own JVM, whose classpath starts with com.example:app:1.0 and
 * whose Calculator MBean is served on a loopback JMX port.
 */
class ProceduresTest {
	/**
	 * Procedure names are this binary name, with $ before the nested class, then :: and the
	 * operation name.
	 */
	private static final String CALCULATOR = Calculator.class.getName();
	@TempDir
	static Path root;
	private static Process application;
	private static int port;
	private TestHost host;

	public interface CalculatorMBean {
		/**
		 * These names give the add procedure its parameters a and b, which the refresh test
		 * expects.
		 */
		@Parameters({"a", "b"})
		Integer add(Integer a, Integer b);

		int multiply(int a, int b);

		Integer sum(Integer[] values);

		void clear();

		List<Integer> none();
	}

	/**
	 * The interface is named after the class plus MBean, as the JMX standard MBean convention
	 * requires for registration.
	 */
	public static class Calculator implements CalculatorMBean {
		public Integer add(Integer a, Integer b) {
			return a + b;
		}

		public int multiply(int a, int b) {
			return a * b;
		}

		public Integer sum(Integer[] values) {
			return Arrays.stream(values).mapToInt(Integer::intValue).sum();
		}

		public void clear() {
		}

		public List<Integer> none() {
			return List.of();
		}

		/**
		 * Runs in the child JVM. It registers the bean, prints ready for the parent to wait on,
		 * then blocks reading stdin so the process lives until it is destroyed.
		 */
		public static void main(String[] args) throws Exception {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new Calculator(), new ObjectName("test:type=Calculator"));
			System.out.println("ready");
			System.in.read();
		}
	}

	@BeforeAll
	static void startApplication() throws Exception {
		// Port 0 lets the OS pick a free port. The socket is closed at once so the child can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The app jar comes from TestHost's file repository, so the child's classpath starts with
		// com.example:app:1.0, the artifact the stored Service names.
		String app = new TestHost(root, "Linux").repository().resolve("com/example/app/1.0/app-1.0.jar").toString();
		// The test classes and the library holding Parameters are added so the child can load
		// Calculator and its annotation.
		String classes = location(Calculator.class) + File.pathSeparator + location(Parameters.class);
		application = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.rmi.port=" + port,
				"-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
				"-cp", app + File.pathSeparator + classes, CALCULATOR).redirectErrorStream(true).start();
		// Blocks until the child prints ready, meaning the MBean is registered. Errors are merged
		// into the same stream, so a startup failure breaks this assertion.
		assertEquals("ready", new BufferedReader(new InputStreamReader(application.getInputStream())).readLine());
	}

	private static Path location(Class<?> type) throws Exception {
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@AfterAll
	static void stopApplication() {
		application.destroy();
	}

	@BeforeEach
	void deployed() throws Exception {
		// The terminal is told of observable host.app, so requests naming host.other find no
		// service.
		host = new TestHost(root, "Linux", "host.app").start();
		// The Service is put straight into the store instead of being deployed. The runner's
		// running set gets its unit name so status checks see it running.
		host.store.put("app", new Service().identifier("app").shortName("app").managementPort(port).deployed(true).status(Service.Status.Running)
				.artifact(new Service.Artifact().identifier("com.example:app:1.0").groupId("com.example").artifactId("app").version("1.0")));
		host.runner.running.add(TestHost.USER + "-app");
	}

	@AfterEach
	void stop() {
		host.activity.onStop();
	}

	private RequestResult execute(String observable, String operation, String... parameters) throws Exception {
		// Parameters go as a JSON array of strings; add 2 3 sends parameters ["2","3"] with the
		// name ending in Calculator::add.
		return host.request("execute-procedure", Map.of("observable", observable, "procedure",
				"{\"name\":\"" + CALCULATOR + "::" + operation + "\",\"parameters\":" + new Gson().toJson(parameters) + "}"));
	}

	@Test
	void executeProcedureAnswersTheOperationsResult() throws Exception {
		assertEquals(new RequestResult(true, "5"), execute("host.app", "add", "2", "3"));
	}

	@Test
	void executeProcedureTakesPrimitiveAndArrayParametersAndAnswersEmptyResults() throws Exception {
		assertEquals(new RequestResult(true, "6"), execute("host.app", "multiply", "2", "3"));
		// An array parameter is one string of newline-separated values; 2, 3 and 4 sum to 9.
		assertEquals(new RequestResult(true, "9"), execute("host.app", "sum", "2\n3\n4"));
		// Void and empty-list results both answer an empty string.
		assertEquals(new RequestResult(true, ""), execute("host.app", "clear"));
		assertEquals(new RequestResult(true, ""), execute("host.app", "none"));
	}

	@Test
	void executeProcedureChecksServiceAndOperation() throws Exception {
		assertEquals(new RequestResult(false, "Service not found"), execute("host.other", "add", "2", "3"));
		assertEquals(new RequestResult(false, "Operation not found"), execute("host.app", "subtract", "2", "3"));
		// Emptying the running set makes the runner report the unit as stopped.
		host.runner.running.clear();
		assertEquals(new RequestResult(false, "Service is stopped"), execute("host.app", "add", "2", "3"));
	}

	@Test
	void refreshPublishesTheApplicationsProceduresOnceWhileUnchanged() {
		new RefreshOperationsAction(host.context, host.store).execute();
		assertEquals(1, host.events.size());
		Observable.Operation operation = host.context.terminal().applicationJavas().findFirst().orElseThrow().operationList().stream()
				.filter(o -> o.name().equals("execute-procedure")).findFirst().orElseThrow();
		List<Observable.Operation.Procedure> procedures = operation.procedureList();
		// Names are sorted because the order of operations from MBeanInfo is not relied on.
		assertEquals(List.of("add", "clear", "multiply", "none", "sum").stream().map(o -> CALCULATOR + "::" + o).toList(),
				procedures.stream().map(Observable.Operation.Procedure::name).sorted().toList());
		assertEquals(List.of("a", "b"), procedures.stream().filter(p -> p.name().endsWith("::add")).findFirst().orElseThrow().parameterList().stream().map(Observable.Operation.Procedure.Parameter::name).toList());

		// A second refresh with nothing changed publishes no new event, so the count stays at 1.
		new RefreshOperationsAction(host.context, host.store).execute();
		assertEquals(1, host.events.size());
	}
}
