/*
 * Resolves a Maven artifact and its transitive dependencies from a list of remote repositories,
 * storing them in a given local repository folder. One repository system is shared by every
 * instance. Each resolve call opens a fresh session pointed at that folder, builds a collect
 * request rooted at the artifact, and keeps only the graph's nodes on the classpath of the
 * requested scope.
 */
package io.mitenix.consul.javaoperationactivity.operation.deploy;

import java.io.File;
import java.util.List;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.filter.DependencyFilterUtils;

/**
 * Resolves an artifact and its dependencies of one scope from the given repositories into the
 * local repository.
 */
public class LibraryResolver {

	/**
	 * Built once when the class loads and shared by every instance and call.
	 */
	private static final RepositorySystem system = new RepositorySystemSupplier().get();
	private final File localRepository;
	private final List<RemoteRepository> repositories;

	public LibraryResolver(File localRepository, List<RemoteRepository> repositories) {
		this.localRepository = localRepository;
		this.repositories = repositories;
	}

	public DependencyResult resolve(Artifact artifact, String scope) throws DependencyResolutionException {
		DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
		// The local repository manager has to be set on the session before resolving, since it
		// decides where artifacts are looked up and stored.
		session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, new LocalRepository(localRepository)));
		CollectRequest request = new CollectRequest(new Dependency(artifact, scope), repositories);
		// classpathFilter(scope) keeps the dependencies that belong on that scope's classpath; for
		// "runtime" it keeps compile and runtime ones and drops test and provided. A failed
		// resolution throws DependencyResolutionException.
		return system.resolveDependencies(session, new DependencyRequest(request, DependencyFilterUtils.classpathFilter(scope)));
	}
}
