/*
 * Serializable description of a deployment, using no-argument getters and setters that return the
 * object so calls can be chained. It holds the project, artifact, main class and classpath prefix.
 * It also holds nested Requirements (memory bounds and directories to sync to target servers),
 * name/value Parameters, JVM parameter values and Artifactory entries with credentials. Each list
 * has a predicate-filtered view and a first-match lookup that returns null when nothing matches.
 */
package io.mitenix.consul.javaoperationactivity.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Deploy implements Serializable {

	private String id;
	private String project;
	private String classpathPrefix;
	private String artifact;
	private String mainClass;
	private Requirements requirements;
	/**
	 * The lists start empty so the stream-based lookups work on a fresh object; a setter given
	 * null would make them throw NullPointerException.
	 */
	private List<Parameter> parameter = new ArrayList<>();
	private List<JVMParameter> jVMParameter = new ArrayList<>();
	private List<Artifactory> artifactory = new ArrayList<>();

	public String id() {
		return this.id;
	}

	public String project() {
		return this.project;
	}

	public String classpathPrefix() {
		return this.classpathPrefix;
	}

	public String artifact() {
		return this.artifact;
	}

	public String mainClass() {
		return this.mainClass;
	}

	public Requirements requirements() {
		return this.requirements;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this Deploy.
	 */
	public List<Parameter> parameterList() {
		return this.parameter;
	}

	/**
	 * Builds a new list on each call, but its elements are the same objects held here.
	 */
	public List<Parameter> parameterList(Predicate<Parameter> condition) {
		return parameter.stream().filter(condition).collect(Collectors.toList());
	}

	/**
	 * Returns the first match in list order; with two parameters named "port", a name check for
	 * "port" returns the earlier one, and an empty list gives null.
	 */
	public Parameter parameter(Predicate<Parameter> condition) {
		return parameter.stream().filter(condition).findFirst().orElse(null);
	}

	public List<JVMParameter> jVMParameterList() {
		return this.jVMParameter;
	}

	/**
	 * Same filtering as parameterList(condition), over the JVM parameters.
	 */
	public List<JVMParameter> jVMParameterList(Predicate<JVMParameter> condition) {
		return jVMParameter.stream().filter(condition).collect(Collectors.toList());
	}

	/**
	 * First match in list order, or null.
	 */
	public JVMParameter jVMParameter(Predicate<JVMParameter> condition) {
		return jVMParameter.stream().filter(condition).findFirst().orElse(null);
	}

	public List<Artifactory> artifactoryList() {
		return this.artifactory;
	}

	public List<Artifactory> artifactoryList(Predicate<Artifactory> condition) {
		return artifactory.stream().filter(condition).collect(Collectors.toList());
	}

	/**
	 * First match in list order, or null.
	 */
	public Artifactory artifactory(Predicate<Artifactory> condition) {
		return artifactory.stream().filter(condition).findFirst().orElse(null);
	}

	public Deploy id(String id) {
		this.id = id;
		return this;
	}

	public Deploy project(String project) {
		this.project = project;
		return this;
	}

	public Deploy classpathPrefix(String classpathPrefix) {
		this.classpathPrefix = classpathPrefix;
		return this;
	}

	public Deploy artifact(String artifact) {
		this.artifact = artifact;
		return this;
	}

	public Deploy mainClass(String mainClass) {
		this.mainClass = mainClass;
		return this;
	}

	public Deploy requirements(Requirements requirements) {
		this.requirements = requirements;
		return this;
	}

	/**
	 * Stores the caller's list without copying, so later changes by the caller show through.
	 */
	public Deploy parameterList(List<Parameter> parameter) {
		this.parameter = parameter;
		return this;
	}

	public Deploy jVMParameterList(List<JVMParameter> jVMParameter) {
		this.jVMParameter = jVMParameter;
		return this;
	}

	public Deploy artifactoryList(List<Artifactory> artifactory) {
		this.artifactory = artifactory;
		return this;
	}

	/**
	 * Memory bounds stay 0 until set; the sync list starts empty and has the same filter and
	 * first-match lookups as the outer lists.
	 */
	public static class Requirements implements Serializable {

		private int minMemory = 0;
		private int maxMemory = 0;
		private List<SyncFileToServer> syncFileToServer = new ArrayList<>();

		public int minMemory() {
			return this.minMemory;
		}

		public int maxMemory() {
			return this.maxMemory;
		}

		public List<SyncFileToServer> syncFileToServerList() {
			return this.syncFileToServer;
		}

		public List<SyncFileToServer> syncFileToServerList(Predicate<SyncFileToServer> condition) {
			return syncFileToServer.stream().filter(condition).collect(Collectors.toList());
		}

		/**
		 * First match in list order, or null.
		 */
		public SyncFileToServer syncFileToServer(Predicate<SyncFileToServer> condition) {
			return syncFileToServer.stream().filter(condition).findFirst().orElse(null);
		}

		public Requirements minMemory(int minMemory) {
			this.minMemory = minMemory;
			return this;
		}

		public Requirements maxMemory(int maxMemory) {
			this.maxMemory = maxMemory;
			return this;
		}

		public Requirements syncFileToServerList(List<SyncFileToServer> syncFileToServer) {
			this.syncFileToServer = syncFileToServer;
			return this;
		}

		/**
		 * Pairs one directory with the names of the servers it goes to; targetServers starts
		 * empty.
		 */
		public static class SyncFileToServer implements Serializable {

			private String directory;
			private List<String> targetServers = new ArrayList<>();

			public String directory() {
				return this.directory;
			}

			public List<String> targetServers() {
				return this.targetServers;
			}

			public SyncFileToServer directory(String directory) {
				this.directory = directory;
				return this;
			}

			public SyncFileToServer targetServers(List<String> targetServers) {
				this.targetServers = targetServers;
				return this;
			}
		}
	}

	/**
	 * A name and value pair; both stay null until set.
	 */
	public static class Parameter implements Serializable {

		private String name;
		private String value;

		public String name() {
			return this.name;
		}

		public String value() {
			return this.value;
		}

		public Parameter name(String name) {
			this.name = name;
			return this;
		}

		public Parameter value(String value) {
			this.value = value;
			return this;
		}
	}

	/**
	 * Holds only a value string, with no name, unlike Parameter.
	 */
	public static class JVMParameter implements Serializable {

		private String value;

		public String value() {
			return this.value;
		}


		public JVMParameter value(String value) {
			this.value = value;
			return this;
		}
	}

	/**
	 * A repository entry with an id, URL and credentials, all null until set.
	 */
	public static class Artifactory implements Serializable {

		private String id;
		private String url;
		private String user;
		private String password;

		public String id() {
			return this.id;
		}

		public String url() {
			return this.url;
		}

		public String user() {
			return this.user;
		}

		public String password() {
			return this.password;
		}

		public Artifactory id(String id) {
			this.id = id;
			return this;
		}

		public Artifactory url(String url) {
			this.url = url;
			return this;
		}

		public Artifactory user(String user) {
			this.user = user;
			return this;
		}

		public Artifactory password(String password) {
			this.password = password;
			return this;
		}
	}
}
