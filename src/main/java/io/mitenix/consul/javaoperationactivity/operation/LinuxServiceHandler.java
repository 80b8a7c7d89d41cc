/*
 * Drives a service through systemd by running systemctl against a unit named from the deploy user
 * and the artifact id. The generator writes the unit definition before start, debug and reload,
 * with the debug flag set only by debug. It deletes the definition after stop and disable. Process
 * state is read back by parsing systemctl output.
 */
package io.mitenix.consul.javaoperationactivity.operation;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.deployment.unix.UnixServiceGenerator;

import java.util.Arrays;

public class LinuxServiceHandler implements ServiceHandler {
	private final Service service;
	private final Activity.Context context;
	private final Activity.System.OperatingSystem os;
	private final UnixServiceGenerator serviceGenerator;

	public LinuxServiceHandler(Service service, Activity.Context context) throws Exception {
		this.service = service;
		this.context = context;
		this.os = context.system().operatingSystem();
		this.serviceGenerator = new UnixServiceGenerator(service, context);
	}

	@Override
	public void reload() throws Exception {
		serviceGenerator.create(false);
		Logger.info("Service " + service.identifier() + " reloaded");
	}

	@Override
	public int start() throws Exception {
		serviceGenerator.create(false);
		Logger.info("Launching " + service.identifier() + "...");
		// Start comes first, then enable so the unit also comes up at boot; each non-blank output
		// is logged at debug level.
		String start = systemctl("start");
		if (!start.trim().isEmpty()) Logger.debug(start);
		String enable = systemctl("enable");
		if (!enable.trim().isEmpty()) Logger.debug(enable);
		return pid();
	}

	@Override
	public int debug() throws Exception {
		serviceGenerator.create(true);
		Logger.info("Launching " + service.identifier() + " with debug port " + service.debugPort() + "...");
		String start = systemctl("start");
		if (!start.trim().isEmpty()) Logger.debug(start);
		String enable = systemctl("enable");
		if (!enable.trim().isEmpty()) Logger.debug(enable);
		return pid();
	}

	@Override
	public void stop() {
		Logger.debug(systemctl("stop"));
		Logger.debug(systemctl("disable"));
		serviceGenerator.delete();
		Logger.info("Stopped " + service.identifier());
	}

	@Override
	public boolean isRunning() {
		try {
			// With --value, systemctl prints only the SubState, so the trimmed output is compared
			// directly with "running".
			String result = os.processRunner().execute("systemctl", "show", "--value", "--property", "SubState", serviceName()).trim();
			return "running".equals(result);
		} catch (Exception e) {
			Logger.error(e.getMessage());
			return false;
		}
	}

	@Override
	public int exitValue() {
		String status = null;
		try {
			status = systemctl("status");
			String statusStr = "status=";
			// A line "Main PID: 1234 (code=exited, status=1/FAILURE)" is cut after "status=" to
			// "1/FAILURE)", stripped of ")" and split at "/" to give 1; with no such line the
			// result is -1000.
			return Arrays.stream(status.split("\n"))
					.filter(l -> l.trim().startsWith("Main PID:") && l.contains(statusStr))
					.map(l -> l.split(statusStr)[1].replace(")", "").trim().split("/")[0])
					.map(Integer::parseInt)
					.findFirst().orElse(-1000);
		} catch (Throwable e) {
			Logger.error("Impossible to get exit value of " + service.artifact().identifier() + ";\n" + status);
			return -1000;
		}
	}

	private int pid() {
		String status = systemctl("status");
		String prefix = "Main PID:";
		// "Main PID: 1234 (java)" yields 1234; -1000 when no line starts with the prefix.
		return Arrays.stream(status.split("\n"))
				.filter(l -> l.trim().startsWith(prefix))
				.map(l -> l.replace(prefix, "").trim().split(" ")[0])
				.map(Integer::parseInt)
				.findFirst().orElse(-1000);
	}

	private String systemctl(String command) {
		try {
			return os.processRunner().execute("systemctl", command, serviceName());
		} catch (Exception e) {
			Logger.error(e.getMessage());
			// Failures are logged and reported as null.
			return null;
		}
	}

	private String serviceName() {
		// For example, deploy-user "ops" and artifact id "billing" give "ops-billing".
		return context.initialConfiguration().get("deploy-user") + "-" + service.artifact().artifactId();
	}
}
