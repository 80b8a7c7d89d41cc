package io.mitenix.alexandria.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.LogRecord;

/**
 * Stand-in for the maker's library log Formatter: one line a record, then the stack trace if any.
 */
public class Formatter extends java.util.logging.Formatter {
	@Override
	public String format(LogRecord record) {
		String line = Instant.ofEpochMilli(record.getMillis()) + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
		if (record.getThrown() == null) return line;
		StringWriter trace = new StringWriter();
		record.getThrown().printStackTrace(new PrintWriter(trace));
		return line + trace;
	}
}
