// Part of BackendStub, the stand-in for the SDK's backend (which can't be had here) for local runs
// and tests: a fence as read from the fences file, with its parsed geometry and the tests on it.
package com.solbedex.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygonal;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Fence {
	static final double EARTH_RADIUS = 6378137;
	/** Beacon proximities, nearest first. */
	static final List<String> PROXIMITIES = List.of("immediate", "near", "far", "unknown");
	private static final List<String> TYPES = List.of("point", "polygon", "line", "beacon");
	private static final GeometryFactory GEO = new GeometryFactory();

	// Filled by Gson from the fences file; names as in the file.
	long id;
	String name;
	String type;
	String location; // WKT, lon lat order
	double radius;
	String uuid;
	int major;
	int minor;
	String proximity;
	String timeZone;
	List<Event> events;
	transient Geometry geometry;

	static final class Event {
		long id;
		String type; // entry, exit, dwell, crossing
		int dwellWindow;
		int cooldownPeriod;
		Map<String, String> data;
	}

	/** Reads and checks a fences file (a JSON array of fences). */
	public static List<Fence> load(Path file) throws IOException {
		return parse(Files.readString(file));
	}

	/** Parses and checks fences given as a JSON array; throws IllegalArgumentException on bad ones. */
	public static List<Fence> parse(String json) {
		Fence[] fences = new Gson().fromJson(json, Fence[].class);
		if (fences == null)
			throw new IllegalArgumentException("no fences array");
		Set<Long> fenceIds = new HashSet<>(), eventIds = new HashSet<>();
		for (Fence f : fences) {
			f.check();
			if (!fenceIds.add(f.id))
				throw new IllegalArgumentException("duplicate fence id " + f.id);
			for (Event e : f.events)
				if (!eventIds.add(e.id))
					throw new IllegalArgumentException("duplicate event id " + e.id);
		}
		return List.of(fences);
	}

	private void check() {
		String what = "fence " + id + " (" + name + "): ";
		if (!TYPES.contains(type))
			throw new IllegalArgumentException(what + "unknown type " + type);
		if (location != null) {
			try {
				geometry = new WKTReader(GEO).read(location);
			} catch (ParseException e) {
				throw new IllegalArgumentException(what + "bad WKT " + location, e);
			}
		}
		boolean shapeOk = switch (type) {
			case "point" -> geometry instanceof Point && radius > 0;
			case "polygon" -> geometry instanceof Polygonal;
			case "line" -> geometry instanceof LineString;
			default -> uuid != null && (proximity == null || PROXIMITIES.contains(proximity));
		};
		if (!shapeOk)
			throw new IllegalArgumentException(what + "missing or wrong location/radius/uuid/proximity for a " + type + " fence");
		if (events == null)
			events = List.of();
		for (Event e : events) {
			boolean ok = type.equals("line") ? "crossing".equals(e.type) : List.of("entry", "exit", "dwell").contains(e.type);
			if (!ok)
				throw new IllegalArgumentException(what + "event " + e.id + " has type " + e.type + ", not fit for a " + type + " fence");
			if (e.data == null)
				e.data = new LinkedHashMap<>();
		}
	}

	/**
	 * Whether the fence lies within radius metres of the position: a point (or beacon point) by its
	 * centre plus its own radius, other shapes by their nearest point. The nearest point is searched
	 * in plain lon/lat degrees, which is close enough for fences of a few hundred metres.
	 */
	boolean near(double lon, double lat, double radiusMetres) {
		if (geometry == null)
			return false;
		if (geometry instanceof Point p)
			return haversine(lon, lat, p.getX(), p.getY()) <= radiusMetres + radius;
		Coordinate nearest = DistanceOp.nearestPoints(geometry, point(lon, lat))[0];
		return haversine(lon, lat, nearest.x, nearest.y) <= radiusMetres;
	}

	/** Point and polygon fences: whether the position (lon, lat) is inside. */
	boolean contains(double[] pos) {
		if (geometry instanceof Point p)
			return haversine(pos[0], pos[1], p.getX(), p.getY()) <= radius;
		return geometry.contains(point(pos[0], pos[1]));
	}

	/** Line fences: whether the move from one position to the next crosses the line. */
	boolean crossedBy(double[] from, double[] to) {
		Geometry move = from[0] == to[0] && from[1] == to[1] ? point(to[0], to[1])
				: GEO.createLineString(new Coordinate[] {new Coordinate(from[0], from[1]), new Coordinate(to[0], to[1])});
		return move.intersects(geometry);
	}

	/** Beacon fences: whether one of the observed beacons is this one, at the fence's proximity or nearer. */
	boolean seesBeacon(JsonArray beacons) {
		if (beacons == null)
			return false;
		int wanted = rank(proximity);
		for (JsonElement el : beacons) {
			if (!el.isJsonObject())
				continue;
			JsonObject b = el.getAsJsonObject();
			if (uuid.equalsIgnoreCase(BackendStub.str(b, "uuid"))
					&& b.has("major") && b.get("major").getAsInt() == major
					&& b.has("minor") && b.get("minor").getAsInt() == minor
					&& rank(BackendStub.str(b, "proximity")) <= wanted)
				return true;
		}
		return false;
	}

	/** Position of a proximity in the order immediate < near < far < unknown; anything else is unknown. */
	private static int rank(String proximity) {
		int i = proximity == null ? -1 : PROXIMITIES.indexOf(proximity.toLowerCase(Locale.ROOT));
		return i < 0 ? PROXIMITIES.size() - 1 : i;
	}

	private static Point point(double lon, double lat) {
		return GEO.createPoint(new Coordinate(lon, lat));
	}

	/** Great-circle distance in metres. */
	static double haversine(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
