/*
 * Deploys or redeploys a Java service described by a "deploy" message parameter. responseTo
 * validates the schema under the shared monitor, then deploy stops any current service, builds a
 * new Service record from the schema and hands it to ServiceController. On success the record
 * replaces the stored one and the service is started again if it was running; on a failed deploy
 * the previous service is redeployed. Ports and creation time carry over from the current service,
 * while a new service gets the first free port in fixed ranges.
 */
package io.mitenix.consul.javaoperationactivity.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Deploy;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.operation.ServiceController;
import io.mitenix.consul.javaoperationactivity.service.JavaOperationService;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class DeployApplicationRequest implements RequestAttendant {
	public static final String ID = "deploy";
	private final Activity.Context context;
	private final Activity.Store store;
	private final ServiceController controller;
	private final File applicationsWorkspace;

	public DeployApplicationRequest(Activity.Context context, Activity.Store store) {
		this.context = context;
		this.store = store;
		this.controller = new ServiceController(context, store);
		// Root directory for every service workspace, read once at construction from the initial
		// configuration.
		this.applicationsWorkspace = new File(context.initialConfiguration().get("applications-workspace"));
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestResult responseTo(Message request) {
		// Holding the shared monitor for the whole request serializes deploys, so port selection
		// and the stop, replace and store sequence of one deploy never interleave with another.
		synchronized (JavaOperationService.monitor) {
			Deploy deploySchema = deployInfo(request);
			if (deploySchema == null) return new RequestResult(false, "Invalid deploy schema");
			if (deploySchema.mainClass() == null) return new RequestResult(false, "Invalid deploy schema. Main class required");
			// The id becomes a directory name under the workspace, so an id that resolves to the
			// workspace itself or outside it, such as "../x", is rejected before anything is
			// stopped.
			if (deploySchema.id() == null || !isInsideWorkspace(workspaceOf(deploySchema)))
				return new RequestResult(false, "Invalid deploy schema. Invalid id");
			// Null here means this id is being deployed for the first time.
			Service currentService = store.get(deploySchema.id(), Service.class);
			Logger.info("Deploying " + deploySchema.artifact() + "...");
			return deploy(currentService, deploySchema);
		}
	}

	private RequestResult deploy(Service currentService, Deploy deploySchema) {
		try {
			// The running state is captured before stopping, since after stop isRunning would no
			// longer reflect it.
			final boolean wasRunning = stopIfRunning(currentService);
			final Service newService = createService(currentService, deploySchema);
			final RequestResult result = controller.deploy(newService);
			if (result.success()) {
				// The new record is stored only after ServiceController.deploy succeeds, so a
				// failed deploy leaves the old record in the store.
				store.put(newService.identifier(), newService);
				if (wasRunning) {
					// The service is marked deployed before start; a start failure is reported
					// even though the new record is already stored.
					final boolean start = controller.start(newService.deployed(true));
					if (!start) return new RequestResult(false, "Impossible to start process");
				}
				Logger.info("Deployed " + deploySchema.id() + "!");
			} else if (currentService != null) restore(currentService);
			return result;
		} catch (Throwable e) {
			Logger.error(e);
			return new RequestResult(false, e.getMessage());
		}
	}

	private boolean stopIfRunning(Service currentService) throws Exception {
		// Starts at true, so a first deploy with no current service is treated as running and is
		// started right after deployment.
		boolean wasRunning = true;
		if (currentService != null) {
			wasRunning = controller.isRunning(currentService);
			controller.stop(currentService);
		}
		return wasRunning;
	}

	@Override
	public boolean isAvailable(Message message) {
		return false;
	}

	private void restore(Service currentService) {
		final RequestResult result = controller.deploy(currentService);
		// The old service is marked deployed in the store only when its redeploy succeeds.
		if (result.success()) store.put(currentService.identifier(), currentService.deployed(true));
	}

	private Deploy deployInfo(Message request) {
		try {
			return parameter(request, "deploy", Deploy.class);
		} catch (JMSException e) {
			Logger.error(e);
			return null;
		}
	}

	private Service createService(Service currentService, Deploy deploySchema) {
		final Service.Artifact artifact = artifact(deploySchema);
		// Reusing the current service's ports and creation time keeps a redeployed service on the
		// same management and debug ports.
		final Service service = new Service()
				.identifier(deploySchema.id())
				.project(deploySchema.project())
				.artifact(artifact)
				.shortName(artifact.artifactId())
				.workspace(workspaceOf(deploySchema).getAbsolutePath())
				.managementPort(currentService != null ? currentService.managementPort() : newJMXPort())
				.debugPort(currentService != null ? currentService.debugPort() : newDebugPort())
				.creationTime(currentService != null ? currentService.creationTime() : Instant.now())
				.requirements(new Service.Requirements())
				.parameterList(parameters(deploySchema))
				.jvmParameters(jvmParameters(deploySchema));
		// Requirement values of zero or below leave the defaults of a new Service.Requirements
		// unchanged.
		if (deploySchema.requirements() != null) {
			if (deploySchema.requirements().minMemory() > 0)
				service.requirements().minMemory(deploySchema.requirements().minMemory());
			if (deploySchema.requirements().maxMemory() > 0)
				service.requirements().maxMemory(deploySchema.requirements().maxMemory());
		}
		return service;
	}

	private File workspaceOf(Deploy deploySchema) {
		// Colons become underscores, so id "org:app" maps to the directory "org_app" under the
		// workspace root.
		return new File(applicationsWorkspace, deploySchema.id().replace(":", "_"));
	}

	private boolean isInsideWorkspace(File workspace) {
		final Path base = applicationsWorkspace.toPath().toAbsolutePath().normalize();
		final Path target = workspace.toPath().toAbsolutePath().normalize();
		// Both paths are normalized first, so "a/../b" compares as "b"; the workspace root itself
		// is not accepted as a service directory.
		return !target.equals(base) && target.startsWith(base);
	}

	private Service.Artifact artifact(Deploy deploy) {
		// The artifact string needs at least group, artifact and version parts, as in "g:a:1.0";
		// with fewer parts the indexing throws and the catch in deploy reports it.
		final String[] id = deploy.artifact().split(":");
		final Service.Artifact artifact = new Service.Artifact()
				.identifier(deploy.artifact())
				.groupId(id[0])
				.artifactId(id[1])
				.version(id[2])
				.mainClass(deploy.mainClass());
		artifact.artifactoryList(deploy.artifactoryList().stream().map(DeployApplicationRequest::map).toList());
		if (deploy.classpathPrefix() != null) artifact.classpathPrefix(deploy.classpathPrefix());
		return artifact;
	}

	/**
	 * A repository is flagged as snapshot when its URL contains the lowercase text "snapshot".
	 */
	private static Service.Artifact.Artifactory map(Deploy.Artifactory a) {
		return new Service.Artifact.Artifactory()
				.url(a.url())
				.snapshot(a.url().contains("snapshot"))
				.mavenId(a.id())
				.user(a.user())
				.password(a.password());
	}

	private int newJMXPort() {
		final List<Integer> usedPorts = services().map(Service::managementPort).toList();
		// Scans 10001 to 10999, skipping ports recorded for stored services and ports where
		// something accepts a connection; if none qualifies, 11000 is returned without being
		// checked.
		return IntStream.range(10001, 11000).filter(p -> !usedPorts.contains(p) && available(p)).findFirst().orElse(11000);
	}

	private static List<String> jvmParameters(Deploy deploySchema) {
		return deploySchema.jVMParameterList().stream().map(Deploy.JVMParameter::value).toList();
	}

	private int newDebugPort() {
		final List<Integer> usedPorts = services().map(Service::debugPort).toList();
		// Same scan over 6000 to 6099, falling back to 6100.
		return IntStream.range(6000, 6100).filter(p -> !usedPorts.contains(p) && available(p)).findFirst().orElse(6100);
	}

	/**
	 * A successful connection means something already listens on the port, so it counts as taken;
	 * any IOException, including a refused connection, counts as free.
	 */
	public static boolean available(int port) {
		try {
			new Socket("localhost", port).close();
			return false;
		} catch (IOException ignored) {
			return true;
		}
	}

	private List<Service.Parameter> parameters(Deploy deploySchema) {
		return deploySchema.parameterList().stream().map(parameter -> new Service.Parameter().name(parameter.name()).value(parameter.value())).toList();
	}

	private Stream<Service> services() {
		// Every store key is read back as a Service, so both port scans see all services this
		// activity has stored.
		return store.keys().map(k -> store.get(k, Service.class));
	}
}
