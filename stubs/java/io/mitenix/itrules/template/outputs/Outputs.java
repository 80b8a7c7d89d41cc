package io.mitenix.itrules.template.outputs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's template engine outputs: literals, placeholders and expressions.
 */
public class Outputs {

	public interface Output {
	}

	public static Literal literal(String text) {
		return new Literal(text);
	}

	public static Placeholder placeholder(String name, String... formatters) {
		return new Placeholder(name, formatters);
	}

	public static Expression expression() {
		return new Expression();
	}

	public record Literal(String text) implements Output {
	}

	public static class Placeholder implements Output {
		private final String name;
		private final String[] formatters;
		private String separator = "";

		private Placeholder(String name, String[] formatters) {
			this.name = name;
			this.formatters = formatters;
		}

		public Placeholder multiple(String separator) {
			this.separator = separator;
			return this;
		}

		public String name() {
			return name;
		}

		public String[] formatters() {
			return formatters;
		}

		public String separator() {
			return separator;
		}
	}

	public static class Expression implements Output {
		private final List<Output> outputs = new ArrayList<>();
		private Expression next;

		public Expression output(Output output) {
			outputs.add(output);
			return this;
		}

		public Expression next(Expression next) {
			this.next = next;
			return this;
		}

		public List<Output> outputs() {
			return outputs;
		}

		public Expression next() {
			return next;
		}
	}
}
