package io.mitenix.alexandria.event;

/**
 * Stand-in for the maker's library Event: what an activity publishes to the datahub.
 */
public abstract class Event {
}
