/*
 * Exercises the deploy and debug requests on a simulated Linux host. Each test starts a fresh
 * TestHost under a temporary folder and sends requests. It then checks the files written (systemd
 * unit, rsyslog rule, yum post-action, sudoers entry), the systemctl commands recorded by the
 * runner, and the Service saved in the store. Host paths such as /etc are mapped under the
 * temporary folder, so the assertions read them through host.file.
 */
package io.mitenix.consul.javaoperationactivity;

import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.terminal.RequestAttendant.RequestResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeployDebugTest {
	@TempDir
	Path root;
	private TestHost host;
	private String name;
	private String unit;

	@BeforeEach
	void start() throws Exception {
		// Configures and starts the activity, which registers its request attendants; stop calls
		// onStop after each test to unregister them.
		host = new TestHost(root, "Linux").start();
		// Service names are the OS user followed by the deploy id; user ops gives ops-app.
		name = TestHost.USER + "-app";
		unit = "/etc/systemd/system/" + name + ".service";
	}

	@AfterEach
	void stop() {
		host.activity.onStop();
	}

	@Test
	void deployInstallsAndStartsTheServiceAndRedeployRestartsIt() throws Exception {
		// host.deploy(String) builds the Deploy schema and host.deploy(Deploy) sends it as the
		// deploy request.
		assertEquals(new RequestResult(true, "Deployed successfully"), host.deploy(host.deploy("1.0")));

		Path apps = root.resolve("apps");
		assertTrue(Files.exists(apps.resolve("app/app-1.0.jar")));
		assertTrue(Files.exists(apps.resolve("app/dependency/lib-1.0.jar")));
		Service service = host.store.get("app", Service.class);
		String execStart = host.file(unit).lines().filter(l -> l.startsWith("ExecStart=")).findFirst().orElseThrow();
		assertTrue(execStart.startsWith("ExecStart=/opt/java-17-openjdk/bin/java "), execStart);
		assertTrue(execStart.contains(" -Dcom.sun.management.jmxremote.port=" + service.managementPort() + " "), execStart);
		// The classpath is the artifact jar, then the dependency folder wildcard, followed by the
		// main class and each parameter as name=value.
		assertTrue(execStart.endsWith(" -cp " + apps + "/app/app-1.0.jar:" + apps + "/app/dependency/* com.example.Main mode=fast"), execStart);
		assertTrue(host.file("/etc/rsyslog.d/" + name + ".conf").contains("if $programname == '" + name + "'"));
		// The version 17 in the package name comes from the java-home setting
		// /opt/java-17-openjdk.
		assertEquals("java-17-openjdk:in:/usr/bin/systemctl restart " + name, host.file("/etc/yum/post-actions/" + name + ".action"));
		assertTrue(host.file("/etc/sudoers.d/" + TestHost.USER).contains("NOPASSWD: /bin/systemctl start " + name + "\n"));
		assertTrue(host.runner.commands.contains(List.of("systemctl", "start", name)));
		assertEquals(Service.Status.Running, service.status());
		// 4242 is the Main PID in the runner's systemctl status answer, so the pid is parsed from
		// that output.
		assertEquals(4242, service.pid());

		// Clearing the record leaves only the redeploy's commands for the ordering check.
		host.runner.commands.clear();
		assertTrue(host.deploy(host.deploy("1.0")).success());
		List<List<String>> commands = host.runner.commands;
		int stop = commands.indexOf(List.of("systemctl", "stop", name));
		// A redeploy of a running service must stop it before its last start.
		assertTrue(stop >= 0 && stop < commands.lastIndexOf(List.of("systemctl", "start", name)), commands.toString());
		assertEquals(Service.Status.Running, host.store.get("app", Service.class).status());
	}

	@Test
	void debugRestartsTheServiceWithTheDebugAgent() throws Exception {
		host.deploy(host.deploy("1.0"));
		// An unknown observable gives a failure answer.
		assertEquals(new RequestResult(false, "Service not found"), host.request("debug", Map.of("observable", "nothing")));

		assertTrue(host.request("debug", Map.of("observable", "app")).success());
		Service service = host.store.get("app", Service.class);
		// Debug rewrites the unit with a suspended JDWP agent on the service's debug port, placed
		// just before -cp.
		assertTrue(host.file(unit).contains(" -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + service.debugPort() + " -cp "));
		assertEquals(Service.Status.Debug, service.status());
		List<List<String>> commands = host.runner.commands;
		// lastIndexOf skips commands recorded by the deploy that ran before debug.
		int stop = commands.lastIndexOf(List.of("systemctl", "stop", name));
		assertTrue(stop >= 0 && stop < commands.lastIndexOf(List.of("systemctl", "start", name)), commands.toString());
	}

	@Test
	void deployChecksTheSchemaAndRestoresThePreviousDeployment() throws Exception {
		assertEquals(new RequestResult(false, "Invalid deploy schema. Main class required"), host.deploy(host.deploy("1.0").mainClass(null)));
		assertEquals(new RequestResult(false, "Invalid deploy schema. Invalid id"), host.deploy(host.deploy("1.0").id("../outside")));
		assertEquals(new RequestResult(false, "Invalid deploy schema. Invalid id"), host.deploy(host.deploy("1.0").id(null)));
		// A classpath prefix equal to the artifact jar name is rejected; only the failure is
		// checked, not the remark.
		assertFalse(host.deploy(host.deploy("1.0").classpathPrefix("app-1.0.jar")).success());
		// None of the rejected deploys stored a service.
		assertNull(host.store.get("app", Service.class));

		host.deploy(host.deploy("1.0"));
		// Version 2.0 is not in the test repository, so resolution fails.
		RequestResult missing = host.deploy(host.deploy("2.0"));
		assertFalse(missing.success());
		assertTrue(missing.remarks().startsWith("Artifacts couldn't be resolved."), missing.remarks());
		// The failed deploy leaves the 1.0 service record and its jar in place.
		assertEquals("com.example:app:1.0", host.store.get("app", Service.class).artifact().identifier());
		assertTrue(Files.exists(root.resolve("apps/app/app-1.0.jar")));
	}

	@Test
	void aJavaHomeWithoutVersionInItsNameTakesTheRunningJavasVersion() throws Exception {
		// A java-home name with no version makes the version fall back to the running JVM's
		// feature version, for example 21 when the tests run on JDK 21.
		host.settings.put("java-home", "/opt/jdk");
		assertTrue(host.deploy(host.deploy("1.0")).success());
		assertTrue(host.file("/etc/yum/post-actions/" + name + ".action").startsWith("java-" + Runtime.version().feature() + "-openjdk:in:"));
	}
}
