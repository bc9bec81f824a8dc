/*
 * Runs the SDK in offline mode, where the device itself works out fence events from its fixes.
 * Each pass takes a fix, waits for that pass's NEW_DISTANCE broadcast, and checks its distance and
 * inside extras. titles reads the SolbedexActionBasic broadcasts so the tests can check which
 * actions fired, and in what order.
 */
package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexEvent;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.managers.SolbedexDataManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Offline, the device works the events out itself; the actions carry SolbedexFence's stand-in message. */
public class OfflineModeTest extends OnlineSdkTestBase {

	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		return builder.setOfflineMode(true);
	}

	@Test
	public void eachStayInThePointAndThePolygonFenceIsEnteredDwelledAndExitedOnce() {
		registerAndFetchFences();
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 1, "36", true); // 14 m from the Cafe's centre
		assertEquals(List.of("entry"), titles());
		SolbedexServiceInitTask dwellClock = new SolbedexServiceInitTask();
		// Each run counts one second inside the fence, so ten runs fill the Cafe's dwell window.
		for (int second = 0; second < 10; second++) { // the Cafe's 10 s dwell window
			dwellClock.run();
		}
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 2, "36", true);
		// A further pass after the dwell adds no action: the dwell fires once per stay.
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 3, "36", true); // the same spot again
		assertEquals(List.of("entry", "dwell"), titles());
		passAt(CAFE_LAT, CAFE_LON + 0.003, 4, "135", false); // 200 m east, 135 m from the Park
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 5, "36", true); // back in the Cafe
		passAt(52.5205, 13.4065, 6, "45", true); // in the Park, 45 m from its north side
		// Leaving exits the Cafe; coming back enters it anew but gets no dwell time; the Park fix
		// exits the Cafe and enters the Park.
		assertEquals(List.of("entry", "dwell", "exit", "entry", "exit", "entry"), titles());
	}

	@Test
	public void withoutActiveEventsTheDistanceIsNA() {
		registerAndFetchFences();
		SolbedexFence cafe = SolbedexDataManager.getInstance().getFences()[0];
		for (SolbedexEvent event : cafe.getEvents()) {
			event.setActive(false); // their cooldown runs
		}
		// Only the Cafe is left, so no other fence's events can give a distance.
		SolbedexDataManager.getInstance().setFences(new SolbedexFence[] {cafe});
		// With no active event the distance is N/A and the fix counts as outside, though it is 14
		// m from the centre.
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 1, "N/A", false);
		assertTrue(titles().isEmpty());
	}

	private void passAt(double lat, double lon, int pass, String distance, boolean inside) {
		fixAt(lat, lon, 10f);
		await("pass " + pass, () -> broadcasts(SolbedexService.NEW_DISTANCE).size() == pass);
		Intent broadcast = broadcasts(SolbedexService.NEW_DISTANCE).get(pass - 1);
		assertEquals(distance, broadcast.getStringExtra("distance"));
		// The default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(inside, broadcast.getBooleanExtra("inside", !inside));
	}

	private List<String> titles() {
		return titles(broadcasts(SolbeDex.SolbedexActionBasic));
	}

	/**
	 * Package-visible so that BeaconScanTest reads action titles the same way.
	 */
	static List<String> titles(List<Intent> actions) {
		List<String> titles = new ArrayList<>();
		for (Intent intent : actions) {
			titles.add(((SolbedexActionBasic) intent.getSerializableExtra(SolbeDex.SolbedexActionBasicContent)).getTitle());
		}
		return titles;
	}
}
