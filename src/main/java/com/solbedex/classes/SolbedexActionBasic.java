/*
 * Holds an event message's title, body and image URL; it is Serializable so it can ride as an
 * Intent extra, and NotificationSender passes null for a body or image URL the event lacks.
 */
package com.solbedex.classes;

import java.io.Serializable;

/**
 * An event's message, as the app receives it in a SolbeDex.SolbedexActionBasic broadcast.
 */
public class SolbedexActionBasic implements Serializable {
	private final String title;
	private final String body;
	private final String imageUrl;

	public SolbedexActionBasic(String title, String body, String imageUrl) {
		this.title    = title;
		this.body     = body;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public String toString() {
		return "SolbedexActionBasic{title='" + title + "', body='" + body + "', imageUrl='" + imageUrl + "'}";
	}
}
