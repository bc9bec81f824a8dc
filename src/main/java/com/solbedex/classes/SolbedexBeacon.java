/*
 * Holds one beacon reading as parseBeacon builds it: the identity (uuid, major, minor), the
 * proximity rated from rssi and txPower, and both raw values.
 */
package com.solbedex.classes;

/**
 * An iBeacon seen by the scan, with its rated proximity: "immediate", "near", "far" or
 * "unknown".
 */
public class SolbedexBeacon {
	private final String uuid;
	private final int    major;
	private final int    minor;
	private final String proximity;
	private final int    txPower;
	private final int    rssi;

	public SolbedexBeacon(String uuid, int major, int minor, String proximity, int txPower, int rssi) {
		this.uuid      = uuid;
		this.major     = major;
		this.minor     = minor;
		this.proximity = proximity;
		this.txPower   = txPower;
		this.rssi      = rssi;
	}

	public String getUUID() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getProximity() {
		return proximity;
	}

	public int getTxPower() {
		return txPower;
	}

	public int getRSSI() {
		return rssi;
	}

	@Override
	public String toString() {
		// Because rssi is part of this text, the beacon manager's text comparison treats a new
		// signal strength as a change.
		return "SolbedexBeacon{uuid='" + uuid + "', major=" + major + ", minor=" + minor + ", proximity='" + proximity + "', txPower=" + txPower + ", rssi=" + rssi + '}';
	}
}
