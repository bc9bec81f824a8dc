/*
 * Models one fence with its events and tracks whether the device is inside it and for how long.
 * Callers set inside, then call update() repeatedly. Each call advances the dwell count, marks
 * dwell events and steps every event's cooldown. getEvent() turns the first event of a given type
 * into an EventData with a fixed message payload.
 */
package com.solbedex.classes;

import com.solbedex.rest.EventData;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashMap;
import java.util.List;

public class SolbedexFence {
	protected final long                    id;
	protected final String                  name;
	protected final String                  type;
	protected final Geometry				location;
	protected final float                   radius;
	protected final String                  time_zone_id;

	protected boolean                       inside;
	protected boolean                       dwelled;
	protected int                           dwelled_seconds;

	protected List<SolbedexEvent>            events;

	public SolbedexFence(long id, String name, String type, Geometry location, float radius, String time_zone_id, List<SolbedexEvent> events, boolean inside, int dwelled_seconds) {
		this.id               = id;
		this.name             = name;
		this.type             = type;
		this.location         = location;
		this.radius           = radius;
		this.time_zone_id     = time_zone_id;
		// The dwelled flag always starts false, even when inside and dwelled_seconds are restored,
		// and only update() can set it true again.
		this.dwelled          = false;
		this.events           = events;
		this.inside           = inside;
		this.dwelled_seconds  = dwelled_seconds;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Geometry getLocation() {
		return location;
	}

	public float getRadius() {
		return radius;
	}

	public boolean getInside() {
		return inside;
	}

	public void setInside(boolean entered) {
		inside = entered;
	}

	public boolean getDwelled() {
		return dwelled;
	}

	public void setDwelled(boolean dwelled) {
		this.dwelled = dwelled;
	}

	public int getDwelledSeconds() {
		return dwelled_seconds;
	}

	public void setDwelledSeconds(int seconds) {
		this.dwelled_seconds = seconds;
	}

	public List<SolbedexEvent> getEvents() {
		return events;
	}

	/**
	 * Returns null when no event has the given type.
	 */
	public EventData getEvent(String eventType) {
		for (SolbedexEvent event : events) {
			if (event.type.equals(eventType)) {
				return convertToEventData(event);
			}
		}
		return null;
	}

	/**
	 * True if any event of type dwell is currently active; cooldown state is not checked
	 * separately.
	 */
	public boolean hasActiveDwellEvents() {
		for (SolbedexEvent event : events) {
			if (event.getType().equals("dwell") && event.getActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call made while inside adds one to dwelled_seconds. A call made outside clears both the
	 * count and the dwelled flag.
	 */
	public void update() {
		if (inside) {
			// currently inside: increment dwelled value
			dwelled_seconds += 1;
		}
		else if (dwelled_seconds != 0) {
			// reset dwelled and seconds when outside, and they have some value
			dwelled_seconds = 0;
			dwelled = false;
		}

		for (SolbedexEvent event : events) {
			if (event.getType().equals("dwell")) {
				if (inside) {
					// Example: with a dwell_window of 5, the fifth call inside brings
					// dwelled_seconds to 5, so the event is marked dwelled. Later calls skip it
					// until a call made outside resets it.
					if (event.getDwelled() && dwelled_seconds >= event.getDwellWindow()) {
						// this event has now dwelled: set, and set fence var
						event.setDwelled(true);
						dwelled = true;
					}
				}
				else {
					// never allow dwelling if not inside of a fence
					event.setDwelled(false);
				}
			}

			// cooldown handling
			if (event.getCooldownCurrent() >= 0 && event.getCooldownCurrent() < event.getCooldownPeriod()) {
				event.setCooldownCurrent(event.getCooldownCurrent() + 1);
			}
			else {
				// activate
				event.setActive(true);
			}
		}
	}

	/**
	 * The title is the event type, the body is the literal text body, and the image URL is empty.
	 */
	private EventData convertToEventData(SolbedexEvent event) {
		HashMap<String, String> expectedData = new HashMap<>();
		expectedData.put("gm:msg:title", event.type);
		expectedData.put("gm:msg:body", "body");
		expectedData.put("gm:msg:image_url", "");

		return new EventData(
				event.id,
				event.type,
				"0.1",
				expectedData
		);
	}

	@Override
	public String toString() {
		return "SolbedexFence{" +
				"id=" + id +
				", name='" + name + '\'' +
				", type='" + type + '\'' +
				", location=" + location +
				", radius=" + radius +
				", time_zone_id='" + time_zone_id + '\'' +
				", inside=" + inside +
				", dwelled=" + dwelled +
				", dwelled_seconds=" + dwelled_seconds +
				", events=" + events +
				'}';
	}
}
