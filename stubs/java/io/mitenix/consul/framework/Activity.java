package io.mitenix.consul.framework;

import io.mitenix.alexandria.event.Event;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.OpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for the host framework's activity contract (the maker's library is not served by any
 * registry): only the members that the activity calls. The host creates the activity, calls
 * configure, then onStart, later onStop.
 */
public interface Activity {
	Result configure(Context context, Store store);

	Map<String, String> currentConfiguration();

	Result onStart();

	Result onStop();

	record Result(boolean success, String remarks) {
	}

	interface Context {
		Map<String, String> initialConfiguration();

		System system();

		Terminal terminal();

		String hostName();

		String observer();
	}

	interface Store {
		<T> T get(String key, Class<T> type);

		void put(String key, Object value);

		Stream<String> keys();
	}

	interface System {
		OperatingSystem operatingSystem();

		Network network();

		interface OperatingSystem {
			String name();

			ProcessRunner processRunner();

			FileSystem fileSystem();
		}

		/**
		 * Answers what the command printed; a non-zero exit is no error.
		 */
		interface ProcessRunner {
			default String execute(String... command) throws Exception {
				return execute(List.of(command), 60);
			}

			String execute(List<String> command, int seconds) throws Exception;
		}

		interface FileSystem {
			void writeString(String path, String text, OpenOption... options);

			String readFile(String path);

			void delete(String path) throws IOException;

			void deleteDirectory(String path);

			void mkdirs(String path);

			void copy(String from, String to, CopyOption[] options) throws IOException;

			void changeOwner(String path, String user, String group);
		}

		interface Network {
			String localIP();
		}
	}

	interface Terminal {
		Service service();

		Master master();

		void publish(Event event);

		interface Service {
			void register(String id, RequestAttendant attendant);

			void unregister(String id);
		}

		interface Master {
			Stream<ApplicationJava> applicationJavas();
		}
	}
}
