package io.mitenix.itrules;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's template engine Frame: the types a frame has and its slots, each a
 * String, a number, a Frame or a Frame[].
 */
public record Frame(Set<String> types, Map<String, Object> slots) {

	/**
	 * A slot has a value when it is set, and for a Frame[] when that holds a frame.
	 */
	public boolean has(String slot) {
		Object value = slots.get(slot);
		return value != null && !(value instanceof Frame[] frames && frames.length == 0);
	}
}
