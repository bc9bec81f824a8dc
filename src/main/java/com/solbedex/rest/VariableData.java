/*
 * One named value attached to an ExceptionData report.
 */
package com.solbedex.rest;

public class VariableData {
	private final String key;
	private final String value;

	public VariableData(String key, String value) {
		this.key   = key;
		this.value = value;
	}
}
