/*
 * Builds a harness around JavaOperationActivity. Its settings point every folder under a temporary
 * root, its terminal records published events, its file system maps absolute paths under the root,
 * and its process runner is scripted. Tests create one per case and call start to configure and
 * start the activity. They send requests through the terminal's attendants, then inspect files,
 * recorded commands, events and the memory store.
 */
package io.mitenix.consul.javaoperationactivity;

import com.google.gson.Gson;
import io.mitenix.alexandria.event.Event;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.Host;
import io.mitenix.consul.javaoperationactivity.box.schemas.Deploy;
import io.mitenix.consul.terminal.RequestAttendant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A host for tests: a process runner that records commands and answers as systemctl or sc would,
 * files outside the temporary folder kept under it, a master that knows the given observables.
 */
class TestHost {
	/**
	 * The current OS user serves as deploy-user so that configure finds an existing account.
	 * Service names are prefixed with it.
	 */
	static final String USER = System.getProperty("user.name");
	final Path root;
	final Map<String, String> settings;
	final Runner runner = new Runner();
	final List<Event> events = Collections.synchronizedList(new ArrayList<>());
	final Host context;
	final Host.MemoryStore store = new Host.MemoryStore();
	final JavaOperationActivity activity = new JavaOperationActivity();

	TestHost(Path root, String osName, String... observables) throws IOException {
		this.root = root;
		// The deploy group is read from the root folder's POSIX group. On a file system without
		// POSIX attributes, getAttribute throws and the constructor fails.
		this.settings = new HashMap<>(Map.of("applications-directory", root + "/apps", "applications-workspace", root + "/workspace",
				"logs-directory", root + "/logs", "tmp-directory", root + "/tmp", "deploy-user", USER,
				"deploy-group", ((GroupPrincipal) Files.getAttribute(root, "posix:group")).getName(),
				"local-repository", root + "/m2", "java-home", "/opt/java-17-openjdk"));
		// The given observables become the ones the terminal knows, for example host.app in
		// ProceduresTest.
		Host.HostTerminal terminal = new Host.HostTerminal(List.of(observables)) {
			@Override
			public synchronized void publish(Event event) {
				events.add(event);
				super.publish(event);
			}
		};
		Host.LocalFileSystem files = new Host.LocalFileSystem() {
			@Override
			protected Path path(String path) {
				// Paths already under the root are kept. Any other absolute path is re-rooted by
				// dropping its leading slash, so /etc/systemd/system/ops-app.service becomes
				// root/etc/systemd/system/ops-app.service.
				return path.startsWith(root.toString()) ? Path.of(path) : root.resolve(path.substring(1));
			}
		};
		context = new Host(settings, new Host.LocalSystem(osName, runner, files), terminal, "host", "observer");
	}

	/**
	 * configure has to run before onStart. Both results are ignored here, so tests that care call
	 * them directly.
	 */
	TestHost start() {
		activity.configure(context, store);
		activity.onStart();
		return this;
	}

	RequestAttendant.RequestResult request(String id, Map<String, String> parameters) throws Exception {
		// attendant gives null for an unregistered request, which makes responseTo throw
		// NullPointerException.
		return context.terminal().attendant(JavaOperationActivity.ID + "#" + id).responseTo(Host.message(parameters));
	}

	RequestAttendant.RequestResult deploy(Deploy deploy) throws Exception {
		return request("deploy", Map.of("deploy", new Gson().toJson(deploy)));
	}

	/**
	 * A Deploy of com.example:app:version from the test's file repository, with one parameter.
	 */
	Deploy deploy(String version) throws IOException {
		return new Deploy().id("app").artifact("com.example:app:" + version).mainClass("com.example.Main")
				.parameterList(List.of(new Deploy.Parameter().name("mode").value("fast")))
				.artifactoryList(List.of(new Deploy.Artifactory().id("test").url(repository().toUri().toString())));
	}

	String file(String absolutePath) throws IOException {
		// Uses the same leading-slash mapping as the file system's path method, to read what the
		// activity wrote.
		return Files.readString(root.resolve(absolutePath.substring(1)));
	}

	/**
	 * A file:// Maven repository holding com.example:app:1.0, which depends on com.example:lib:1.0.
	 */
	Path repository() throws IOException {
		// Directories are created only if absent and files are rewritten, so repeated calls on one
		// root work.
		Path repository = root.resolve("repository");
		artifact(repository, "lib", "");
		artifact(repository, "app", "<dependencies><dependency><groupId>com.example</groupId><artifactId>lib</artifactId><version>1.0</version></dependency></dependencies>");
		return repository;
	}

	private static void artifact(Path repository, String name, String dependencies) throws IOException {
		Path directory = Files.createDirectories(repository.resolve("com/example/" + name + "/1.0"));
		// A minimal POM with the dependencies fragment spliced in before the closing tag; it is
		// empty for lib.
		Files.writeString(directory.resolve(name + "-1.0.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>" + name + "</artifactId><version>1.0</version>" + dependencies + "</project>");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(directory.resolve(name + "-1.0.jar")))) {
			// The jar holds only a pom.properties entry and no classes.
			jar.putNextEntry(new JarEntry("META-INF/maven/com.example/" + name + "/pom.properties"));
			jar.write(("groupId=com.example\nartifactId=" + name + "\nversion=1.0\n").getBytes());
		}
	}

	static class Runner implements Activity.System.ProcessRunner {
		final List<List<String>> commands = Collections.synchronizedList(new ArrayList<>());
		final Set<String> running = ConcurrentHashMap.newKeySet();

		@Override
		public String execute(List<String> command, int seconds) {
			commands.add(command);
			// The second token is the action and the last is the service name. [systemctl, start,
			// ops-app] adds ops-app to running, while a one-token command such as
			// InstallService.bat gets an empty action and an empty answer.
			String action = command.size() > 1 ? command.get(1) : "";
			String name = command.get(command.size() - 1);
			if (action.equals("start")) running.add(name);
			if (action.equals("stop")) running.remove(name);
			boolean on = running.contains(name);
			return switch (action) {
				case "show" -> on ? "running\n" : "dead\n";
				// Shaped like systemctl status output for a running unit with PID 4242, and empty
				// otherwise.
				case "status" -> on ? "   Active: active (running)\n Main PID: 4242 (java)\n" : "";
				// Shaped like sc query output, with state 4 RUNNING or 1 STOPPED. queryex gives
				// PID 4242 whatever the state.
				case "query" -> on ? "        STATE              : 4  RUNNING\n" : "        STATE              : 1  STOPPED\n";
				case "queryex" -> "        PID                : 4242\n";
				default -> "";
			};
		}
	}
}
