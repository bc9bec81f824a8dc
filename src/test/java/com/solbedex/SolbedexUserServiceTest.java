/*
 * Tests SolbedexUserService through an app-style subclass that records each callback as a short
 * string. The first test builds the service, takes the SDK through registration, a Cafe entry and
 * an exit, and checks that the SDK's broadcasts arrive as callbacks until the service is
 * destroyed. The second starts the service with the foreground action and checks the notification
 * built from the subclass's title, icon and intent. It then checks that the service action takes
 * that notification down.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;

import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.services.SolbedexService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class SolbedexUserServiceTest extends OnlineSdkTestBase {

	/** An app's subclass: records its callbacks. */
	public static class AppService extends SolbedexUserService {
		/**
		 * Each entry is the callback's name plus the value the assertions compare, e.g. "init
		 * 13.403" for the init fix's longitude.
		 */
		final List<String> calls = new ArrayList<>();

		@Override public Intent getNotificationIntent() { return new Intent("com.example.OPEN_APP"); }
		@Override public String getNotificationTitle() { return "Finding places"; }
		@Override public Integer getNotificationSmallIconId() { return android.R.drawable.ic_menu_mylocation; }
		@Override public void newInitLocation(Location location) { calls.add("init " + location.getLongitude()); }
		@Override public void newDistance(String distance, boolean inside) { calls.add("distance " + distance + " " + inside); }
		@Override public void beaconScan(boolean scanning) { calls.add("scanning " + scanning); }
		@Override public void newFenceList(ArrayList<SolbedexFenceView> fences) { calls.add("fences " + fences.size()); }
		@Override public void solbedexActionData(SolbedexActionData data) { calls.add("data " + data.getData().get("coupon")); }
		@Override public void solbedexActionBasic(SolbedexActionBasic basic) { calls.add("basic " + basic.getTitle()); }
	}

	/** No silence window (the default, 23 to 5, would hold night runs' actions). */
	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		// Start and stop are equal, so checkSilenceTime takes its start <= stop branch and needs
		// hour >= 0 and hour < 0, which never holds.
		return builder.setSilenceWindow(0, 0);
	}

	@Test
	public void theSdksBroadcastsReachTheCallbacksUntilDestroyed() {
		// Created before registration, so it is already listening when the fence list and init
		// location are broadcast.
		ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
		List<String> calls = controller.get().calls;
		registerAndFetchFences();
		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the entry message", () -> calls.contains("basic Welcome to the Cafe"));
		fixAt(CAFE_LAT, CAFE_LON + 0.003, 10f);
		await("the exit data", () -> calls.contains("data SAVE10"));
		// the beacon scan's broadcast as the SDK sends it near a beacon fence
		app.sendBroadcast(new Intent(SolbedexService.BEACON_SCAN).putExtra("scanning", true));
		ShadowLooper.idleMainLooper();
		// 13.403 is the init fix's longitude, CAFE_LON + 0.003; "fences 3" is the list an app
		// without a beacon UUID sees; 36 is the entry fix's distance, 50 m radius minus about 14 m
		// from the centre.
		assertTrue(calls.toString(), calls.containsAll(List.of("init 13.403", "fences 3", "distance 36 true", "scanning true")));

		// After destroy the service no longer receives, so the next broadcast must leave calls
		// unchanged.
		controller.destroy();
		app.sendBroadcast(new Intent(SolbedexService.BEACON_SCAN).putExtra("scanning", false));
		ShadowLooper.idleMainLooper();
		assertFalse(calls.contains("scanning false"));
	}

	@Test
	public void foregroundPostsTheAppsNotificationAndServiceRemovesIt() {
		ServiceController<AppService> controller = Robolectric
				.buildService(AppService.class, new Intent(SolbedexUserService.ACTION_FOREGROUND)).create().startCommand(0, 1);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals("Finding places", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(android.R.drawable.ic_menu_mylocation, notification.getSmallIcon().getResId());
		// Tapping the notification sends the subclass's intent.
		assertEquals("com.example.OPEN_APP", shadowOf(notification.contentIntent).getSavedIntent().getAction());
		assertTrue(shadowOf(notification.contentIntent).isImmutable()); // from API 31 a flag must say so

		// A second start command on the same instance, this time with ACTION_SERVICE.
		controller.withIntent(new Intent(SolbedexUserService.ACTION_SERVICE)).startCommand(0, 2);
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
		controller.destroy(); // its 5-minute timer must not enqueue the worker into a later test
	}
}
