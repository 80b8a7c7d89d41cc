/*
 * Builds Aether remote repositories from artifactory entries, taking credentials from the Maven
 * settings server whose id equals the entry's mavenId and an HTTP proxy from JVM system
 * properties.
 */
package io.mitenix.consul.javaoperationactivity.operation.deploy;

import io.mitenix.consul.javaoperationactivity.box.schemas.Service;

import java.util.Map;

import org.apache.maven.settings.Server;
import org.eclipse.aether.repository.Authentication;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.util.repository.AuthenticationBuilder;

public class MavenRepositories {

	public static RemoteRepository repository(Service.Artifact.Artifactory r, Map<String, Server> servers) {
		RemoteRepository.Builder builder = new RemoteRepository.Builder(r.mavenId(), "default", r.url())
				.setAuthentication(authentication(r.mavenId(), servers));
		// A snapshot entry enables only snapshot resolution and any other entry only releases;
		// both check for updates always and only warn on checksum mismatch.
		if (r.snapshot())
			builder.setSnapshotPolicy(new RepositoryPolicy(true, "always", "warn"))
					.setReleasePolicy(new RepositoryPolicy(false, "always", "warn"));
		else
			builder.setSnapshotPolicy(new RepositoryPolicy(false, "always", "warn"))
					.setReleasePolicy(new RepositoryPolicy(true, "always", "warn"));
		return addProxies(builder, r.url()).build();
	}

	/**
	 * Returns null when no server id matches, which leaves the repository without authentication.
	 */
	public static Authentication authentication(String mavenId, Map<String, Server> servers) {
		return servers.keySet().stream().filter(credential -> credential.equals(mavenId)).findFirst()
				.map(c -> new AuthenticationBuilder()
						.addUsername(servers.get(c).getUsername())
						.addPassword(servers.get(c).getPassword())
						.build())
				.orElse(null);
	}

	public static RemoteRepository.Builder addProxies(RemoteRepository.Builder r, String url) {
		// When http.proxyHost is set, http.proxyPort must hold an integer, otherwise
		// Integer.parseInt throws.
		if (System.getProperty("http.proxyHost") != null)
			r.setProxy(new Proxy("http", System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")), null));
		return r;
	}
}
