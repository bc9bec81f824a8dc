package com.solbedex.rest;

import java.util.HashMap;

/**
 * An event with its message data. Events the backend confirms also name their fence
 * (locationId) and, for beacon fences, the proximity.
 */
public class EventData {
	private final long                    id;
	private final String                  eventType;
	private final String                  version;
	private final HashMap<String, String> data;
	/**
	 * Neither field is set by the constructor, so an EventData built in code keeps 0 and null
	 * here. Only events read from a response carry values.
	 */
	private long                          locationId;
	private String                        proximity;

	public EventData(long id, String type, String version, HashMap<String, String> data) {
		this.id        = id;
		this.eventType = type;
		this.version   = version;
		this.data      = data;
	}

	public long getLocationID() {
		return locationId;
	}

	public String getEventType() {
		return eventType;
	}

	/**
	 * Null for events that do not come from beacons. sendObservation uses this to choose which
	 * confirmEvent variant to call.
	 */
	public String getProximity() {
		return proximity;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "EventData{id=" + id + ", eventType='" + eventType + "', locationId=" + locationId + ", proximity=" + proximity + ", data=" + data + '}';
	}
}
