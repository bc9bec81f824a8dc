/*
 * Checks two pieces of fence code on their own: GeoMath's signed distance from a point to a
 * polygon's border, and a SolbedexFenceView's Parcel round trip with and without geometries. The
 * Park rectangle spans 13.405 to 13.408 east and 52.5191 to 52.5209 north, written in WKT's x y
 * order, longitude first.
 */
package com.solbedex.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.os.Parcel;

import com.solbedex.offline_mode.GeoMath;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FenceGeometryTest {
	private static final String PARK = "POLYGON ((13.405 52.5191, 13.408 52.5191, 13.408 52.5209, 13.405 52.5209, 13.405 52.5191))";

	private static Geometry wkt(String text) throws Exception {
		return new WKTReader().read(text);
	}

	@Test
	public void aPointInsideAPolygonGetsItsNegativeDistanceToTheBorder() throws Exception {
		// 0.0005 degrees of longitude east of the west edge, at latitude 52.52: about 34 m
		double inside = GeoMath.INSTANCE.calculateDistance(wkt(PARK), wkt("POINT (13.4055 52.52)"));
		// Worked: 111320 m per degree × cos(52.52°) ≈ 67740 m, × 0.0005 ≈ 33.9 m; the sign is
		// negative because the point is inside.
		assertEquals(-33.9, inside, 0.5);
		// The mirror point, 0.0005 degrees west of the same edge, gets the same distance, positive
		// because it is outside.
		double outside = GeoMath.INSTANCE.calculateDistance(wkt(PARK), wkt("POINT (13.4045 52.52)"));
		assertEquals(33.9, outside, 0.5);
		// A null fence geometry gives Double.MAX_VALUE rather than an exception.
		assertEquals(Double.MAX_VALUE, GeoMath.INSTANCE.calculateDistance(null, wkt("POINT (13.4 52.52)")), 0);
	}

	@Test
	public void aFenceViewSurvivesAParcelRoundTrip() {
		Location corner = new Location("13.405,52.5191");
		corner.setLatitude(52.5191);
		corner.setLongitude(13.405);
		SolbedexFenceView view = new SolbedexFenceView("Park", "polygon", 0f,
				Arrays.asList(new SolbedexGeometryItem(0, new ArrayList<>(Collections.singletonList(corner)))));
		SolbedexFenceView empty = new SolbedexFenceView("Cafe", "point", 50f, null);

		SolbedexFenceView read = roundTrip(view);
		assertEquals("Park", read.getName());
		assertEquals(1, read.getGeometries().size());
		Location point = read.getGeometries().get(0).getPoints().get(0);
		assertEquals(52.5191, point.getLatitude(), 0);
		assertEquals(13.405, point.getLongitude(), 0);
		assertEquals(50f, roundTrip(empty).getRadius(), 0);
		// A null geometry list comes back as null, not as an empty list.
		assertNull(roundTrip(empty).getGeometries());
	}

	private static SolbedexFenceView roundTrip(SolbedexFenceView view) {
		Parcel parcel = Parcel.obtain();
		view.writeToParcel(parcel, 0);
		// Rewinds to the start so that the creator reads what writeToParcel wrote.
		parcel.setDataPosition(0);
		SolbedexFenceView read = SolbedexFenceView.CREATOR.createFromParcel(parcel);
		// Returns the pooled parcel once the view has been read from it.
		parcel.recycle();
		return read;
	}
}
