package io.mitenix.cosmos.datahub.messages.universe;

/**
 * Stand-in for the datahub's assertion of a Java application observable.
 */
public class ApplicationJavaAssertion extends ObservableAssertion {
	public ApplicationJavaAssertion(String ss, String id) {
		super(ss, id);
	}
}
