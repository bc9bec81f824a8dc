/*
 * The position part of an observation: latitude, longitude and accuracy.
 */
package com.solbedex.rest;

public class GPSData {
	private final double lat;
	private final double lon;
	private final float  accuracy;

	public GPSData(double lat, double lon, float accuracy) {
		this.lat      = lat;
		this.lon      = lon;
		this.accuracy = accuracy;
	}
}
