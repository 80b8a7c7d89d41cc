/*
 * Serializable deploy outcome with chaining setters; success starts true, so a result counts as
 * successful unless success(false) is set.
 */
package io.mitenix.consul.javaoperationactivity.box.schemas;

import java.io.Serializable;

public class DeployResult implements Serializable {

	/**
	 * Boolean wrapper: passing null makes success() return null.
	 */
	private Boolean success = true;
	private String remarks;

	public Boolean success() {
		return this.success;
	}

	public String remarks() {
		return this.remarks;
	}

	public DeployResult success(Boolean success) {
		this.success = success;
		return this;
	}

	public DeployResult remarks(String remarks) {
		this.remarks = remarks;
		return this;
	}
}
