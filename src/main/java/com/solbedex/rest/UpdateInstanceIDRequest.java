package com.solbedex.rest;

/**
 * Body of an install's update: the new instance id and the device's details.
 */
public class UpdateInstanceIDRequest {
	/**
	 * The same device fields as GetInstallIDRequest, without the app key. The install id goes in
	 * the URL path instead.
	 */
	private final String instanceId;
	private final String manufacturer;
	private final String model;
	private final long   totalMemory;
	private final String os;
	private final String osVersion;

	public UpdateInstanceIDRequest(String instanceId, String manufacturer, String model, long totalMemory, String os, String osVersion) {
		this.instanceId   = instanceId;
		this.manufacturer = manufacturer;
		this.model        = model;
		this.totalMemory  = totalMemory;
		this.os           = os;
		this.osVersion    = osVersion;
	}
}
