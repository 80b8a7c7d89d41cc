package io.mitenix.itrules;

import io.mitenix.itrules.template.Rule;
import io.mitenix.itrules.template.Template;
import io.mitenix.itrules.template.outputs.Outputs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the maker's template engine: renders a frame with the first rule whose condition
 * holds. A placeholder renders its slot (a Frame through the rules, triggered by the placeholder's
 * name; a Frame[] each, joined by its separator; a missing slot as nothing), then its formatters.
 * An expression renders only when every placeholder in it has a value, otherwise its next one.
 */
public class Engine {
	private final List<Rule> rules;
	private final Map<String, Formatter> formatters = new HashMap<>();

	public Engine(Template template) {
		this.rules = template.ruleSet();
		formatters.put("firstUpperCase", text -> text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1));
	}

	public Engine addAll(Map<String, Formatter> formatters) {
		this.formatters.putAll(formatters);
		return this;
	}

	public String render(Object input) {
		return render((Frame) input, null);
	}

	private String render(Frame frame, String trigger) {
		return rules.stream().filter(r -> r.condition().test(frame, trigger)).findFirst()
				.map(r -> render(r.outputs(), frame)).orElse("");
	}

	private String render(List<Outputs.Output> outputs, Frame frame) {
		return outputs.stream().map(o -> render(o, frame)).collect(Collectors.joining());
	}

	private String render(Outputs.Output output, Frame frame) {
		if (output instanceof Outputs.Literal literal) return literal.text();
		if (output instanceof Outputs.Expression expression) {
			boolean complete = expression.outputs().stream().noneMatch(o -> o instanceof Outputs.Placeholder p && !frame.has(p.name()));
			if (complete) return render(expression.outputs(), frame);
			return expression.next() == null ? "" : render(expression.next(), frame);
		}
		Outputs.Placeholder placeholder = (Outputs.Placeholder) output;
		Object value = frame.slots().get(placeholder.name());
		String text;
		if (value instanceof Frame[] frames)
			text = Arrays.stream(frames).map(f -> render(f, placeholder.name())).collect(Collectors.joining(placeholder.separator()));
		else if (value instanceof Frame inner) text = render(inner, placeholder.name());
		else text = value == null ? "" : value.toString();
		for (String formatter : placeholder.formatters()) text = formatters.get(formatter).format(text);
		return text;
	}
}
