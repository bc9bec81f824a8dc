/*
 * Describes a fence that is matched by an iBeacon identity. It adds uuid, major, minor and
 * proximity to the common SolbedexFence state, which the superclass keeps. This class gives uuid
 * no getter, so it is read through the protected field or toString.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * A fence entered when its beacon (uuid, major, minor) is seen at its proximity or nearer.
 */
public class SolbedexFenceBeacon extends SolbedexFence {
	protected final String uuid;
	protected final int    major;
	protected final int    minor;
	protected final String proximity;

	/**
	 * All arguments except the four beacon fields pass unchanged to SolbedexFence.
	 */
	public SolbedexFenceBeacon(long id, String name, String type, Geometry location, float radius, String uuid, int major, int minor, String proximity, String time_zone_id, List<SolbedexEvent> events, boolean inside, int dwelled_seconds) {
		super(id, name, type, location, radius, time_zone_id, events, inside, dwelled_seconds);
		this.uuid      = uuid;
		this.major     = major;
		this.minor     = minor;
		this.proximity = proximity;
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

	@Override
	public String toString() {
		return "SolbedexFenceBeacon{" + super.toString() + ", uuid='" + uuid + "', major=" + major + ", minor=" + minor + ", proximity='" + proximity + "'}";
	}
}
