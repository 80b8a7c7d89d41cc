package io.mitenix.alexandria;

/**
 * Stand-in for the maker's library Resource type; the activity only names it.
 */
public class Resource {
}
