package io.mitenix.consul.framework;

import com.google.gson.Gson;
import io.mitenix.alexandria.event.Event;
import io.mitenix.consul.javaoperationactivity.JavaOperationActivity;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.CopyOption;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the host agent that loads activities (the maker's host program is not served by any
 * registry). It reads a settings file, builds the activity's context on this machine, configures
 * and starts the activity, then hands it the requests typed on standard input, one a line:
 * {@code <request id> name=value ...} ({@code name=@file} reads the value from a file). On
 * {@code quit} or end of input it stops the activity.
 */
public record Host(Map<String, String> initialConfiguration, Activity.System system, HostTerminal terminal,
				   String hostName, String observer) implements Activity.Context {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
			properties.load(reader);
		}
		Map<String, String> settings = new LinkedHashMap<>();
		properties.stringPropertyNames().forEach(k -> settings.put(k, properties.getProperty(k).trim()));
		HostTerminal terminal = new HostTerminal(List.of(settings.getOrDefault("observables", "").split(",")));
		Host host = new Host(settings, new LocalSystem(settings.getOrDefault("os-name", System.getProperty("os.name")), new Processes(), new LocalFileSystem()),
				terminal, settings.getOrDefault("host-name", InetAddress.getLocalHost().getHostName()), settings.get("observer"));
		JavaOperationActivity activity = new JavaOperationActivity();
		Activity.Result configured = activity.configure(host, new MemoryStore());
		System.out.println("configure: " + configured.success() + " " + configured.remarks());
		if (!configured.success()) return;
		Activity.Result started = activity.onStart();
		System.out.println("start: " + started.success() + " " + started.remarks());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
			if (line.isBlank()) continue;
			String[] words = line.trim().split("\\s+");
			try {
				RequestAttendant attendant = terminal.attendant(JavaOperationActivity.ID + "#" + words[0]);
				if (attendant == null) System.out.println(words[0] + ": no such request");
				else {
					RequestAttendant.RequestResult result = attendant.responseTo(message(parameters(words)));
					System.out.println(words[0] + ": " + result.success() + " " + result.remarks());
				}
			} catch (Exception e) {
				System.out.println(words[0] + ": " + e);
			}
		}
		Activity.Result stopped = activity.onStop();
		System.out.println("stop: " + stopped.success() + " " + stopped.remarks());
	}

	private static Map<String, String> parameters(String[] words) throws IOException {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String word : List.of(words).subList(1, words.length)) {
			String[] nameValue = word.split("=", 2);
			String value = nameValue.length < 2 ? "" : nameValue[1];
			parameters.put(nameValue[0], value.startsWith("@") ? Files.readString(Path.of(value.substring(1))) : value);
		}
		return parameters;
	}

	/**
	 * A JMS message whose string properties are those parameters.
	 */
	public static Message message(Map<String, String> parameters) throws JMSException {
		Message message = new ActiveMQTextMessage();
		for (Map.Entry<String, String> parameter : parameters.entrySet())
			message.setStringProperty(parameter.getKey(), parameter.getValue());
		return message;
	}

	/**
	 * The service registry, the master and the publication of events. The master knows the
	 * observables named in the settings and applies each published ApplicationJavaAssertion to its
	 * observable, as the datahub would.
	 */
	public static class HostTerminal implements Activity.Terminal, Activity.Terminal.Service, Activity.Terminal.Master {
		private final Map<String, RequestAttendant> attendants = new LinkedHashMap<>();
		private final Map<String, ApplicationJava> observables = new LinkedHashMap<>();

		public HostTerminal(List<String> observables) {
			observables.stream().map(String::trim).filter(id -> !id.isEmpty()).forEach(id -> this.observables.put(id, new ApplicationJava(id)));
		}

		@Override
		public Service service() {
			return this;
		}

		@Override
		public Master master() {
			return this;
		}

		@Override
		public synchronized void register(String id, RequestAttendant attendant) {
			attendants.put(id, attendant);
		}

		@Override
		public synchronized void unregister(String id) {
			attendants.remove(id);
		}

		public synchronized RequestAttendant attendant(String id) {
			return attendants.get(id);
		}

		@Override
		public synchronized Stream<ApplicationJava> applicationJavas() {
			return new ArrayList<>(observables.values()).stream();
		}

		@Override
		public synchronized void publish(Event event) {
			Gson gson = new Gson();
			System.out.println("event " + event.getClass().getSimpleName() + " " + gson.toJson(event));
			if (event instanceof ApplicationJavaAssertion assertion && observables.containsKey(assertion.id()))
				observables.get(assertion.id()).operationList(assertion.operationList().stream()
						.map(o -> gson.fromJson(gson.toJson(o), Observable.Operation.class)).toList());
		}
	}

	public static class MemoryStore implements Activity.Store {
		private final Map<String, Object> values = new LinkedHashMap<>();

		@Override
		public synchronized <T> T get(String key, Class<T> type) {
			return type.cast(values.get(key));
		}

		@Override
		public synchronized void put(String key, Object value) {
			values.put(key, value);
		}

		@Override
		public synchronized Stream<String> keys() {
			return new ArrayList<>(values.keySet()).stream();
		}
	}

	/**
	 * This machine: its operating system's name, processes and files, and its loopback address.
	 */
	public record LocalSystem(String name, ProcessRunner processRunner, FileSystem fileSystem)
			implements Activity.System, Activity.System.OperatingSystem, Activity.System.Network {

		@Override
		public OperatingSystem operatingSystem() {
			return this;
		}

		@Override
		public Network network() {
			return this;
		}

		@Override
		public String localIP() {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * Runs a command, waits for it at most that many seconds and answers what it printed.
	 */
	public static class Processes implements Activity.System.ProcessRunner {
		@Override
		public String execute(List<String> command, int seconds) throws Exception {
			File output = File.createTempFile("process", ".out");
			try {
				Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
				if (!process.waitFor(seconds, TimeUnit.SECONDS)) process.destroy();
				return Files.readString(output.toPath());
			} finally {
				output.delete();
			}
		}
	}

	public static class LocalFileSystem implements Activity.System.FileSystem {

		protected Path path(String path) {
			return Path.of(path);
		}

		@Override
		public void writeString(String path, String text, OpenOption... options) {
			try {
				Files.createDirectories(path(path).getParent());
				Files.writeString(path(path), text, options);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public String readFile(String path) {
			try {
				return Files.readString(path(path));
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public void delete(String path) throws IOException {
			Files.deleteIfExists(path(path));
		}

		@Override
		public void deleteDirectory(String path) {
			FileUtils.deleteQuietly(path(path).toFile());
		}

		@Override
		public void mkdirs(String path) {
			path(path).toFile().mkdirs();
		}

		@Override
		public void copy(String from, String to, CopyOption[] options) throws IOException {
			Files.copy(path(from), path(to), options);
		}

		@Override
		public void changeOwner(String path, String user, String group) {
			UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
			try (Stream<Path> files = Files.walk(path(path))) {
				UserPrincipal owner = lookup.lookupPrincipalByName(user);
				GroupPrincipal groupOwner = lookup.lookupPrincipalByGroupName(group);
				for (Path file : (Iterable<Path>) files::iterator) {
					PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
					view.setOwner(owner);
					view.setGroup(groupOwner);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
