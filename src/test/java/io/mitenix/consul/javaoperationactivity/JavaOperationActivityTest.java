/*
 * Checks the activity's lifecycle. configure accepts the default TestHost settings but fails when
 * the deploy user does not exist or a key is missing. onStart and onStop register and remove its
 * three request attendants, and the box entry point runs without throwing.
 */
package io.mitenix.consul.javaoperationactivity;

import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.Host;
import io.mitenix.consul.javaoperationactivity.box.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class JavaOperationActivityTest {
	private static final List<String> REQUESTS = List.of("deploy", "debug", "execute-procedure");

	@TempDir
	Path root;

	/**
	 * Builds a Host over a TestHost's system and terminal but with the given settings, so each
	 * call judges one settings map.
	 */
	private Activity.Result configure(Map<String, String> settings) throws Exception {
		TestHost host = new TestHost(root, "Linux");
		Host context = new Host(settings, host.context.system(), host.context.terminal(), "host", "observer");
		return new JavaOperationActivity().configure(context, host.store);
	}

	@Test
	void configureNeedsAllKeysAndAnExistingDeployUser() throws Exception {
		// A copy, so keys can be changed and removed between calls.
		Map<String, String> settings = new HashMap<>(new TestHost(root, "Linux").settings);
		assertEquals(new Activity.Result(true, "Configured successfully"), configure(settings));

		// A user that does not exist on the machine fails with the same remark as a missing key.
		settings.put("deploy-user", "no-such-user-here");
		assertEquals(new Activity.Result(false, "Required parameters are not completed"), configure(settings));

		settings.put("deploy-user", TestHost.USER);
		settings.remove("java-home");
		assertEquals(new Activity.Result(false, "Required parameters are not completed"), configure(settings));
	}

	@Test
	void startRegistersTheThreeRequestsAndStopUnregistersThem() throws Exception {
		TestHost host = new TestHost(root, "Linux");
		host.activity.configure(host.context, host.store);
		assertEquals(new Activity.Result(true, "Started successfully"), host.activity.onStart());
		// Attendants are looked up as the activity id, a hash sign and the request name.
		REQUESTS.forEach(r -> assertNotNull(host.context.terminal().attendant("java-operation-activity#" + r), r));

		assertEquals(new Activity.Result(true, "Stopped successfully"), host.activity.onStop());
		REQUESTS.forEach(r -> assertNull(host.context.terminal().attendant("java-operation-activity#" + r), r));
	}

	@Test
	void boxStartsAndStops() {
		// Main runs with no arguments; the test only checks that no exception escapes.
		assertDoesNotThrow(() -> Main.main(new String[0]));
	}
}
