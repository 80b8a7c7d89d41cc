/*
 * Deploys on a simulated Windows 10 host and checks the wrapper configuration written under the
 * application's win64 folder. It checks the java command from java-home, classpath entries, JMX
 * ports, the main class, quoted parameters and max memory. It also checks that InstallService.bat
 * runs before sc start and that pid and status come from the runner's sc answers.
 */
package io.mitenix.consul.javaoperationactivity;

import io.mitenix.consul.javaoperationactivity.box.schemas.Deploy;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.terminal.RequestAttendant.RequestResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowsDeployTest {
	@TempDir
	Path root;

	@Test
	void deployWritesWrapperConfInstallsAndStartsTheService() throws Exception {
		// The OS name selects the Windows deployment. onStop runs in finally so attendants are
		// removed even when an assertion fails.
		TestHost host = new TestHost(root, "Windows 10").start();
		try {
			Deploy deploy = host.deploy("1.0").requirements(new Deploy.Requirements().maxMemory(512));
			// A second parameter follows mode=fast, so the parameters are numbered 2 and 3 after
			// the main class at 1.
			deploy.parameterList(List.of(deploy.parameterList().get(0), new Deploy.Parameter().name("level").value("3")));
			assertEquals(new RequestResult(true, "Deployed successfully"), host.deploy(deploy));

			Path win64 = root.resolve("apps/app/win64");
			String conf = Files.readString(win64.resolve("wrapper.conf"));
			String name = TestHost.USER + "-app";
			Service service = host.store.get("app", Service.class);
			// The java command joins java-home with a backslash path; classpath entries start at
			// index 2 and the JMX options sit at additional.6 and 7.
			for (String line : List.of("set.default.APP_NAME=" + name, "wrapper.java.command=/opt/java-17-openjdk\\bin\\java",
					"wrapper.java.classpath.2=%APP_HOME%/app-1.0.jar", "wrapper.java.classpath.3=%APP_HOME%/dependency",
					"wrapper.java.additional.6=-Dcom.sun.management.jmxremote.port=" + service.managementPort(),
					"wrapper.java.additional.7=-Dcom.sun.management.jmxremote.rmi.port=" + service.managementPort(),
					"wrapper.app.parameter.1=com.example.Main", "wrapper.app.parameter.2=\"mode=fast\"",
					"wrapper.app.parameter.3=\"level=3\"", "wrapper.java.maxmemory=512"))
				assertTrue(conf.lines().anyMatch(line::equals), line);
			// No init memory and no debug were requested, so neither appears.
			assertFalse(conf.contains("wrapper.java.initmemory") || conf.contains("jdwp"), conf);

			List<List<String>> commands = host.runner.commands;
			int install = commands.indexOf(List.of(win64.resolve("InstallService.bat").toString()));
			assertTrue(install >= 0 && install < commands.indexOf(List.of("sc", "start", name)), commands.toString());
			assertEquals(4242, service.pid());
			assertEquals(Service.Status.Running, service.status());
		} finally {
			host.activity.onStop();
		}
	}
}
