/*
 * Defines the wrapper configuration text as rules for the itrules engine and renders a frame
 * through them. One rule matches the frame of type wrapper and emits the whole file, filling
 * placeholders from that frame's keys. A second rule turns each nested frame of type parameter
 * into one application parameter line. Both render methods build a fresh Engine over these rules
 * on every call, and one of them first registers extra formatters.
 */
package io.mitenix.consul.javaoperationactivity.deployment.windows;

import io.mitenix.itrules.Engine;
import io.mitenix.itrules.Formatter;
import io.mitenix.itrules.template.Rule;
import io.mitenix.itrules.template.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static io.mitenix.itrules.template.condition.predicates.Predicates.*;
import static io.mitenix.itrules.template.outputs.Outputs.*;

/**
 * Holds no state; all output text lives in the rules. Renaming a key therefore means changing it
 * both here and in the FrameBuilder calls of WindowsServiceGenerator.
 */
public class WrapperConfTemplate extends Template {

	/**
	 * A new list is built on each call. The wrapper rule covers the root frame, and the parameter
	 * rule handles the frames listed under that frame's parameter key.
	 */
	@Override
	public List<Rule> ruleSet() {
		List<Rule> rules = new ArrayList<>();
		rules.add(rule().condition(allTypes("wrapper"))
				.output(literal("# wrapper.debug=TRUE\n" +
						"set.default.APP_NAME="))
				.output(placeholder("service")).output(literal("\n" +
						"set.default.APP_SERVICE_NAME="))
				.output(placeholder("service"))
				.output(literal("\n" +
						"set.default.APP_HOME=..\n" +
						"set.default.APP_BASE=..\n" +
						"wrapper.working.dir=%APP_HOME%\n" +
						"\n" +
						"# Java Application\n" +
						"wrapper.java.command="))
				.output(placeholder("java"))
				.output(literal("\\bin\\java\n" +
						"\n" +
						"# Java Main class.  This class must implement the WrapperListener interface\n" +
						"#  or guarantee that the WrapperManager class is initialized.  Helper\n" +
						"#  classes are provided to do this for you.  See the Integration section\n" +
						"#  of the documentation for details.\n" +
						"wrapper.java.mainclass=org.tanukisoftware.wrapper.WrapperSimpleApp\n" +
						"\n" +
						"# Java Classpath (include wrapper.jar)  Add class path elements as\n" +
						"#  needed starting from 1\n" +
						"wrapper.java.classpath.1=%APP_HOME%/wrapper.jar\n" +
						"wrapper.java.classpath.2=%APP_HOME%/")).
				output(placeholder("artifactFile")).
				output(literal(".jar\n")).
				output(expression()
						.output(literal("wrapper.java.classpath.3=%APP_HOME%/"))
						.output(placeholder("classpathDirectory"))).
				output(literal("\n" +
						"\n" +
						"\n" +
						"# Java Library Path (location of Wrapper.DLL or libwrapper.so)\n" +
						"wrapper.java.library.path.1=%APP_HOME%/win64\n" +
						"\n" +
						"# Java Additional Parameters\n" +
						"# note that n is the parameter number starting from 1.\n" +
						"wrapper.java.additional.1=-Dfile.encoding=UTF-8\n" +
						"wrapper.java.additional.2=--add-opens=java.base/java.nio=ALL-UNNAMED\n" +
						"wrapper.java.additional.3=--add-opens=java.base/java.lang=ALL-UNNAMED\n"))
				.output(expression().output(literal("wrapper.java.additional.4=-Dcom.sun.management.jmxremote")).output(literal("\n"))
						.output(literal("wrapper.java.additional.5=-Djava.rmi.server.hostname=127.0.0.1")).output(literal("\n"))
						.output(literal("wrapper.java.additional.6=-Dcom.sun.management.jmxremote.port=")).output(placeholder("managementPort")).output(literal("\n"))
						.output(literal("wrapper.java.additional.7=-Dcom.sun.management.jmxremote.rmi.port=")).output(placeholder("managementPort")).output(literal("\n"))
						.output(literal("wrapper.java.additional.8=-Dcom.sun.management.jmxremote.authenticate=false")).output(literal("\n"))
						.output(literal("wrapper.java.additional.9=-Dcom.sun.management.jmxremote.ssl=false")).output(literal("\n"))
						.output(literal("wrapper.java.additional.10=-Dcom.sun.management.jmxremote.local.only=true")).output(literal("\n"))
						.output(literal("wrapper.java.additional.11=-Dorg.tanukisoftware.wrapper.WrapperManager.mbean=TRUE")).output(literal("\n"))
				).
				output(literal("\n\n" +
						"# Uncomment to enable remote debugging\n" +
						"#wrapper.java.additional.n=-Xdebug -Xnoagent -Djava.compiler=NONE\n")).
				output(expression().output(literal("wrapper.java.additional.12=-Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=")).output(placeholder("debug"))).
				output(literal("\n\n")).
				output(expression().output(literal("wrapper.java.initmemory=")).output(placeholder("minMemory"))).
				output(literal("\n")).
				output(expression().output(literal("wrapper.java.maxmemory=")).output(placeholder("maxMemory"))).
				output(literal("\n\n" +
						"# Application parameters.  Add parameters as needed starting from 1\n" +
						"wrapper.app.parameter.1=")).output(placeholder("mainClass")).
				output(literal("\n")).
				output(placeholder("parameter").multiple("\n")).
				output(literal("\n\n" +
						"#********************************************************************\n" +
						"# Wrapper Logging Properties\n" +
						"#********************************************************************\n" +
						"# Format of output for the console.  (See docs for formats)\n" +
						"wrapper.console.format=PM\n" +
						"\n" +
						"# Log Level for console output.  (See docs for log levels)\n" +
						"wrapper.console.loglevel=INFO\n" +
						"\n" +
						"# Log file to use for wrapper output logging.\n" +
						"wrapper.logfile=")).
				output(placeholder("logsDirectory")).
				output(literal("\\")).
				output(placeholder("artifact")).
				output(literal(".log\n" +
						"\n" +
						"wrapper.logfile.format=M\n" +
						"wrapper.logfile.loglevel=INFO\n" +
						"\n" +
						"# Maximum size that the log file will be allowed to grow to before\n" +
						"#  the log is rolled. Size is specified in bytes.  The default value\n" +
						"#  of 0, disables log rolling.  May abbreviate with the 'k' (kb) or\n" +
						"#  'm' (mb) suffix.  For example: 10m = 10 megabytes.\n" +
						"wrapper.logfile.maxsize=50m\n" +
						"\n" +
						"# Maximum number of rolled log files which will be allowed before old\n" +
						"#  files are deleted.  The default value of 0 implies no limit.\n" +
						"wrapper.logfile.maxfiles=1\n" +
						"\n" +
						"# Log Level for sys/event log output.  (See docs for log levels)\n" +
						"wrapper.syslog.loglevel=NONE\n" +
						"\n" +
						"#********************************************************************\n" +
						"# Wrapper Windows Properties\n" +
						"#********************************************************************\n" +
						"# Title to use when running as a console\n" +
						"wrapper.console.title=%APP_NAME%\n" +
						"\n" +
						"#********************************************************************\n" +
						"# Wrapper Windows NT/2000/XP Service Properties\n" +
						"#********************************************************************\n" +
						"# WARNING - Do not modify any of these properties when an application\n" +
						"#  using this configuration file has been installed as a service.\n" +
						"#  Please uninstall the service before modifying this section.  The\n" +
						"#  service can then be reinstalled.\n" +
						"\n" +
						"# Name of the service\n" +
						"wrapper.ntservice.name=%APP_NAME%\n" +
						"\n" +
						"# Display name of the service\n" +
						"wrapper.ntservice.displayname=%APP_SERVICE_NAME%\n" +
						"\n" +
						"# Description of the service\n" +
						"wrapper.ntservice.description=%APP_NAME%\n" +
						"\n" +
						"# Service dependencies.  Add dependencies as needed starting from 1\n" +
						"wrapper.ntservice.dependency.1=\n" +
						"\n" +
						"# Mode in which the service is installed.  AUTO_START or DEMAND_START\n" +
						"wrapper.ntservice.starttype=AUTO_START\n" +
						"\n" +
						"# Allow the service to interact with the desktop.\n" +
						"wrapper.ntservice.interactive=false")));
		// Each parameter frame becomes one line, with name and value joined by = inside quotes.
		// Index 2, name port and value 8080 give wrapper.app.parameter.2="port=8080". The wrapper
		// rule joins these lines with newlines after the main class line in slot 1, so indices
		// must continue from 2.
		rules.add(rule().condition(trigger("parameter"))
				.output(literal("wrapper.app.parameter."))
				.output(placeholder("index"))
				.output(literal("=\""))
				.output(placeholder("name"))
				.output(literal("="))
				.output(placeholder("value"))
				.output(literal("\"")));
		return rules;
	}

	/**
	 * A new Engine is built over this template on each call, so nothing carries over between
	 * renders.
	 */
	public String render(Object object) {
		return new Engine(this).render(object);
	}

	/**
	 * Works like render, but adds the given formatters to the engine before rendering.
	 */
	public String render(Object object, Map<String, Formatter> formatters) {
		return new Engine(this).addAll(formatters).render(object);
	}
}
