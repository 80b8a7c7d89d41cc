/*
 * Handles debug requests for a stored service. The "observable" message parameter is used directly
 * as the store key, the Service found there is handed to ServiceController.debug, and its boolean
 * outcome becomes the request result. isAvailable offers the request only for a known service that
 * is not already in Debug status.
 */
package io.mitenix.consul.javaoperationactivity.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.operation.ServiceController;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

public class DebugApplicationRequest implements RequestAttendant {
	public static final String ID = "debug";
	private final Activity.Context context;
	private final Activity.Store store;

	public DebugApplicationRequest(Activity.Context context, Activity.Store store) {
		this.context = context;
		this.store = store;
	}

	@Override
	public String id() {
		return ID;
	}

	@Override
	public RequestResult responseTo(Message request) {
		try {
			final Service service = store.get(parameter(request, "observable"), Service.class);
			// A missing service is reported as a failed result rather than an exception; only JMS
			// read errors reach the catch below.
			if (service == null) return new RequestResult(false, "Service not found");
			return new RequestResult(new ServiceController(context, store).debug(service), "");
		} catch (JMSException e) {
			Logger.error(e);
			return new RequestResult(false, e.getMessage());
		}
	}

	@Override
	public boolean isAvailable(Message message) {
		try {
			final Service service = store.get(parameter(message, "observable"), Service.class);
			// Any error, such as a parameter that cannot be read or a null status, makes the
			// request unavailable instead of propagating.
			return service != null && !isDebugging(service);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}

	private boolean isDebugging(Service service) {
		return service.status().equals(Service.Status.Debug);
	}
}
