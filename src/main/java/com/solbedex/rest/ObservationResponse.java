package com.solbedex.rest;

import java.util.List;

/**
 * The backend's answer to an observation: the events it triggered.
 */
public class ObservationResponse {
	private long            id;
	/**
	 * May be null. sendObservation checks it before iterating.
	 */
	private List<EventData> events;

	public long getID() {
		return id;
	}

	public List<EventData> getEvents() {
		return events;
	}
}
