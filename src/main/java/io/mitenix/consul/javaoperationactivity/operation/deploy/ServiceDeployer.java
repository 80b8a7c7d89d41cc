/*
 * Deploys a service by resolving its artifacts and copying them into a per-service run directory
 * under the configured applications directory. The constructor reads the directories, user and
 * group from the activity's initial configuration. deploy sets appRunDirectory, which copy and
 * dependenciesDirectory read afterwards, so each call replaces the previous value. Resolution
 * happens before the old run directory is removed, so a resolution failure leaves the earlier
 * deployment untouched.
 */
package io.mitenix.consul.javaoperationactivity.operation.deploy;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.artifact.Artifact;

public class ServiceDeployer {

	private final Activity.System.OperatingSystem os;
	private final String deployGroup;
	private final String deployUser;
	private final File applicationsDirectory;
	private final File localRepository;
	/**
	 * Set at the start of each deploy call and null before the first one.
	 */
	private File appRunDirectory;


	public ServiceDeployer(Activity.Context context) throws Exception {
		this.applicationsDirectory = new File(context.initialConfiguration().get("applications-directory"));
		this.localRepository = new File(context.initialConfiguration().get("local-repository"));
		this.deployUser = context.initialConfiguration().get("deploy-user");
		this.deployGroup = context.initialConfiguration().get("deploy-group");
		this.os = context.system().operatingSystem();
	}

	public List<File> deploy(Service service) throws Exception {
		Activity.System.FileSystem fs = os.fileSystem();
		appRunDirectory = new File(applicationsDirectory, service.shortName());
		ArtifactResolver resolver = new ArtifactResolver(localRepository);
		List<Artifact> artifacts = resolver.failOverResolveArtifacts(service);
		// The run directory is wiped and recreated, so files from a previous deployment do not
		// remain.
		fs.deleteDirectory(appRunDirectory.getAbsolutePath());
		fs.mkdirs(appRunDirectory.getAbsolutePath());
		return copyToRunDirectory(fs, artifacts, service);
	}

	/**
	 * artifacts.get(0) is the service's own jar and goes in the run directory root. An IOException
	 * is logged and thrown, so a partial copy fails the deploy.
	 */
	private List<File> copyToRunDirectory(Activity.System.FileSystem fs, List<Artifact> artifacts, Service service) throws IOException {
		List<File> files = new ArrayList<>();
		try {
			files.add(copy(fs, artifacts.get(0), ""));
			File directory = dependenciesDirectory(service.artifact().classpathPrefix());
			fs.mkdirs(directory.getAbsolutePath());
			files.addAll(copyDependencies(fs, artifacts, service));
			// Ownership is changed on the applications directory, the parent of the run directory,
			// and only when the OS name contains "Linux".
			if (os.name().contains("Linux"))
				fs.changeOwner(appRunDirectory.getParentFile().getAbsolutePath(), deployUser, deployGroup);
		} catch (IOException e) {
			Logger.error(e);
			throw e;
		}
		return files;
	}

	private List<File> copyDependencies(Activity.System.FileSystem fs, List<Artifact> artifacts, Service service) throws IOException {
		List<File> files = new ArrayList<>();
		// Needs at least one artifact; the main jar at index 0 is copied separately.
		for (Artifact artifact : artifacts.subList(1, artifacts.size())) {
			// Skips any entry pointing at the main jar's file, so it is not copied a second time
			// into the prefix directory.
			if (artifact.getFile().equals(artifacts.get(0).getFile())) continue;
			files.add(copy(fs, artifact, service.artifact().classpathPrefix()));
		}
		return files;
	}

	private File copy(Activity.System.FileSystem fs, Artifact artifact, String classpathPrefix) throws IOException {
		// Keeps the source file name, e.g. prefix "lib" and file lib-1.0.jar give <run
		// dir>/lib/lib-1.0.jar.
		File destination = new File(dependenciesDirectory(classpathPrefix), artifact.getFile().getName());
		// The canonical source path resolves links. REPLACE_EXISTING lets a dependency listed
		// twice overwrite its earlier copy instead of failing.
		fs.copy(artifact.getFile().getCanonicalFile().getAbsolutePath(), destination.getAbsolutePath(), new CopyOption[]{StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES});
		return destination;
	}

	private File dependenciesDirectory(String classpathPrefix) {
		// An empty prefix puts dependencies in the run directory root, next to the main jar.
		return classpathPrefix.isEmpty() ? appRunDirectory : new File(appRunDirectory, classpathPrefix);
	}

}
