/*
 * Serializable outcome of an operation with chaining setters; success starts false, so a result
 * reports success only when success(true) is set.
 */
package io.mitenix.consul.javaoperationactivity.box.schemas;

import java.io.Serializable;

public class OperationResult implements Serializable {

	private Boolean success = false;
	private String remarks;
	/**
	 * Starts false; like success, it is a Boolean wrapper, so a setter given null makes the getter
	 * return null.
	 */
	private Boolean remarksIsFile = false;

	public Boolean success() {
		return this.success;
	}

	public String remarks() {
		return this.remarks;
	}

	public Boolean remarksIsFile() {
		return this.remarksIsFile;
	}

	public OperationResult success(Boolean success) {
		this.success = success;
		return this;
	}

	public OperationResult remarks(String remarks) {
		this.remarks = remarks;
		return this;
	}

	public OperationResult remarksIsFile(Boolean remarksIsFile) {
		this.remarksIsFile = remarksIsFile;
		return this;
	}
}
