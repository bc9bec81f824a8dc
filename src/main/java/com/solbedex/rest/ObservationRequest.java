package com.solbedex.rest;

import java.util.Map;

/**
 * One observation of an install: its position, the beacons it sees and the app's tags.
 */
public class ObservationRequest {
	/**
	 * tags come from the settings manager. handleFences always passes an array for beacons, which
	 * is empty when no beacons are known.
	 */
	private final GPSData             gps;
	private final BeaconData[]        beacons;
	private final Map<String, String> tags;
	private final long                installId;

	public ObservationRequest(GPSData gps, BeaconData[] beacons, Map<String, String> tags, long installId) {
		this.gps       = gps;
		this.beacons   = beacons;
		this.tags      = tags;
		this.installId = installId;
	}
}
