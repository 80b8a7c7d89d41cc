package io.mitenix.itrules.template.condition.predicates;

import io.mitenix.itrules.Frame;

import java.util.List;
import java.util.function.BiPredicate;

/**
 * Stand-in for the maker's template engine conditions, tested on a frame and the name of the
 * placeholder it is rendered for (null at the top).
 */
public class Predicates {

	public static BiPredicate<Frame, String> allTypes(String... types) {
		return (frame, trigger) -> frame.types().containsAll(List.of(types));
	}

	public static BiPredicate<Frame, String> trigger(String name) {
		return (frame, trigger) -> name.equals(trigger);
	}
}
