/*
 * Registers this activity's three request handlers (deploy, debug, execute-procedure) with the
 * terminal service under activity-scoped keys, removes them again, and describes the same three
 * operations for publication. start and stop build identical keys, so stop removes what start
 * added as long as both run with the same activityID. Each handler receives the shared context and
 * store, so all of them read and write the same Service records.
 */
package io.mitenix.consul.javaoperationactivity.service;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.service.requests.DebugApplicationRequest;
import io.mitenix.consul.javaoperationactivity.service.requests.DeployApplicationRequest;
import io.mitenix.consul.javaoperationactivity.service.requests.ExecuteOperationRequest;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;

import java.util.List;

public class JavaOperationService {
	/**
	 * Joins activityID and a request ID into a service key; with activityID "a1" the deploy key is
	 * "a1#deploy".
	 */
	public static final String SEP = "#";
	/**
	 * Static lock shared by every instance; deploy requests synchronize on it, so within this
	 * class loader only one deployment runs at a time.
	 */
	public static final Object monitor = new Object();
	private final String activityID;
	private final Activity.Context context;
	private final Activity.Store store;

	public JavaOperationService(String activityID, Activity.Context context, Activity.Store store) {
		this.activityID = activityID;
		this.context = context;
		this.store = store;
	}

	public void start() {
		context.terminal().service().register(activityID + SEP + DeployApplicationRequest.ID, new DeployApplicationRequest(context, store));
		context.terminal().service().register(activityID + SEP + DebugApplicationRequest.ID, new DebugApplicationRequest(context, store));
		context.terminal().service().register(activityID + SEP + ExecuteOperationRequest.ID, new ExecuteOperationRequest(context, store));
	}

	public void stop() {
		// Any failure while unregistering is logged and swallowed; a failure on one key skips the
		// keys after it.
		try {
			context.terminal().service().unregister(activityID + SEP + DeployApplicationRequest.ID);
			context.terminal().service().unregister(activityID + SEP + DebugApplicationRequest.ID);
			context.terminal().service().unregister(activityID + SEP + ExecuteOperationRequest.ID);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	/**
	 * Operation names match the request IDs registered in start; the activity name is a fixed
	 * string rather than activityID.
	 */
	public static List<ObservableAssertion.Operation> activityOperations() {
		return List.of(
				new ObservableAssertion.Operation().name(DeployApplicationRequest.ID).activity("java-operation-activity"),
				new ObservableAssertion.Operation().name(DebugApplicationRequest.ID).activity("java-operation-activity"),
				new ObservableAssertion.Operation().name(ExecuteOperationRequest.ID).activity("java-operation-activity")
		);
	}
}
