// Stand-in for Google Play services' activity recognition, a device service not present under
// Robolectric: it keeps the transition request and PendingIntent the SDK registers, and deliver()
// sends a transition through that PendingIntent the way Play services does. As Play services, it
// refuses the request of an app without the ACTIVITY_RECOGNITION permission.
package com.solbedex.stubs.gms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

@Implements(ActivityRecognitionClient.class)
public class ShadowActivityRecognitionClient {
	/** The extra under which Play services puts the result (ActivityTransitionResult.hasResult). */
	private static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";
	private static volatile ActivityTransitionRequest request;
	private static volatile PendingIntent pendingIntent;
	private Context context;

	@Implementation
	protected void __constructor__(Context context) {
		this.context = context;
	}

	@Implementation
	protected Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest transitionRequest, PendingIntent intent) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
			return Tasks.forException(new SecurityException("ACTIVITY_RECOGNITION permission is not granted"));
		}
		// Keeps one registration only: a second PendingIntent replaces the first, whereas Play
		// services keeps each PendingIntent's registration apart.
		request = transitionRequest;
		pendingIntent = intent;
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeActivityTransitionUpdates(PendingIntent intent) {
		if (intent.equals(pendingIntent)) {
			request = null;
			pendingIntent = null;
		}
		return Tasks.forResult(null);
	}

	/** The registered request, or null when no updates are requested. */
	public static ActivityTransitionRequest request() {
		return request;
	}

	/** Sends one transition (DetectedActivity type, ActivityTransition type) to the registered PendingIntent. */
	public static void deliver(Context context, int activityType, int transitionType) throws PendingIntent.CanceledException {
		if (pendingIntent == null) {
			throw new IllegalStateException("no activity transition updates requested");
		}
		Intent fillIn = new Intent();
		ActivityTransitionEvent event = new ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos());
		SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(event)), fillIn, EXTRA);
		pendingIntent.send(context, 0, fillIn);
	}

	public static void reset() {
		request = null;
		pendingIntent = null;
	}
}
