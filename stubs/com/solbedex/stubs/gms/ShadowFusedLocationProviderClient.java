// Stand-in for Google Play services' fused location, a device service not present under
// Robolectric: it keeps the callbacks that request updates and hands them the fixes a test or the
// example gives through deliver(), and nothing else.
package com.solbedex.stubs.gms;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
	private static final Set<LocationCallback> callbacks = new CopyOnWriteArraySet<>();

	@Implementation
	protected void __constructor__(Context context) {
	}

	/**
	 * The request and looper are ignored. deliver() calls back on the caller's thread, not on the
	 * looper as Play services does.
	 */
	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		callbacks.add(callback);
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(LocationCallback callback) {
		callbacks.remove(callback);
		return Tasks.forResult(null);
	}

	/** Hands the fix to every callback that has asked for updates. */
	public static void deliver(Location fix) {
		for (LocationCallback callback : callbacks) {
			callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
		}
	}

	public static void reset() {
		callbacks.clear();
	}
}
