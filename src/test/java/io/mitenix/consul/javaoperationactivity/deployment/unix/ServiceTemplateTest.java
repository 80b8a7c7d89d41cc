/*
 * Renders the Unix service templates straight from itrules frames. unit() builds a frame typed
 * service holding every field a systemd unit uses. The tests add maxMemory, debug or postAction to
 * see which parts appear and which rule the frame's types select.
 */
package io.mitenix.consul.javaoperationactivity.deployment.unix;

import io.mitenix.itrules.Frame;
import io.mitenix.itrules.FrameBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceTemplateTest {

	private FrameBuilder unit() {
		Frame dependencies = new FrameBuilder("dependencies").add("applicationsDirectory", "/apps").add("artifact", "app").toFrame();
		return new FrameBuilder().add("artifact", "app").add("service", "ops-app").add("user", "ops")
				.add("applicationsDirectory", "/apps").add("java", "/jdk").add("javaVersion", "17").add("tmp", "/tmp")
				.add("managementPort", 10001).add("restart", "restart").add("artifactFile", "app-1.0.jar")
				.add("parameter", new Frame[]{
						new FrameBuilder("parameter").add("name", "a").add("value", "1").toFrame(),
						new FrameBuilder("parameter").add("name", "b").add("value", "2").toFrame()})
				.add("withClassPath").add("mainClass", "Main").add("dependencies", dependencies).add("service");
	}

	@Test
	void classpathFallsBackToDependencyAndMemoryOnlyWhenSet() {
		String unit = new ServiceTemplate().render(unit().toFrame());
		assertTrue(unit.contains(" -Dcom.sun.management.jmxremote.port=10001 "), unit);
		assertTrue(unit.contains(" -cp /apps/app/app-1.0.jar:/apps/app/dependency/* Main a=1 b=2\n"), unit);
		assertTrue(unit.contains("\nRestart=on-failure\nRestartSec=5\n"), unit);
		// Without maxMemory or debug, no -Xm option and no JDWP agent is rendered.
		assertFalse(unit.contains("-Xm") || unit.contains("jdwp"), unit);

		String withMemory = new ServiceTemplate().render(unit().add("maxMemory", 512).add("debug", 6000).toFrame());
		// maxMemory 512 renders -Xmx512m, and no -Xms appears because no initial memory was given.
		assertTrue(withMemory.contains(" -Xmx512m  -Djava.io.tmpdir=/tmp "), withMemory);
		assertFalse(withMemory.contains("-Xms"), withMemory);
		assertTrue(withMemory.contains("suspend=y,address=6000 -cp "), withMemory);
	}

	@Test
	void ruleOrderPicksTheTemplateByTheTypesTheFrameHolds() {
		// A frame with no withClassPath or mainClass renders the -jar form.
		FrameBuilder builder = new FrameBuilder().add("artifact", "app").add("applicationsDirectory", "/apps").add("artifactFile", "app-1.0.jar").add("service");
		assertTrue(new ServiceTemplate().render(builder.toFrame()).contains(" -jar /apps/app/app-1.0.jar "));
		// Adding the postAction type switches the output to the yum post-action line, so the
		// frame's types choose the rule.
		assertEquals("java-17-openjdk:in:/usr/bin/systemctl restart ops-app",
				new ServiceTemplate().render(unit().add("postAction").toFrame()));
	}
}
