package io.mitenix.cosmos.datahub.datamarts.master.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the datahub's master entity of a Java application observable.
 */
public class ApplicationJava {
	private final String id;
	private List<Observable.Operation> operationList = new ArrayList<>();

	public ApplicationJava(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public List<Observable.Operation> operationList() {
		return operationList;
	}

	public ApplicationJava operationList(List<Observable.Operation> operationList) {
		this.operationList = operationList;
		return this;
	}
}
