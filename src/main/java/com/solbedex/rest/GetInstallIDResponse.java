/*
 * Backend reply carrying the install id; deserialization fills in id.
 */
package com.solbedex.rest;

public class GetInstallIDResponse {
	private long id;

	public long getID() {
		return id;
	}
}
