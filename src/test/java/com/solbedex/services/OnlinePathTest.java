/*
 * Runs the SDK online against the backend on the sample fences and follows each fix from the GPS
 * job to the app's broadcasts. The first test checks which fix the GPS job keeps and the next
 * interval derived from speed and distance. The others take the Cafe through entry, dwell and exit
 * and cross the Bridge line, checking the event broadcasts and the actions that come back for
 * each.
 */
package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;

import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.job.GpsManagerSchedulerService;
import com.solbedex.stubs.device.DeviceStandIn;
import com.solbedex.stubs.gms.ShadowFusedLocationProviderClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class OnlinePathTest extends OnlineSdkTestBase {

	/** Dev mode for the NEW_INTERVAL broadcast; no silence window (the default, 23 to 5, would hold night runs). */
	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		return builder.setDevMode(true).setSilenceWindow(0, 0);
	}

	@Test
	public void gpsJobKeepsTheMostAccurateFixAndTimesTheNextFromSpeedAndDistance() {
		await("the install id", () -> installId() >= 0);
		await("a GPS job", () -> DeviceStandIn.gpsJobPending(app));
		// Four fixes end the collection without waiting its 10 s.
		app.getSystemService(JobScheduler.class).cancel(DeviceStandIn.GPS_JOB_ID);
		// Started with no job parameters; the fixes below arrive through the location client
		// shadow.
		Robolectric.setupService(GpsManagerSchedulerService.class).onStartJob(null);
		for (float accuracy : new float[] {40, 12, 25, 60}) {
			ShadowFusedLocationProviderClient.deliver(DeviceStandIn.fix(52.51, 13.40, accuracy, clock));
		}
		// Of fixes at 40, 12, 25 and 60 m accuracy, the 12 m one is kept as the init location.
		assertEquals(12f, SolbedexDataManager.getInstance().getInitLocation().getAccuracy(), 0f);
		await("the fence list", () -> SolbedexDataManager.getInstance().getFences() != null);

		// Two fixes 111 m north, 10 s later: what came in the 10 s.
		await("a GPS job", () -> DeviceStandIn.gpsJobPending(app));
		// Both fixes are 0.001 degrees north of the first, about 111 m, and 10 s later on the
		// clock.
		DeviceStandIn.runGpsJob(app, DeviceStandIn.fix(52.511, 13.40, 30f, clock + 10_000),
				DeviceStandIn.fix(52.511, 13.40, 15f, clock + 10_000));
		// The 15 m fix is more accurate than the 30 m one, so it becomes the current location.
		assertEquals(15f, currentLocation().getAccuracy(), 0f);
		// 111 m over 10 s gives 11.1 m/s.
		assertEquals(11.1f, currentLocation().getSpeed(), 0.1f);
		// Worked: (28 + 11.1) / 2 ≈ 19.55 m/s, 952 / 19.55 ≈ 48.7 s, halved ≈ 24.3, read as 24.
		await("the next interval", () -> !broadcasts(SolbedexService.NEW_INTERVAL).isEmpty());
		// The Cafe's border is 952 m away, the average speed (28 + 11.1) / 2 m/s: 952 / 19.6 / 2 s.
		assertEquals(24, broadcasts(SolbedexService.NEW_INTERVAL).get(0).getIntExtra("interval", 0));
	}

	@Test
	public void cafeEntryDwellAndExitReachTheApp() {
		// The backend reads the test's clock, so its times follow the fixes' times rather than the
		// wall clock.
		backend.setClock(() -> clock);
		registerAndFetchFences();
		// A fresh backend hands out install id 1 first.
		assertEquals(1L, installId());
		assertTrue(callbackCalls.contains("started"));
		List<Intent> lists = broadcasts(SolbedexService.NEW_FENCE_LIST);
		assertEquals(1, lists.size());
		List<SolbedexFenceView> views = lists.get(0).getParcelableArrayListExtra("fences");
		assertEquals(3, views.size()); // the beacon fence needs this app's UUID
		assertEquals("Cafe", views.get(0).getName());
		assertEquals(3, SolbedexDataManager.getInstance().getFences().length);
		// The stored fences and their views match the broadcast's count.
		assertEquals(3, SolbedexDataManager.getInstance().getFenceViews().size());

		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the entry", () -> !broadcasts(SolbeDex.SolbedexEventEnter).isEmpty());
		assertEquals("Cafe", broadcasts(SolbeDex.SolbedexEventEnter).get(0).getStringExtra(SolbeDex.SolbedexLocationName));
		await("the entry's message", () -> !broadcasts(SolbeDex.SolbedexActionBasic).isEmpty());
		assertEquals("Welcome to the Cafe", message(0).getTitle());
		Intent distance = broadcasts(SolbedexService.NEW_DISTANCE).get(0);
		// Worked: the fix is about 14 m from the centre of the 50 m fence, so it is 50 − 14 = 36 m
		// inside the border.
		assertEquals("36", distance.getStringExtra("distance"));
		assertTrue(distance.getBooleanExtra("inside", false));
		assertTrue(SolbedexDataManager.getInstance().getInside());

		// The dwell clock runs its 10 s window; the backend sees the next fix 10 s after the entry.
		SolbedexServiceInitTask dwellClock = new SolbedexServiceInitTask();
		for (int second = 0; second < 10; second++) {
			dwellClock.run();
		}
		// The fix after the full window lets the dwell be reported.
		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the dwell", () -> !broadcasts(SolbeDex.SolbedexEventDwell).isEmpty());
		assertEquals("Cafe", broadcasts(SolbeDex.SolbedexEventDwell).get(0).getStringExtra(SolbeDex.SolbedexLocationName));
		await("the dwell's message", () -> broadcasts(SolbeDex.SolbedexActionBasic).size() == 2);
		assertEquals("Staying a while?", message(1).getTitle());

		fixAt(CAFE_LAT, CAFE_LON + 0.001, 10f); // 68 m east, 18 m out
		await("the exit", () -> !broadcasts(SolbeDex.SolbedexEventExit).isEmpty());
		assertEquals("Cafe", broadcasts(SolbeDex.SolbedexEventExit).get(0).getStringExtra(SolbeDex.SolbedexLocationName));
		await("the exit's coupon", () -> !broadcasts(SolbeDex.SolbedexActionData).isEmpty());
		assertEquals("SAVE10", data(0).getData().get("coupon"));
	}

	@Test
	public void crossingTheBridgeReachesTheApp() {
		registerAndFetchFences();
		fixAt(52.5234, 13.4007, 10f); // 22 m south of the line
		fixAt(52.5238, 13.4007, 10f); // 22 m north; the SDK reports the fix before, then this one
		// The crossing broadcast names the Bridge fence.
		await("the crossing", () -> !broadcasts(SolbeDex.SolbedexEventCross).isEmpty());
		assertEquals("Bridge", broadcasts(SolbeDex.SolbedexEventCross).get(0).getStringExtra(SolbeDex.SolbedexLocationName));
		await("the crossing's data", () -> !broadcasts(SolbeDex.SolbedexActionData).isEmpty());
		// The crossing's data action carries the counter value bridge-north.
		assertEquals("bridge-north", data(0).getData().get("counter"));
	}

	/**
	 * Reads the payload of the index-th SolbedexActionBasic broadcast, in the order the SDK sent
	 * them.
	 */
	private SolbedexActionBasic message(int index) {
		return (SolbedexActionBasic) broadcasts(SolbeDex.SolbedexActionBasic).get(index)
				.getSerializableExtra(SolbeDex.SolbedexActionBasicContent);
	}

	private SolbedexActionData data(int index) {
		return (SolbedexActionData) broadcasts(SolbeDex.SolbedexActionData).get(index)
				.getSerializableExtra(SolbeDex.SolbedexActionDataContent);
	}
}
