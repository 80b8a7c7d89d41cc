/*
 * Box configuration built from command-line arguments, with a home directory taken from the "home"
 * argument or else from the user.home system property.
 */
package io.mitenix.consul.javaoperationactivity.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

public class JavaOperationActivityConfiguration extends BoxConfiguration {
    public JavaOperationActivityConfiguration(String[] args) {
        super(args);
    }

    public File home() {
        return new File(this.args.getOrDefault("home", System.getProperty("user.home")));
    }
}
