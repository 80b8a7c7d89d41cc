package io.mitenix.consul.framework.utils;

import io.mitenix.consul.framework.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Stand-in for the host framework's utilities: Maven coordinates of a jar, read from its
 * META-INF/maven/../pom.properties.
 */
public class Utils {

	public record Coors(String groupId, String artifactId, String version) {
		public String id() {
			return groupId + ":" + artifactId + ":" + version;
		}
	}

	public static Coors coors(Activity.System system, File jar) {
		try (JarFile file = new JarFile(jar)) {
			var entry = file.stream().filter(e -> e.getName().startsWith("META-INF/maven/") && e.getName().endsWith("/pom.properties")).findFirst();
			if (entry.isEmpty()) return new Coors("", "", "");
			Properties properties = new Properties();
			try (InputStream stream = file.getInputStream(entry.get())) {
				properties.load(stream);
			}
			return new Coors(properties.getProperty("groupId"), properties.getProperty("artifactId"), properties.getProperty("version"));
		} catch (IOException e) {
			return new Coors("", "", "");
		}
	}
}
