package io.mitenix.itrules;

/**
 * Stand-in for the maker's template engine Formatter: turns a placeholder's rendered text.
 */
public interface Formatter {
	String format(String text);
}
