package io.mitenix.cosmos.datahub.messages.universe;

import com.google.gson.Gson;
import io.mitenix.alexandria.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the datahub's assertion of an observable: who asserts it (ss), its id and the
 * operations it offers.
 */
public abstract class ObservableAssertion extends Event {
	private final String ss;
	private final String id;
	private List<Operation> operationList = new ArrayList<>();

	protected ObservableAssertion(String ss, String id) {
		this.ss = ss;
		this.id = id;
	}

	public String id() {
		return id;
	}

	public List<Operation> operationList() {
		return operationList;
	}

	public ObservableAssertion operationList(List<Operation> operationList) {
		this.operationList = operationList;
		return this;
	}

	public static class Operation {
		private String name;
		private String activity;
		private List<Procedure> procedureList = new ArrayList<>();

		public String name() {
			return name;
		}

		public String activity() {
			return activity;
		}

		public Operation name(String name) {
			this.name = name;
			return this;
		}

		public Operation activity(String activity) {
			this.activity = activity;
			return this;
		}

		public Operation procedureList(List<Procedure> procedureList) {
			this.procedureList = procedureList;
			return this;
		}

		/**
		 * A text of all the operation holds, equal for equal operations.
		 */
		public String toMessage() {
			return new Gson().toJson(this);
		}

		public static class Procedure {
			private String name;
			private String returnType;
			private String description;
			private List<Parameter> parameterList = new ArrayList<>();

			public Procedure name(String name) {
				this.name = name;
				return this;
			}

			public Procedure returnType(String returnType) {
				this.returnType = returnType;
				return this;
			}

			public Procedure description(String description) {
				this.description = description;
				return this;
			}

			public Procedure parameterList(List<Parameter> parameterList) {
				this.parameterList = parameterList;
				return this;
			}

			public static class Parameter {
				private String name;
				private String type;

				public Parameter name(String name) {
					this.name = name;
					return this;
				}

				public Parameter type(String type) {
					this.type = type;
					return this;
				}
			}
		}
	}
}
