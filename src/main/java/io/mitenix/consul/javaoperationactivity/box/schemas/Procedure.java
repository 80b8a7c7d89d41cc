/*
 * Serializable named procedure with a list of string parameters; the list starts empty, and the
 * setter stores the caller's list without copying it.
 */
package io.mitenix.consul.javaoperationactivity.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Procedure implements Serializable {

	private String name;
	private List<String> parameters = new ArrayList<>();

	public String name() {
		return this.name;
	}

	/**
	 * Returns the stored list itself, so additions through it change this Procedure.
	 */
	public List<String> parameters() {
		return this.parameters;
	}

	public Procedure name(String name) {
		this.name = name;
		return this;
	}

	public Procedure parameters(List<String> parameters) {
		this.parameters = parameters;
		return this;
	}
}
