package io.mitenix.alexandria.logger;

import java.util.logging.Level;

/**
 * Stand-in for the maker's library Logger: writes through java.util.logging's global logger.
 */
public class Logger {
	private static final java.util.logging.Logger logger = java.util.logging.Logger.getGlobal();

	public static void info(String message) {
		logger.info(message);
	}

	public static void debug(String message) {
		logger.fine(message);
	}

	public static void error(String message) {
		logger.severe(message);
	}

	public static void error(Throwable throwable) {
		logger.log(Level.SEVERE, throwable.toString(), throwable);
	}
}
