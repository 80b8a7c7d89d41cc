package io.mitenix.itrules.template;

import io.mitenix.itrules.Frame;
import io.mitenix.itrules.template.outputs.Outputs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Stand-in for the maker's template engine Rule: a condition on a frame and the placeholder that
 * triggers it, and the outputs it renders.
 */
public class Rule {
	private BiPredicate<Frame, String> condition;
	private final List<Outputs.Output> outputs = new ArrayList<>();

	public Rule condition(BiPredicate<Frame, String> condition) {
		this.condition = condition;
		return this;
	}

	public Rule output(Outputs.Output output) {
		outputs.add(output);
		return this;
	}

	public BiPredicate<Frame, String> condition() {
		return condition;
	}

	public List<Outputs.Output> outputs() {
		return outputs;
	}
}
