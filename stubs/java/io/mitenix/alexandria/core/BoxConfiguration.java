package io.mitenix.alexandria.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's library BoxConfiguration: the program's key=value arguments.
 */
public class BoxConfiguration {
	protected final Map<String, String> args = new HashMap<>();

	public BoxConfiguration(String[] args) {
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (equals > 0) this.args.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
	}
}
