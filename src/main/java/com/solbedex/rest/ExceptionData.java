/*
 * Request-body form of an exception: its reason, its call stack as strings, and its variables as
 * key/value pairs.
 */
package com.solbedex.rest;

public class ExceptionData {
	private final String         reason;
	private final String[]       callstack;
	private final VariableData[] variables;

	public ExceptionData(String reason, String[] callstack, VariableData[] variables) {
		this.reason    = reason;
		this.callstack = callstack;
		this.variables = variables;
	}
}
