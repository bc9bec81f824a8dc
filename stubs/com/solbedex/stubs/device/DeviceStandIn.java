// Stand-in for the Android device around the SDK under Robolectric, shared by the tests and the
// example: WorkManager for tests (remembering the SDK's worker it creates), the location
// permissions, and the JobScheduler's pending GPS job run on demand with the fixes a caller gives.
package com.solbedex.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.solbedex.managers.job.GpsManagerSchedulerService;
import com.solbedex.services.SolbedexService;
import com.solbedex.stubs.gms.ShadowFusedLocationProviderClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class DeviceStandIn {
	/** The job id GpsManagerSchedulerService schedules under. */
	public static final int GPS_JOB_ID = 21;

	private static volatile SolbedexService worker;

	private DeviceStandIn() {
	}

	public static void initWorkManager(Context context) {
		worker = null;
		Configuration configuration = new Configuration.Builder()
				.setExecutor(new SynchronousExecutor())
				.setWorkerFactory(new WorkerFactory() {
					@Override
					public ListenableWorker createWorker(Context appContext, String className, WorkerParameters params) {
						if (!className.equals(SolbedexService.class.getName())) {
							return null;
						}
						worker = new SolbedexService(appContext, params);
						return worker;
					}
				})
				.build();
		WorkManagerTestInitHelper.initializeTestWorkManager(context, configuration);
	}

	/** The SDK's worker that WorkManager created last, or null. */
	public static SolbedexService worker() {
		return worker;
	}

	public static void grantLocation(Application application) {
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean gpsJobPending(Context context) {
		return context.getSystemService(JobScheduler.class).getPendingJob(GPS_JOB_ID) != null;
	}

	/**
	 * Runs the pending GPS job as the device would: the job starts, the fused client hands it
	 * these fixes, and its 10 s collection time passes. False when no job was pending.
	 */
	public static boolean runGpsJob(Context context, Location... fixes) {
		if (!gpsJobPending(context)) {
			return false;
		}
		context.getSystemService(JobScheduler.class).cancel(GPS_JOB_ID);
		GpsManagerSchedulerService service = Robolectric.setupService(GpsManagerSchedulerService.class);
		service.onStartJob(null);
		for (Location fix : fixes) {
			ShadowFusedLocationProviderClient.deliver(fix);
		}
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		return true;
	}

	public static Location fix(double lat, double lon, float accuracy, long timeMillis) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(timeMillis);
		return location;
	}

	/**
	 * Lets the main looper run what the SDK's threads post to it until the condition holds or the
	 * time is up; returns the condition.
	 */
	public static boolean waitFor(BooleanSupplier condition, Duration timeout) {
		long end = System.nanoTime() + timeout.toNanos();
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.nanoTime() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
