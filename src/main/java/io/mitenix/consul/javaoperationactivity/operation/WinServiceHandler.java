/*
 * Controls a service through the Windows sc tool, under a name built from the deploy user and the
 * artifact id. The generator writes the service definition before start, debug and reload, with
 * the debug flag set only by debug, while stop only issues sc stop. Status, exit code and pid are
 * parsed from sc query and queryex output. -1000 is returned when a value cannot be read.
 */
package io.mitenix.consul.javaoperationactivity.operation;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.deployment.windows.WindowsServiceGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class WinServiceHandler implements ServiceHandler {
	private final Service service;
	private final Activity.Context context;
	private final Activity.System.OperatingSystem os;
	private final WindowsServiceGenerator serviceGenerator;

	public WinServiceHandler(Service service, Activity.Context context) throws Exception {
		this.service = service;
		this.context = context;
		this.os = context.system().operatingSystem();
		this.serviceGenerator = new WindowsServiceGenerator(service, context);
	}

	@Override
	public void reload() {
		// Unlike start and debug, a failure to write the definition here is logged and not thrown.
		try {
			serviceGenerator.create(false);
			Logger.info("Service " + service.identifier() + " reloaded");
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public int start() throws Exception {
		serviceGenerator.create(false);
		Logger.info("Launching " + service.identifier() + "...");
		String start = sc("start");
		if (!start.trim().isEmpty()) Logger.debug(start);
		return pid();
	}

	@Override
	public int debug() throws Exception {
		serviceGenerator.create(true);
		Logger.info("Launching " + service.identifier() + " with debug port " + service.debugPort() + "...");
		String start = sc("start");
		if (!start.trim().isEmpty()) Logger.debug(start);
		return pid();
	}

	@Override
	public void stop() {
		Logger.debug(sc("stop"));
		Logger.info("Stopped " + service.identifier());
	}

	@Override
	public boolean isRunning() {
		String status = null;
		try {
			status = sc("query");
			// The digit right after the colon of the first STATE or ESTADO line decides the
			// result: "STATE : 4 ..." gives true, "STATE : 1 ..." gives false, and a missing line
			// also gives false.
			Optional<Integer> i = Arrays.stream(status.split("\n"))
					.filter(l -> l.trim().startsWith("STATE") || l.trim().startsWith("ESTADO"))
					.findFirst()
					.map(l -> l.split(":")[1].trim())
					.map(l -> l.charAt(0))
					.map(c -> Integer.parseInt("" + c));
			return i.isPresent() && i.get().equals(4);
		} catch (Throwable e) {
			Logger.error("Impossible to get exit value of " + serviceName() + ";\n" + status + ";\n" + e.getMessage());
			return false;
		}
	}

	@Override
	public int exitValue() {
		String status = null;
		try {
			status = sc("query");
			// The first line with either exit label, e.g. "EXIT_OF_SERVICE : 3 extra", yields 3;
			// otherwise -1000.
			return Arrays.stream(status.split("\n"))
					.filter(l -> l.trim().contains("EXIT_OF_SERVICE") || l.trim().contains("SALIDA_DEL_SERVICIO"))
					.findFirst()
					.map(l -> l.split(":")[1].trim())
					.map(l -> l.split(" ")[0].trim())
					.map(Integer::parseInt)
					.orElse(-1000);
		} catch (Throwable e) {
			Logger.error("Impossible to get exit value of " + serviceName() + ";\n" + status + ";\n" + e.getMessage());
			return -1000;
		}
	}

	private String sc(String command) {
		try {
			// The runner is given the argument list and 5, and any failure becomes an empty
			// string.
			return os.processRunner().execute(List.of("sc", command, serviceName()), 5);
		} catch (Exception e) {
			Logger.error(e.getMessage());
			return "";
		}
	}

	private String serviceName() {
		return context.initialConfiguration().get("deploy-user") + "-" + service.artifact().artifactId();
	}

	private int pid() {
		String result = null;
		try {
			result = os.processRunner().execute(List.of("sc", "queryex", serviceName()), 5).trim();
			// The first line containing "PID", e.g. "PID : 4321", yields 4321.
			return result.lines()
					.filter(l -> l.trim().contains("PID"))
					.findFirst()
					.map(l -> l.split(":"))
					.map(split -> Integer.parseInt(split[1].trim()))
					.orElse(-1000);
		} catch (Exception e) {
			Logger.error("Impossible to get pid value of " + serviceName() + ";\n" + result + ";\n" + e.getMessage());
			return -1000;
		}
	}
}
