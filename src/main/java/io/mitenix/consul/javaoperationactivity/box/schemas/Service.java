/*
 * Serializable record of a deployed Java service. It holds the service's identity (project,
 * identifier, short name, workspace), its status and deployed flag, process ids, ports, run file
 * and JVM parameters. It also holds memory requirements, the artifact the service runs from, and
 * name/value parameters. Getters take no arguments and setters return the object for chaining.
 * Each list has a filtered view and a first-match lookup that returns null when nothing matches.
 */
package io.mitenix.consul.javaoperationactivity.box.schemas;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Service implements Serializable {

	/**
	 * The status field has no default and is null until set, and a switch over a null Status
	 * throws NullPointerException.
	 */
	public enum Status {
        Running,
        Stopped,
        Debug
    }

	/**
	 * Null until set.
	 */
	private Instant creationTime;
	private String project;
	private String identifier;
	private String shortName;
	private String workspace;
	/**
	 * A new Service counts as not deployed until deployed(true) is set.
	 */
	private Boolean deployed = false;
	private Status status;
	/**
	 * Ports and process ids default to 0, so an unset value cannot be told apart from an explicit
	 * 0.
	 */
	private int managementPort = 0;
	private int debugPort = 0;
	private int pid = 0;
	private int ppid = 0;
	private String runFile;
	/**
	 * Plain strings, unlike the JVMParameter objects in Deploy; the list starts empty.
	 */
	private List<String> jvmParameters = new ArrayList<>();
	private Requirements requirements;
	private Artifact artifact;
	private List<Parameter> parameter = new ArrayList<>();

	public Instant creationTime() {
		return this.creationTime;
	}

	public String project() {
		return this.project;
	}

	public String identifier() {
		return this.identifier;
	}

	public String shortName() {
		return this.shortName;
	}

	public String workspace() {
		return this.workspace;
	}

	public Boolean deployed() {
		return this.deployed;
	}

	public Status status() {
		return this.status;
	}

	public int managementPort() {
		return this.managementPort;
	}

	public int debugPort() {
		return this.debugPort;
	}

	public int pid() {
		return this.pid;
	}

	public int ppid() {
		return this.ppid;
	}

	public String runFile() {
		return this.runFile;
	}

	/**
	 * Returns the stored list itself, so changes through it change this Service.
	 */
	public List<String> jvmParameters() {
		return this.jvmParameters;
	}

	public Requirements requirements() {
		return this.requirements;
	}

	public Artifact artifact() {
		return this.artifact;
	}

	public List<Parameter> parameterList() {
		return this.parameter;
	}

	/**
	 * Builds a new list on each call; its elements are the same objects held here.
	 */
	public List<Parameter> parameterList(Predicate<Parameter> condition) {
		return parameter.stream().filter(condition).collect(Collectors.toList());
	}

	/**
	 * Returns the first match in list order, or null when none matches or the list is empty.
	 */
	public Parameter parameter(Predicate<Parameter> condition) {
		return parameter.stream().filter(condition).findFirst().orElse(null);
	}

	public Service creationTime(Instant creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	public Service project(String project) {
		this.project = project;
		return this;
	}

	public Service identifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	public Service shortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public Service workspace(String workspace) {
		this.workspace = workspace;
		return this;
	}

	public Service deployed(Boolean deployed) {
		this.deployed = deployed;
		return this;
	}

	public Service status(Status status) {
		this.status = status;
		return this;
	}

	public Service managementPort(int managementPort) {
		this.managementPort = managementPort;
		return this;
	}

	public Service debugPort(int debugPort) {
		this.debugPort = debugPort;
		return this;
	}

	public Service pid(int pid) {
		this.pid = pid;
		return this;
	}

	public Service ppid(int ppid) {
		this.ppid = ppid;
		return this;
	}

	public Service runFile(String runFile) {
		this.runFile = runFile;
		return this;
	}

	/**
	 * Stores the caller's list without copying it.
	 */
	public Service jvmParameters(List<String> jvmParameters) {
		this.jvmParameters = jvmParameters;
		return this;
	}

	public Service requirements(Requirements requirements) {
		this.requirements = requirements;
		return this;
	}

	public Service artifact(Artifact artifact) {
		this.artifact = artifact;
		return this;
	}

	public Service parameterList(List<Parameter> parameter) {
		this.parameter = parameter;
		return this;
	}

	/**
	 * Only memory bounds, both 0 until set; unlike Deploy.Requirements, there is no list of
	 * directories to sync.
	 */
	public static class Requirements implements Serializable {

		private int minMemory = 0;
		private int maxMemory = 0;

		public int minMemory() {
			return this.minMemory;
		}

		public int maxMemory() {
			return this.maxMemory;
		}

		public Requirements minMemory(int minMemory) {
			this.minMemory = minMemory;
			return this;
		}

		public Requirements maxMemory(int maxMemory) {
			this.maxMemory = maxMemory;
			return this;
		}
	}

	/**
	 * Artifact coordinates plus run details; identifier is a separate field and is not derived
	 * from groupId, artifactId or version.
	 */
	public static class Artifact implements Serializable {

		private String groupId;
		private String artifactId;
		private String version;
		private String identifier;
		/**
		 * Stays "dependency" unless replaced; setting null replaces it with null.
		 */
		private String classpathPrefix = "dependency";
		private String mainClass;
		private List<Artifactory> artifactory = new ArrayList<>();

		public String groupId() {
			return this.groupId;
		}

		public String artifactId() {
			return this.artifactId;
		}

		public String version() {
			return this.version;
		}

		public String identifier() {
			return this.identifier;
		}

		public String classpathPrefix() {
			return this.classpathPrefix;
		}

		public String mainClass() {
			return this.mainClass;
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

		public Artifact groupId(String groupId) {
			this.groupId = groupId;
			return this;
		}

		public Artifact artifactId(String artifactId) {
			this.artifactId = artifactId;
			return this;
		}

		public Artifact version(String version) {
			this.version = version;
			return this;
		}

		public Artifact identifier(String identifier) {
			this.identifier = identifier;
			return this;
		}

		public Artifact classpathPrefix(String classpathPrefix) {
			this.classpathPrefix = classpathPrefix;
			return this;
		}

		public Artifact mainClass(String mainClass) {
			this.mainClass = mainClass;
			return this;
		}

		public Artifact artifactoryList(List<Artifactory> artifactory) {
			this.artifactory = artifactory;
			return this;
		}

		/**
		 * Unlike Deploy.Artifactory, this has a mavenId and a snapshot flag that starts false, and
		 * no id field.
		 */
		public static class Artifactory implements Serializable {

			private String url;
			private String mavenId;
			private String user;
			private String password;
			private Boolean snapshot = false;

			public String url() {
				return this.url;
			}

			public String mavenId() {
				return this.mavenId;
			}

			public String user() {
				return this.user;
			}

			public String password() {
				return this.password;
			}

			public Boolean snapshot() {
				return this.snapshot;
			}

			public Artifactory url(String url) {
				this.url = url;
				return this;
			}

			public Artifactory mavenId(String mavenId) {
				this.mavenId = mavenId;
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

			public Artifactory snapshot(Boolean snapshot) {
				this.snapshot = snapshot;
				return this;
			}
		}
	}

	/**
	 * A separate type from Deploy.Parameter with the same two fields; both are null until set.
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
}
