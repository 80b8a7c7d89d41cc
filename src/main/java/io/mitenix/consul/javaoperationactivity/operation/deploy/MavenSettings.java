/*
 * Supplies Maven settings from the user's home folder. A read or parse failure is logged rather
 * than thrown, so callers always receive a Settings object.
 */
package io.mitenix.consul.javaoperationactivity.operation.deploy;

import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.maven.settings.Settings;
import org.apache.maven.settings.io.xpp3.SettingsXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class MavenSettings {

	/**
	 * The user's ~/.m2/settings.xml; an empty Settings when there is none or it cannot be read.
	 */
	public static Settings settings() {
		// The path is user.home joined with .m2 and settings.xml using the platform separator, for
		// example /home/ops/.m2/settings.xml on Linux.
		File file = new File(System.getProperty("user.home"), ".m2" + File.separator + "settings.xml");
		if (!file.exists()) return new Settings();
		try (Reader reader = new FileReader(file)) {
			return new SettingsXpp3Reader().read(reader);
		} catch (IOException | XmlPullParserException e) {
			Logger.error(e);
			return new Settings();
		}
	}
}
