package io.mitenix.cosmos.datahub.datamarts.master.entities;

import java.util.List;

/**
 * Stand-in for the datahub's master entity Observable: the operations that an observable offers,
 * as the master knows them.
 */
public class Observable {

	public static class Operation {
		private String activity;
		private String name;
		private List<Procedure> procedureList;

		public String activity() {
			return activity;
		}

		public String name() {
			return name;
		}

		public List<Procedure> procedureList() {
			return procedureList;
		}

		public static class Procedure {
			private String name;
			private String returnType;
			private String description;
			private List<Parameter> parameterList;

			public String name() {
				return name;
			}

			public String returnType() {
				return returnType;
			}

			public String description() {
				return description;
			}

			public List<Parameter> parameterList() {
				return parameterList;
			}

			public static class Parameter {
				private String name;
				private String type;

				public String name() {
					return name;
				}

				public String type() {
					return type;
				}
			}
		}
	}
}
