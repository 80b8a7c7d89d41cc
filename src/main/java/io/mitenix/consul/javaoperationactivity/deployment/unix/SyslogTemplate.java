/*
 * Renders an rsyslog configuration for a frame typed syslog. It defines a string template named
 * mitenix that writes each raw message plus a newline. Messages whose program name is
 * user-artifact, the same value the service unit sets as SyslogIdentifier, are routed to
 * logsDirectory/artifact.log.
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

public class SyslogTemplate extends Template {

	@Override
	public List<Rule> ruleSet() {
		List<Rule> rules = new ArrayList<>();
		// For user deploy, artifact Shop and logs /var/log/apps, the filter is $programname ==
		// 'deploy-Shop' and the file is /var/log/apps/Shop.log, created with mode 0664 and owned
		// by user and group deploy.
		rules.add(rule().condition(Predicates.allTypes("syslog"))
				.output(Outputs.literal("template(\n\tname=\"mitenix\"\n\ttype=\"string\"\n\tstring=\"%rawmsg%\\n\"\n)\nif $programname == '"))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("-"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal("' then {\n  action(\n\ttype=\"omfile\"\n\ttemplate=\"mitenix\"\n\tFileCreateMode=\"0664\"\n\tFileGroup=\""))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("\"\n\tFileOwner=\""))
				.output(Outputs.placeholder("user"))
				.output(Outputs.literal("\"\n\tFile=\""))
				.output(Outputs.placeholder("logsDirectory"))
				.output(Outputs.literal("/"))
				.output(Outputs.placeholder("artifact"))
				.output(Outputs.literal(".log\"\n  )\n}")));
		return rules;
	}

	public String render(Object input) {
		return new Engine(this).render(input);
	}

	public String render(Object input, Map<String, Formatter> typeFormatters) {
		return new Engine(this).addAll(typeFormatters).render(input);
	}
}
