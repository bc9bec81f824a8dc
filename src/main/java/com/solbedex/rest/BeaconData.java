/*
 * Request-body form of one beacon reading, with the same fields as SolbedexBeacon; it has no
 * getters, so only serialization reads it.
 */
package com.solbedex.rest;

public class BeaconData {
	private final String uuid;
	private final int    major;
	private final int    minor;
	private final String proximity;
	private final int    txPower;
	private final int    rssi;

	public BeaconData(String uuid, int major, int minor, String proximity, int txPower, int rssi) {
		this.uuid      = uuid;
		this.major     = major;
		this.minor     = minor;
		this.proximity = proximity;
		this.txPower   = txPower;
		this.rssi      = rssi;
	}
}
