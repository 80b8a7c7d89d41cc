/*
 * Quartz job that compares the operations each running service exposes with those recorded for it
 * in the master datamart and publishes an assertion when they differ. execute reads the context
 * and store that Sentinels put into the job data map and runs RefreshOperationsAction over every
 * stored service. For each running service that has an ApplicationJava record with id
 * hostName.identifier, it builds the activity operations, fills "execute-procedure" with the
 * procedures queried from the application, and compares them by activity and name and by
 * serialized message. On a difference it publishes the new operations together with the recorded
 * operations of other activities.
 */
package io.mitenix.consul.javaoperationactivity.sentinels;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.javaoperationactivity.box.schemas.Service;
import io.mitenix.consul.javaoperationactivity.operation.JavaApplicationConnector;
import io.mitenix.consul.javaoperationactivity.operation.ServiceController;
import io.mitenix.consul.javaoperationactivity.service.JavaOperationService;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;

public class ScheduleRefreshOperationsSentinel implements ScheduledTrigger {

	/**
	 * Exceptions are only logged, so a failing run does not stop later firings.
	 */
	public void execute(JobExecutionContext context) {
		try {
			new RefreshOperationsAction((Activity.Context) context.getMergedJobDataMap().get("context"), (Activity.Store) context.getMergedJobDataMap().get("store")).execute();
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}


	public static class RefreshOperationsAction {
		private final Activity.Context context;
		private final Activity.Store store;
		private final ServiceController controller;

		public RefreshOperationsAction(Activity.Context context, Activity.Store store) {
			this.context = context;
			this.store = store;
			this.controller = new ServiceController(context, store);
		}

		/**
		 * Holds the shared monitor so a refresh cannot interleave with other operations that lock
		 * it. One failure aborts the rest of the key loop, but per-service errors are caught
		 * inside updateObservable.
		 */
		public void execute() {
			synchronized (JavaOperationService.monitor) {
				try {
					// Each store key is read back as a Service.
					store.keys().forEach(k -> updateObservable(store.get(k, Service.class)));
				} catch (Throwable e) {
					Logger.error(e.getMessage());
				}
			}
		}

		private void updateObservable(Service service) {
			try {
				// Stopped services are skipped and their recorded operations stay as they are.
				if (!controller.isRunning(service)) return;
				ApplicationJava javaApp = context.terminal().master().applicationJavas()
						.filter(a -> (context.hostName() + "." + service.identifier()).equals(a.id())).findFirst().orElse(null);
				if (javaApp == null) return;
				List<ObservableAssertion.Operation> operations = operations(service);
				if (!equals(operations, javaApp.operationList()))
					context.terminal().publish(map(service, operations, javaApp.operationList()));
			} catch (Exception e) {
				Logger.error(e.getMessage());
			}
		}

		private List<ObservableAssertion.Operation> operations(Service service) {
			List<ObservableAssertion.Operation.Procedure> procedures = new JavaApplicationConnector(context.system()).proceduresOf(service);
			List<ObservableAssertion.Operation> operations = JavaOperationService.activityOperations();
			// get() throws when no operation is named "execute-procedure"; updateObservable
			// catches and logs it.
			operations.stream().filter(o -> o.name().equals("execute-procedure")).findFirst().get().procedureList(procedures);
			return operations;
		}

		/**
		 * Returns true when every new operation has a recorded counterpart with an identical
		 * message; extra recorded operations, such as those of other activities, do not make the
		 * lists unequal.
		 */
		private boolean equals(List<ObservableAssertion.Operation> operations, List<Observable.Operation> currentOperations) {
			// Keys look like "activity##name". A repeated key in the recorded list makes toMap
			// throw, which updateObservable logs.
			Map<String, Observable.Operation> operationsByName = currentOperations.stream().collect(Collectors.toMap(k -> k.activity() + "##" + k.name(), k -> k));
			for (ObservableAssertion.Operation operation : operations) {
				String key = operation.activity() + "##" + operation.name();
				if (operationsByName.containsKey(key) && toString(operationsByName.get(key)).equals(operation.toMessage().toString()))
					continue;
				return false;
			}
			return true;
		}

		private String toString(Observable.Operation operation) {
			return assertionOf(operation).toMessage().toString();
		}

		private ObservableAssertion.Operation assertionOf(Observable.Operation operation) {
			// A recorded operation without procedures gets an empty list, so its serialized form
			// is built the same way as one with procedures.
			List<ObservableAssertion.Operation.Procedure> procedures = operation.procedureList() == null ? Collections.emptyList() : procedures(operation);
			ObservableAssertion.Operation assertion = new ObservableAssertion.Operation().name(operation.name()).activity(operation.activity());
			if (procedures != null) assertion.procedureList(procedures);
			return assertion;
		}

		private List<ObservableAssertion.Operation.Procedure> procedures(Observable.Operation operation) {
			return operation.procedureList().stream().map(this::procedureOf).toList();
		}

		private ObservableAssertion.Operation.Procedure procedureOf(Observable.Operation.Procedure p) {
			ObservableAssertion.Operation.Procedure procedure = new ObservableAssertion.Operation.Procedure().name(p.name()).returnType(p.returnType()).description(p.description());
			if (p.parameterList() != null)
				procedure.parameterList(map(p.parameterList()));
			return procedure;
		}

		private List<ObservableAssertion.Operation.Procedure.Parameter> map(List<Observable.Operation.Procedure.Parameter> parameters) {
			return parameters.stream().map(p -> new ObservableAssertion.Operation.Procedure.Parameter().name(p.name()).type(p.type())).toList();
		}

		/**
		 * Recorded operations of "java-operation-activity" are replaced by the new list, while
		 * those of other activities are converted and kept. The assertion id is prefixed with the
		 * observer name.
		 */
		private Event map(Service service, List<ObservableAssertion.Operation> operations, List<Observable.Operation> currentOperations) {
			String id = context.hostName() + "." + service.identifier();
			ArrayList<ObservableAssertion.Operation> list = new ArrayList<>(operations);
			list.addAll(currentOperations.stream().filter(o -> !o.activity().equals("java-operation-activity")).map(this::assertionOf).toList());
			return new ApplicationJavaAssertion(context.observer() + "." + id, id)
					.operationList(list);
		}
	}
}
