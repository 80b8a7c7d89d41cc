package io.mitenix.itrules.template;

import java.util.List;

/**
 * Stand-in for the maker's template engine Template: an ordered set of rules.
 */
public abstract class Template {
	public abstract List<Rule> ruleSet();

	protected Rule rule() {
		return new Rule();
	}
}
