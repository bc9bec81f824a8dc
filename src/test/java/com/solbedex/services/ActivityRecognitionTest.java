/*
 * Tests activity recognition with a Play services client shadow that records the request and
 * delivers transitions. One test brings the SDK inside the Park so that recognition starts. It
 * then checks that a walking transition schedules a new update job while a second moving
 * transition does not. The others drive ActivityRecognitionManager directly: which transitions map
 * to idle or moving, that stopping reports idle and drops the request, and that a start refused
 * for lack of permission reports idle and can be retried.
 */
package com.solbedex.services;

import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER;
import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT;
import static com.solbedex.managers.ActivityRecognitionManager.ActivityState.STATE_IDLE;
import static com.solbedex.managers.ActivityRecognitionManager.ActivityState.STATE_MOVING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.managers.ActivityRecognitionManager;
import com.solbedex.stubs.device.DeviceStandIn;
import com.solbedex.stubs.gms.ShadowActivityRecognitionClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

@Config(shadows = ShadowActivityRecognitionClient.class)
public class ActivityRecognitionTest extends OnlineSdkTestBase {
	/** Inside the sample's Park polygon, about 100 m from its border; the Park has no dwell event. */
	private static final double PARK_LAT = 52.52, PARK_LON = 13.4065;

	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) { // runs before SolbeDex.start()
		// The shadow is cleared and the permission granted here, so both are in place when the
		// base setup starts the SDK.
		ShadowActivityRecognitionClient.reset();
		shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
		return builder;
	}

	private void transition(int activity, int type) throws Exception {
		ShadowActivityRecognitionClient.deliver(app, activity, type);
		// Idling the main looper lets the delivered transition reach the manager's callback before
		// the test checks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void walkingInsideTheParkAsksForOneFixInOneSecond() throws Exception {
		registerAndFetchFences();
		// The first fix inside the Park gives the entry.
		fixAt(PARK_LAT, PARK_LON, 10f);
		await("the Park entry", () -> !broadcasts(SolbeDex.SolbedexEventEnter).isEmpty());
		fixAt(PARK_LAT, PARK_LON, 10f); // still inside, nothing left to time: recognition starts
		await("recognition", () -> ShadowActivityRecognitionClient.request() != null);

		// The update job already in place, timed by the last fix, before any transition arrives.
		Job scheduled = worker().getUpdateJob();
		transition(DetectedActivity.WALKING, ACTIVITY_TRANSITION_ENTER);
		Job walking = worker().getUpdateJob();
		// Walking is a switch to moving, so the worker replaces its update job with one that asks
		// for a fix soon.
		assertNotSame(scheduled, walking);
		transition(DetectedActivity.RUNNING, ACTIVITY_TRANSITION_ENTER); // before that fix: none asked
		// Running is moving too, but the fix that walking asked for has not come yet, so the job
		// stays the same.
		assertSame(walking, worker().getUpdateJob());
		// The replacing job asks for a fix within a second, so a GPS job must be pending well
		// inside 3 s.
		assertTrue(DeviceStandIn.waitFor(() -> DeviceStandIn.gpsJobPending(app), Duration.ofSeconds(3)));
	}

	@Test
	public void enteringStillIsIdleOtherActivitiesMovingExitsNothingAndStopIdle() throws Exception {
		List<ActivityRecognitionManager.ActivityState> states = new ArrayList<>();
		ActivityRecognitionManager manager = ActivityRecognitionManager.getInstance(app);
		manager.startActivityRecognition(states::add);
		transition(DetectedActivity.STILL, ACTIVITY_TRANSITION_ENTER);
		transition(DetectedActivity.WALKING, ACTIVITY_TRANSITION_ENTER);
		transition(DetectedActivity.WALKING, ACTIVITY_TRANSITION_EXIT);
		// STILL entered maps to idle and WALKING entered to moving; the WALKING exit adds no
		// state.
		assertEquals(List.of(STATE_IDLE, STATE_MOVING), states);

		manager.stopActivityRecognition();
		// Stopping reports idle once more and leaves the shadow with no request.
		assertEquals(List.of(STATE_IDLE, STATE_MOVING, STATE_IDLE), states);
		assertNull(ShadowActivityRecognitionClient.request());
	}

	@Test
	public void aRefusedStartEndsIdleAndTheNextStartRequestsAgain() throws Exception {
		List<ActivityRecognitionManager.ActivityState> states = new ArrayList<>();
		ActivityRecognitionManager manager = ActivityRecognitionManager.getInstance(app);
		shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
		manager.startActivityRecognition(states::add);
		ShadowLooper.idleMainLooper(); // Play services' refusal
		// A refused start ends in idle, as a stop does.
		assertEquals(List.of(STATE_IDLE), states);

		shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
		manager.startActivityRecognition(states::add);
		// With the permission granted, the second start makes a new request instead of treating
		// recognition as already running.
		assertNotNull(ShadowActivityRecognitionClient.request());
		transition(DetectedActivity.WALKING, ACTIVITY_TRANSITION_ENTER);
		assertEquals(List.of(STATE_IDLE, STATE_MOVING), states);
	}
}
