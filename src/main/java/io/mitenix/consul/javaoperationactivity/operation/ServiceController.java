/*
 * Deploys, starts, stops, restarts and debugs services, recording each change of pid and status in
 * the activity store under the service identifier. Every action asks serviceHandler for a fresh
 * OS-specific handler, so Linux hosts go through systemctl and all others through sc. Failures are
 * logged and turned into false or an unsuccessful RequestResult instead of being thrown.
 */
package io.mitenix.consul.javaoperationactivity.operation;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.operation.deploy.ServiceDeployer;
import io.mitenix.consul.terminal.RequestAttendant;

import java.io.File;
import java.util.List;

public class ServiceController {

	private final Activity.Context context;
	private final Activity.Store store;

	public ServiceController(Activity.Context context, Activity.Store store) {
		this.context = context;
		this.store = store;
	}

	public RequestAttendant.RequestResult deploy(Service service) {
		try {
			List<File> result = new ServiceDeployer(context).deploy(service);
			// The first deployed file becomes the service's run file, and reload then rewrites the
			// service definition around it.
			service.runFile(result.get(0).getName());
			serviceHandler(service).reload();
			return new RequestAttendant.RequestResult(true, "Deployed successfully");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e.getClass().getSimpleName() + ":" + e.getMessage());
			return new RequestAttendant.RequestResult(false, e.getMessage());
		}
	}

	public boolean start(Service service) {
		try {
			// Missing or undeployed services are refused, and one already running counts as
			// started without being launched again.
			if (service == null || !service.deployed())
				return false;
			if (isRunning(service))
				return true;
			ServiceHandler handler = serviceHandler(service);
			int pid = handler.start();
			// The store keeps the pid returned by the handler together with the new status.
			this.store.put(service.identifier(), service.pid(pid).status(Service.Status.Running));
			return true;
		} catch (Exception e) {
			if (e instanceof NullPointerException)
				e.printStackTrace();
			else Logger.error(e.getClass().getSimpleName() + ":" + e.getMessage());
			return false;
		}
	}

	public boolean debug(Service service) {
		if (service == null || !service.deployed()) return false;
		try {
			// Any running instance is stopped and given a second before relaunching with the debug
			// flag.
			stop(service);
			Thread.sleep(1000);
			ServiceHandler handler = serviceHandler(service);
			int pid = handler.debug();
			this.store.put(service.identifier(), service.pid(pid).status(Service.Status.Debug));
			return true;
		} catch (Exception e) {
			if (e instanceof NullPointerException)
				e.printStackTrace();
			else Logger.error(e.getClass().getSimpleName() + ":" + e.getMessage());
			return false;
		}
	}

	public boolean stop(Service service) {
		if (service == null) return false;
		try {
			ServiceHandler handler = serviceHandler(service);
			handler.stop();
			// The pid and ppid are reset to 0 alongside the Stopped status.
			this.store.put(service.identifier(), service.pid(0).ppid(0).status(Service.Status.Stopped));
			Logger.info("Service " + service.identifier() + " stopped");
			return true;
		} catch (Exception e) {
			if (e instanceof NullPointerException)
				e.printStackTrace();
			else Logger.error(e.getClass().getSimpleName() + ":" + e.getMessage());
			return false;
		}
	}

	public boolean restart(Service service) {
		try {
			boolean stop = stop(service);
			// start runs only after a successful stop and a one-second pause.
			if (!stop) return false;
			Thread.sleep(1000);
			return start(service);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}

	public boolean isRunning(Service service) throws Exception {
		return service != null && serviceHandler(service).isRunning();
	}

	public ServiceHandler serviceHandler(Service service) throws Exception {
		// Any operating system name without "Linux" gets the Windows handler.
		return context.system().operatingSystem().name().contains("Linux") ?
				new LinuxServiceHandler(service, context) : new WinServiceHandler(service, context);
	}
}
