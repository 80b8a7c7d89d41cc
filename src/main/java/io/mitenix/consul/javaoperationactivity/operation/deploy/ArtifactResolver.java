/*
 * Resolves a service's Maven artifact and its compile and runtime dependencies into the local
 * repository, with one retry on failure. failOverResolveArtifacts calls resolveArtifacts, which
 * first deletes the service's own version directory so it is fetched again, then resolveArtifact
 * runs LibraryResolver for the "compile" scope and then the "runtime" scope. The repositories come
 * from the service's artifactory list, with credentials from the Maven settings servers. When
 * resolution fails, the filtered stack trace is parsed for the last missing artifact id, which is
 * resolved on its own before the whole resolution is tried once more.
 */
package io.mitenix.consul.javaoperationactivity.operation.deploy;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.maven.settings.IdentifiableBase;
import org.apache.maven.settings.Server;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;

public class ArtifactResolver {

	/**
	 * Marker searched for in the filtered error text both to pick lines and to locate the missing
	 * artifact id.
	 */
	private static final String CouldNotFindArtifact = "Could not find artifact";

	private final File localRepository;

	public ArtifactResolver(File localRepository) {
		this.localRepository = localRepository;
	}

	/**
	 * Retries once unless the separately resolved missing artifact yields an empty list; a null id
	 * or a failure resolving it still leads to the retry. Both failure paths throw with the first
	 * error text, not the retry's.
	 */
	List<Artifact> failOverResolveArtifacts(Service service) throws Exception {
		List<Artifact> artifacts;
		try {
			artifacts = resolveArtifacts(service);
		} catch (DependencyResolutionException e) {
			String error = error(e);
			Logger.error(error);
			if (resolveFailingDependencyArtifact(mavenId(error), service))
				throw new Exception("Artifacts couldn't be resolved.\n" + error);
			try {
				artifacts = resolveArtifacts(service);
			} catch (DependencyResolutionException ex) {
				throw new Exception("Artifacts couldn't be resolved.\n" + error);
			}
		}
		return artifacts;
	}

	/**
	 * Returns true only when resolution succeeds but yields no artifacts, which makes the caller
	 * give up without retrying.
	 */
	private boolean resolveFailingDependencyArtifact(String mavenId, Service service) {
		if (mavenId == null) return false;
		Logger.info("Resolving failed dependency " + mavenId);
		try {
			return resolveArtifact(new DefaultArtifact(mavenId), service).isEmpty();
		} catch (DependencyResolutionException e) {
			return false;
		}
	}

	/**
	 * Uses the last occurrence and keeps text up to the first space, e.g. "...Could not find
	 * artifact g:a:jar:1.0 in central (...)" gives "g:a:jar:1.0".
	 */
	private String mavenId(String error) {
		if (!error.contains(CouldNotFindArtifact)) return null;
		String substring = error.substring(error.lastIndexOf(CouldNotFindArtifact));
		substring = substring.replace("Could not find artifact ", "");
		return substring.contains(" ") ? substring.substring(0, substring.indexOf(" ")).trim() : substring.trim();
	}

	private List<Artifact> resolveArtifacts(Service service) throws DependencyResolutionException {
		Logger.info("Resolving artifacts of " + service.identifier());
		// Removing the cached main artifact first forces it to be downloaded again from the remote
		// repositories.
		deleteMainArtifact(localRepository, service);
		DefaultArtifact artifact = new DefaultArtifact(service.artifact().identifier());
		return resolveArtifact(artifact, service);
	}

	List<Artifact> resolveArtifact(DefaultArtifact artifact, Service service) throws DependencyResolutionException {
		LibraryResolver resolver = new LibraryResolver(localRepository, repositoriesFrom(service.artifact().artifactoryList()));
		// Compile results come first and runtime results are appended without removing duplicates,
		// so an artifact present in both scopes appears twice; callers rely on the order.
		List<Artifact> dependencies = new ArrayList<>(artifactsFrom(resolver.resolve(artifact, "compile"), false));
		dependencies.addAll(artifactsFrom(resolver.resolve(artifact, "runtime"), false));
		return dependencies;
	}

	private List<RemoteRepository> repositoriesFrom(List<Service.Artifact.Artifactory> artifactories) {
		// Keyed by server id, keeping the first entry for a repeated id and the settings order.
		Map<String, Server> servers = MavenSettings.settings().getServers().stream()
				.collect(Collectors.toMap(IdentifiableBase::getId, s -> s, (e1, e2) -> e1, LinkedHashMap::new));
		return artifactories.stream().map(r -> MavenRepositories.repository(r, servers)).collect(Collectors.toList());
	}


	/**
	 * Preorder traversal lists each parent before its children; with includeUnresolved false,
	 * nodes that have no resolved file are left out.
	 */
	public static List<Artifact> artifactsFrom(DependencyResult result, boolean includeUnresolved) {
		PreorderNodeListGenerator nodeListGenerator = new PreorderNodeListGenerator();
		result.getRoot().accept(nodeListGenerator);
		return nodeListGenerator.getDependencies(includeUnresolved).stream().map(Dependency::getArtifact).collect(Collectors.toList());
	}

	private void deleteMainArtifact(File localRepository, Service service) {
		try {
			Service.Artifact artifact = service.artifact();
			// Local repository layout, e.g. group "io.x", artifact "app", version "1.0" maps to
			// io/x/app/1.0 under the repository root.
			File directory = new File(localRepository, artifact.groupId().replace(".", File.separator) + File.separator + artifact.artifactId() + File.separator + artifact.version());
			// An IOException is ignored, so a failed delete does not stop resolution.
			FileUtils.deleteDirectory(directory);
		} catch (IOException ignored) {
		}
	}

	private String error(DependencyResolutionException e) {
		String stackTrace = ExceptionUtils.getStackTrace(e);
		// Keeps only the missing-artifact and cause lines, with repeated lines dropped, to give a
		// short message for logs and exceptions.
		return Arrays.stream(stackTrace.split("\n")).filter(l -> l.contains(CouldNotFindArtifact)
				|| l.contains("Caused by:")).distinct().collect(Collectors.joining("\n"));
	}
}
