/*
 * Defines the itrules rule set that renders a systemd unit for a Java service, plus a one-line
 * package post-action that restarts it. A frame typed postAction yields the action line. A frame
 * typed service yields the unit, using the -cp variant when the frame also carries withClassPath
 * and the -jar variant otherwise. Two trigger rules render the nested parameter and dependencies
 * frames inside the unit. Both render methods build a fresh Engine over this template; the second
 * one first registers the given formatters.
 */
package io.mitenix.consul.javaoperationactivity.deployment.unix;

import io.mitenix.itrules.Engine;
import io.mitenix.itrules.Formatter;
import io.mitenix.itrules.template.Rule;
import io.mitenix.itrules.template.Template;
import io.mitenix.itrules.template.condition.predicates.Predicates;
import io.mitenix.itrules.template.outputs.Outputs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceTemplate extends Template {

	@Override
	public List<Rule> ruleSet() {
		List<Rule> rules = new ArrayList<>();
		// For javaVersion 17 and service deploy-shop this yields
		// java-17-openjdk:in:/usr/bin/systemctl restart deploy-shop, a line in
		// package:state:command form written to the post-action file.
		rules.add(rule().condition(Predicates.allTypes("postAction"))
				.output(Outputs.literal("java-"))
				.output(Outputs.placeholder("javaVersion"))
				.output(Outputs.literal("-openjdk:in:/usr/bin/systemctl restart "))
				.output(Outputs.placeholder("service")));
		rules.add(rule().condition(Predicates.allTypes("service", "withClassPath"))
				.output(Outputs.literal("[Unit]\nDescription="))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal(" service\nAfter=syslog.target\nAfter=network.target\n\n[Service]\nUser="))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("\nWorkingDirectory="))
				.output(Outputs.placeholder("applicationsDirectory"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("\nExecStart="))
				.output(Outputs.placeholder("java"))
				.output(Outputs.literal("/bin/java -Dfile.encoding=UTF-8 -XX:+ExitOnOutOfMemoryError --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED"))
				.output(Outputs.expression().output(Outputs.literal(" -Xms")).output(Outputs.placeholder("minMemory")).output(Outputs.literal("m ")))
				.output(Outputs.expression().output(Outputs.literal(" -Xmx")).output(Outputs.placeholder("maxMemory")).output(Outputs.literal("m ")))
				.output(Outputs.literal(" -Djava.io.tmpdir="))
				.output(Outputs.placeholder("tmp"))
				.output(Outputs.literal(" -Dcom.sun.management.jmxremote -Djava.rmi.server.hostname=127.0.0.1 -Dcom.sun.management.jmxremote.port="))
				.output(Outputs.placeholder("managementPort"))
				.output(Outputs.literal(" -Dcom.sun.management.jmxremote.rmi.port="))
				.output(Outputs.placeholder("managementPort"))
				.output(Outputs.literal(" -Dcom.sun.management.jmxremote.local.only=true -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false -XX:+StartAttachListener "))
				.output(Outputs.expression().output(Outputs.literal("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=")).output(Outputs.placeholder("debug")))
				.output(Outputs.literal(" -cp "))
				.output(Outputs.placeholder("applicationsDirectory"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifactFile"))
				.output(Outputs.expression().output(Outputs.placeholder("dependencies")))
				.output(Outputs.literal(" "))
				.output(Outputs.placeholder("mainClass"))
				.output(Outputs.literal(" "))
				.output(Outputs.placeholder("parameter").multiple(" "))
				.output(Outputs.literal("\nType=simple\nStandardOutput=syslog\nStandardError=syslog\nSyslogIdentifier="))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("-"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("\n"))
				.output(Outputs.expression().output(Outputs.placeholder("restart", "firstUpperCase")).output(Outputs.literal("=on-failure")))
				.output(Outputs.literal("\n"))
				.output(Outputs.expression().output(Outputs.placeholder("restart", "firstUpperCase")).output(Outputs.literal("Sec=5")))
				.output(Outputs.literal("\n\n[Install]\nWantedBy=multi-user.target")));
		// Plain variant, for frames typed service without withClassPath: ExecStart runs -jar
		// applicationsDirectory/artifact/artifactFile and has no main class or dependencies. In
		// both variants the -Xms and -Xmx flags sit in expressions with minMemory and maxMemory.
		// The generator adds those values only when the requirement is above zero, and the m
		// suffix reads them as megabytes.
		rules.add(rule().condition(Predicates.allTypes("service"))
				.output(Outputs.literal("[Unit]\nDescription="))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal(" service\nAfter=syslog.target\nAfter=network.target\n\n[Service]\nUser="))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("\nWorkingDirectory="))
				.output(Outputs.placeholder("applicationsDirectory"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("\nExecStart="))
				.output(Outputs.placeholder("java"))
				.output(Outputs.literal("/bin/java -Dfile.encoding=UTF-8 -XX:+ExitOnOutOfMemoryError --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED "))
				.output(Outputs.expression().output(Outputs.literal("-Xms")).output(Outputs.placeholder("minMemory")).output(Outputs.literal("m ")))
				.output(Outputs.expression().output(Outputs.literal("-Xmx")).output(Outputs.placeholder("maxMemory")).output(Outputs.literal("m ")))
				.output(Outputs.literal("-Djava.io.tmpdir="))
				.output(Outputs.placeholder("tmp"))
				.output(Outputs.literal(" -Dcom.sun.management.jmxremote -Djava.rmi.server.hostname=127.0.0.1 -Dcom.sun.management.jmxremote.port="))
				.output(Outputs.placeholder("managementPort"))
				.output(Outputs.literal(" -Dcom.sun.management.jmxremote.rmi.port="))
				.output(Outputs.placeholder("managementPort"))
				.output(Outputs.literal(" -Dcom.sun.management.jmxremote.local.only=true -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false -XX:+StartAttachListener "))
				.output(Outputs.expression().output(Outputs.literal("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=")).output(Outputs.placeholder("debug")))
				.output(Outputs.literal(" -jar "))
				.output(Outputs.placeholder("applicationsDirectory"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifactFile"))
				.output(Outputs.literal(" "))
				.output(Outputs.placeholder("parameter").multiple(" "))
				.output(Outputs.literal("\nType=simple\nStandardOutput=syslog\nStandardError=syslog\nSyslogIdentifier="))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("-"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("\n"))
				.output(Outputs.expression().output(Outputs.placeholder("restart", "firstUpperCase")).output(Outputs.literal("=on-failure")))
				.output(Outputs.literal("\n"))
				.output(Outputs.expression().output(Outputs.placeholder("restart", "firstUpperCase")).output(Outputs.literal("Sec=5")))
				.output(Outputs.literal("\n\n[Install]\nWantedBy=multi-user.target")));
		// Renders each parameter frame as name=value; the service rules join several with single
		// spaces through multiple, so port=8080 and env=prod become port=8080 env=prod.
		rules.add(rule().condition(Predicates.trigger("parameter"))
				.output(Outputs.placeholder("name"))
				.output(Outputs.literal("="))
				.output(Outputs.placeholder("value")));
		rules.add(rule().condition(Predicates.trigger("dependencies"))
				.output(Outputs.literal(":"))
				.output(Outputs.placeholder("applicationsDirectory"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("/"))
				.output(Outputs.expression()
						.output(Outputs.placeholder("directory"))
						.next(Outputs.expression().output(Outputs.literal("dependency"))))
				.output(Outputs.literal("/*")));
		return rules;
	}

	/**
	 * Creates a new Engine on every call.
	 */
	public String render(Object input) {
		return new Engine(this).render(input);
	}

	/**
	 * Same as render(Object), but first registers all given formatters on the engine.
	 */
	public String render(Object input, Map<String, Formatter> typeFormatters) {
		return new Engine(this).addAll(typeFormatters).render(input);
	}
}
