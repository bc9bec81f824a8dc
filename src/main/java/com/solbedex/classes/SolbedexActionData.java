package com.solbedex.classes;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An event's own key/values, as the app receives them in a SolbeDex.SolbedexActionData broadcast.
 */
public class SolbedexActionData implements Serializable {
	private final HashMap<String, String> data;

	/**
	 * The map is kept as given, not copied, so later changes by the caller show through getData.
	 */
	public SolbedexActionData(HashMap<String, String> data) {
		this.data = data;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "SolbedexActionData{data=" + data + '}';
	}
}
