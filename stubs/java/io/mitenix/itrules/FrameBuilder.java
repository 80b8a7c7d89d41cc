package io.mitenix.itrules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's template engine FrameBuilder. toFrame() takes what the builder holds
 * then; later additions do not reach frames already built.
 */
public class FrameBuilder {
	private final Set<String> types = new HashSet<>();
	private final Map<String, Object> slots = new HashMap<>();

	public FrameBuilder(String... types) {
		this.types.addAll(List.of(types));
	}

	public FrameBuilder add(String type) {
		types.add(type);
		return this;
	}

	/**
	 * A null value leaves the slot without value.
	 */
	public FrameBuilder add(String slot, Object value) {
		if (value != null) slots.put(slot, value);
		return this;
	}

	public Frame toFrame() {
		return new Frame(Set.copyOf(types), Map.copyOf(slots));
	}
}
