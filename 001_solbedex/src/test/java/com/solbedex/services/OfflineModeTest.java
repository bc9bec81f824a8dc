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
	public void thePointAndThePolygonFenceAreEachEnteredOnce() {
		registerAndFetchFences();
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 1, "36", true); // 14 m from the Cafe's centre
		assertEquals(List.of("entry"), titles());
		passAt(52.5205, 13.4065, 2, "45", true); // in the Park, 45 m from its north side
		passAt(52.5205, 13.4065, 3, "45", true); // the same spot again
		assertEquals(List.of("entry", "entry"), titles());
	}

	@Test
	public void withoutActiveEventsTheDistanceIsNA() {
		registerAndFetchFences();
		SolbedexFence cafe = SolbedexDataManager.getInstance().getFences()[0];
		for (SolbedexEvent event : cafe.getEvents()) {
			event.setActive(false); // their cooldown runs
		}
		SolbedexDataManager.getInstance().setFences(new SolbedexFence[] {cafe});
		passAt(CAFE_LAT, CAFE_LON + 0.0002, 1, "N/A", false);
		assertTrue(titles().isEmpty());
	}

	private void passAt(double lat, double lon, int pass, String distance, boolean inside) {
		fixAt(lat, lon, 10f);
		await("pass " + pass, () -> broadcasts(SolbedexService.NEW_DISTANCE).size() == pass);
		Intent broadcast = broadcasts(SolbedexService.NEW_DISTANCE).get(pass - 1);
		assertEquals(distance, broadcast.getStringExtra("distance"));
		assertEquals(inside, broadcast.getBooleanExtra("inside", !inside));
	}

	private List<String> titles() {
		return titles(broadcasts(SolbeDex.SolbedexActionBasic));
	}

	static List<String> titles(List<Intent> actions) {
		List<String> titles = new ArrayList<>();
		for (Intent intent : actions) {
			titles.add(((SolbedexActionBasic) intent.getSerializableExtra(SolbeDex.SolbedexActionBasicContent)).getTitle());
		}
		return titles;
	}
}
