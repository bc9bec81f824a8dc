package com.solbedex.rest;

/**
 * Body of the install registration: the app key and the device's instance id and details.
 */
public class GetInstallIDRequest {
	private final String appKey;
	private final String instanceId;
	private final String manufacturer;
	private final String model;
	/**
	 * Taken from UtilFunctions.getTotalMemorySize. getInstallID sends "Android" as os and the SDK
	 * level as text, e.g. "29", as osVersion.
	 */
	private final long   totalMemory;
	private final String os;
	private final String osVersion;

	public GetInstallIDRequest(String appKey, String instanceId, String manufacturer, String model, long totalMemory, String os, String osVersion) {
		this.appKey       = appKey;
		this.instanceId   = instanceId;
		this.manufacturer = manufacturer;
		this.model        = model;
		this.totalMemory  = totalMemory;
		this.os           = os;
		this.osVersion    = osVersion;
	}
}
