package io.mitenix.alexandria.core;

/**
 * Stand-in for the maker's library Box: a program part with start and stop phases, optionally
 * owned by another box whose phases run first.
 */
public abstract class Box {
	protected Box owner;

	public abstract BoxConfiguration configuration();

	public abstract Box put(Object o);

	public abstract void beforeStart();

	public abstract Box start();

	public abstract void startServices();

	public abstract void afterStart();

	public abstract void beforeStop();

	public abstract void stop();

	public abstract void stopServices();

	public abstract void afterStop();
}
