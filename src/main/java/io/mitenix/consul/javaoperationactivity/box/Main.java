/*
 * Starts the box from the command-line arguments and registers a shutdown hook that stops it when
 * the JVM exits.
 */
package io.mitenix.consul.javaoperationactivity.box;

public class Main {
	public static void main(String[] args) {
		JavaOperationActivityBox box = new JavaOperationActivityBox(args);
		box.start();
		// Registered only after start returns, so if start throws, no stop hook is set.
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
	}
}
