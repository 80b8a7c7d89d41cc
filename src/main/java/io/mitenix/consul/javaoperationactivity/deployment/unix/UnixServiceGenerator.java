/*
 * Installs a Java service as a systemd unit from a Service description and the activity's initial
 * configuration. create builds one FrameBuilder and renders three files from it: the rsyslog conf,
 * the unit file and the package post-action file. It then appends sudoers rules for the service,
 * reloads systemd, enables the unit and restarts rsyslog. Every path and the unit name derive from
 * serviceName.
 */
package io.mitenix.consul.javaoperationactivity.deployment.unix;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.itrules.Frame;
import io.mitenix.itrules.FrameBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UnixServiceGenerator {

	private final Service service;
	private final String artifactName;
	private final String deployUser;
	private final File applicationsDirectory;
	private final File logsDirectory;
	private final File applicationsWorkspace;
	private final File tmpDirectory;
	private final String javaHome;
	private final Activity.System.OperatingSystem os;

	/**
	 * java-home may be absent, since frame and javaVersion fall back to the running JVM; the four
	 * directory keys are passed to new File and need values.
	 */
	public UnixServiceGenerator(Service service, Activity.Context context) throws Exception {
		this.service = service;
		this.artifactName = service.artifact().artifactId();
		this.os = context.system().operatingSystem();
		this.deployUser = context.initialConfiguration().get("deploy-user");
		this.applicationsDirectory = new File(context.initialConfiguration().get("applications-directory"));
		this.logsDirectory = new File(context.initialConfiguration().get("logs-directory"));
		this.applicationsWorkspace = new File(context.initialConfiguration().get("applications-workspace"));
		this.tmpDirectory = new File(context.initialConfiguration().get("tmp-directory"));
		this.javaHome = context.initialConfiguration().get("java-home");
	}

	/**
	 * A failure is logged and rethrown, and files already written stay in place.
	 */
	public void create(boolean debug) throws Exception {
		try {
			FrameBuilder builder = frame(debug);

			final Activity.System.ProcessRunner runner = os.processRunner();
			final Activity.System.FileSystem fs = os.fileSystem();
			// Each file gets its own type added to the frame: syslog for the rsyslog conf, service
			// for the unit and postAction for the action line.
			fs.writeString(syslogPath(), new SyslogTemplate().render(builder.add("syslog").toFrame()));
			fs.writeString(serviceFile(), new ServiceTemplate().render(builder.add("service").toFrame()));
			fs.writeString(postActionFilePath(), new ServiceTemplate().render(builder.add("postAction").toFrame()));

			updateSudoers(fs);
			updateServices(runner);

		} catch (Exception e) {
			Logger.error(e);
			throw e;
		}
	}

	/**
	 * Removes only the post-action file; an IOException is logged, not propagated.
	 */
	public void delete() {
		try {
			os.fileSystem().delete(postActionFilePath());
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * daemon-reload runs before enable so systemd reads the newly written unit, and rsyslog is
	 * restarted to load the new conf; non-empty output is logged at debug level.
	 */
	private void updateServices(Activity.System.ProcessRunner executor) throws Exception {
		String execute = executor.execute("systemctl", "daemon-reload");
		if (!execute.isEmpty()) Logger.debug(execute.trim());
		execute = executor.execute("systemctl", "enable", serviceName());
		if (!execute.isEmpty()) Logger.debug(execute.trim());
		execute = executor.execute("systemctl", "restart", "rsyslog");
		if (!execute.isEmpty()) Logger.debug(execute.trim());
	}

	/**
	 * Appends the four sudoers lines only when no existing line ends with serviceName; CREATE and
	 * APPEND let the first call create the file and later calls add to it.
	 */
	private void updateSudoers(Activity.System.FileSystem fs) {
		List<String> servicesAlreadyAdded = loadSudoers();
		if (servicesAlreadyAdded.contains(serviceName())) return;
		fs.writeString(sudoersFile().getAbsolutePath(), sudoersTemplate().replace("$serviceName", serviceName()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * Uses the dnf post-transaction actions directory when it exists, otherwise
	 * /etc/yum/post-actions, naming the file serviceName.action.
	 */
	private String postActionFilePath() {
		if (new File("/etc/dnf/plugins/post-transaction-actions.d/").exists())
			return new File(String.format("/etc/dnf/plugins/post-transaction-actions.d/%s.action", serviceName())).getAbsolutePath();
		else
			return new File(String.format("/etc/yum/post-actions/%s.action", serviceName())).getAbsolutePath();
	}

	/**
	 * A missing, empty or unreadable file gives an empty list, with errors logged, so
	 * updateSudoers then appends the block.
	 */
	private List<String> loadSudoers() {
		try {
			final File sudoersFile = sudoersFile();
			Activity.System.FileSystem fs = os.fileSystem();
			String content = fs.readFile(sudoersFile.getAbsolutePath());
			if (content == null || content.isEmpty()) return Collections.emptyList();
			return reduceByService(Stream.of(content.split("\n")));
		} catch (Exception e) {
			Logger.error(e);
			return Collections.emptyList();
		}
	}

	private File sudoersFile() {
		return new File("/etc/sudoers.d/" + deployUser);
	}

	/**
	 * Blank lines, such as the one ending each appended block, are skipped, and the last word of
	 * every other line is kept once.
	 */
	private List<String> reduceByService(Stream<String> lines) {
		return lines.filter(l -> !l.trim().isEmpty()).map(this::findService).distinct().collect(Collectors.toList());
	}

	/**
	 * For mitenix ALL= (root) NOPASSWD: /bin/systemctl start deploy-shop this returns deploy-shop.
	 */
	private String findService(String l) {
		final String[] words = l.split(" ");
		return words[words.length - 1].trim();
	}

	private String syslogPath() {
		return new File("/etc/rsyslog.d/", serviceName() + ".conf").getAbsolutePath();
	}

	private String serviceFile() {
		return new File("/etc/systemd/system/", serviceName() + ".service").getAbsolutePath();
	}

	/**
	 * User deploy and artifact Shop give deploy-shop; the artifact placeholder in the templates
	 * keeps the original case.
	 */
	private String serviceName() {
		return deployUser + "-" + artifactName.toLowerCase();
	}

	/**
	 * Optional values are added only when present: debug only in debug mode, and artifactFile as
	 * the run file's name. The withClassPath type is added with mainClass, dependencies when a
	 * classpath prefix is set, and memory limits when requirements exist and exceed zero.
	 */
	private FrameBuilder frame(boolean debug) {

		final FrameBuilder builder = new FrameBuilder()
				.add("artifact", artifactName)
				.add("service", serviceName())
				.add("user", deployUser)
				.add("applicationsDirectory", applicationsDirectory.getAbsolutePath())
				.add("logsDirectory", logsDirectory.getAbsolutePath())
				.add("home", applicationsWorkspace.getAbsolutePath())
				.add("tmp", tmpDirectory.getAbsolutePath())
				.add("java", javaHome != null ? javaHome : System.getProperty("java.home"))
				.add("javaVersion", javaVersion())
				.add("managementPort", service.managementPort())
				.add("parameter", parameters())
				.add("restart", "Restart");
		if (debug) builder.add("debug", service.debugPort());
		if (service.runFile() != null) builder.add("artifactFile", new File(service.runFile()).getName());
		if (service.artifact().mainClass() != null) builder.add("withClassPath").add("mainClass", service.artifact().mainClass());
		if (service.artifact().classpathPrefix() != null) builder.add("dependencies", directoryFrame());
		if (service.requirements() != null && service.requirements().minMemory() > 0) builder.add("minMemory", service.requirements().minMemory());
		if (service.requirements() != null && service.requirements().maxMemory() > 0) builder.add("maxMemory", service.requirements().maxMemory());
		return builder;
	}

	/**
	 * Takes the second dash-separated part of the java-home folder name, so
	 * /usr/lib/jvm/java-17-openjdk gives 17; without java-home or a dash it uses the leading part
	 * of the running JVM's java.version, 17 for 17.0.2.
	 */
	private String javaVersion() {
		String[] name = javaHome != null ? new File(javaHome).getName().split("-") : new String[0];
		if (name.length > 1) return name[1];
		return System.getProperty("java.version").split("\\.")[0];
	}

	private Frame directoryFrame() {
		return new FrameBuilder("dependencies")
				.add("applicationsDirectory", applicationsDirectory.getAbsolutePath())
				.add("artifact", service.artifact().artifactId())
				.add("directory", service.artifact().classpathPrefix())
				.toFrame();
	}

	/**
	 * Builds one parameter frame per service parameter, in list order.
	 */
	private Frame[] parameters() {
		return service.parameterList().stream()
				.map(p -> new FrameBuilder("parameter").add("name", p.name()).add("value", p.value()).toFrame())
				.toArray(Frame[]::new);
	}

	/**
	 * updateSudoers replaces $serviceName; the trailing blank line separates blocks and is skipped
	 * by reduceByService.
	 */
	private String sudoersTemplate() {
		return "mitenix ALL= (root) NOPASSWD: /bin/systemctl start $serviceName\n" +
				"mitenix ALL= (root) NOPASSWD: /bin/systemctl stop $serviceName\n" +
				"mitenix ALL= (root) NOPASSWD: /bin/systemctl restart $serviceName\n" +
				"mitenix ALL= (root) NOPASSWD: /bin/systemctl status $serviceName\n\n";
	}
}
