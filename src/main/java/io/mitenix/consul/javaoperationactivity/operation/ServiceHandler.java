/*
 * Lifecycle operations that each platform-specific service handler implements for one service.
 */
package io.mitenix.consul.javaoperationactivity.operation;

public interface ServiceHandler {
	void reload() throws Exception;
	int start() throws Exception;
	int debug() throws Exception;
	void stop();
	boolean isRunning();
	int exitValue();
}
