// The SDK's example program: plays the app and Android around the SDK under Robolectric, against
// the backend stand-in on a fences file. It feeds the SDK's GPS jobs the fixes of a CSV file
// (lat,lon,accuracy,seconds since the start), each no earlier than its second in real time, and
// prints the SDK's broadcasts and what the app's service and callback get. --offline sets the
// SDK's offline mode (events worked out on the device). Run from the repo root:
//   mvn -B -q test-compile exec:exec -Dexec.args="-Drobolectric.usePreinstrumentedJars=false -cp %classpath
//       com.solbedex.example.SolbedexExample [--offline] stubs/fences.json example/fixes.csv"
package com.solbedex.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.solbedex.SolbeDex;
import com.solbedex.SolbedexUserService;
import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.classes.SolbedexGeometryItem;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;
import com.solbedex.stubs.backend.BackendStub;
import com.solbedex.stubs.device.DeviceStandIn;
import com.solbedex.stubs.gms.ShadowFusedLocationProviderClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Not a test: main() runs the one @Test method through JUnit, so that Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFusedLocationProviderClient.class)
public class SolbedexExample {
	/**
	 * Passed to the Builder's setUUID when the SDK is built in run().
	 */
	static final String BEACON_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	/**
	 * Start of the log clock. It is set when the class loads and set again in run just before
	 * SolbeDex.start(), so the printed times count from the SDK's start.
	 */
	static long t0 = System.currentTimeMillis();

	public static void main(String[] args) {
		List<String> files = new ArrayList<>(List.of(args));
		// List.remove(Object) removes the first "--offline" and reports whether it was there, so
		// the property is "true" or "false". Only the two paths should remain; a doubled flag
		// leaves one behind and fails the count below.
		System.setProperty("example.offline", "" + files.remove("--offline"));
		if (files.size() != 2) {
			System.err.println("usage: SolbedexExample [--offline] <fences.json> <fixes.csv>");
			System.exit(2);
		}
		System.setProperty("example.fences", files.get(0));
		System.setProperty("example.fixes", files.get(1));
		// Robolectric writes every sendBroadcast to stderr; this program prints them itself.
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
			// Only format is filtered. A call whose format string begins with "Intent = " is
			// dropped, and returning this keeps the stream chainable. Everything else prints, with
			// autoflush on.
			@Override
			public PrintStream format(String format, Object... values) {
				return format.startsWith("Intent = ") ? this : super.format(format, values);
			}
		});
		// Runs run() under the runner named by @RunWith. Failures, including the AssertionErrors
		// from await, come back in the Result rather than as thrown exceptions.
		Result result = JUnitCore.runClasses(SolbedexExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Stamps a line with the seconds since t0, one decimal in a five-wide field: 12345 ms after t0
	 * prints "[ 12.3s] ...".
	 */
	static void log(String line) {
		System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - t0) / 1000.0, line);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> fixes = Files.readAllLines(Path.of(System.getProperty("example.fixes")));
		BackendStub backend = new BackendStub(System.getProperty("example.fences"));
		// The backend must be listening and solbedex.url set before the Builder and start() below.
		// The port in the URL is the value start(0) returns.
		System.setProperty("solbedex.url", "http://127.0.0.1:" + backend.start(0));
		DeviceStandIn.initWorkManager(app);
		DeviceStandIn.grantLocation(app);

		// A single receiver takes the SDK's event, action and service broadcasts plus
		// "BroadcastInitLocation", and logs each one with its extras as it arrives.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {SolbeDex.SolbedexEventEnter, SolbeDex.SolbedexEventDwell, SolbeDex.SolbedexEventExit,
				SolbeDex.SolbedexEventCross, SolbeDex.SolbedexActionBasic, SolbeDex.SolbedexActionData, SolbedexService.NEW_DISTANCE,
				SolbedexService.NEW_FENCE_LIST, SolbedexService.BEACON_SCAN, "BroadcastInitLocation"}) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				log("broadcast " + intent.getAction() + " " + extras(intent.getExtras()));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Creates the app's SolbedexUserService subclass, whose overrides log what the SDK hands
		// to the app.
		Robolectric.setupService(AppService.class);

		new SolbeDex.Builder(app, "example-app-key", new SolbedexServiceCallback() {
			@Override
			public void onStarted() {
				log("callback onStarted");
			}

			@Override
			public void onError(SolbedexError error) {
				log("callback onError " + error.getCode() + ": " + error.getMessage());
			}
		}).setUUID(BEACON_UUID).setOfflineMode(Boolean.getBoolean("example.offline")).build();
		t0 = System.currentTimeMillis();
		SolbeDex.start();
		// Waits up to 20 s for an install id of 0 or more; a negative id counts as not yet
		// registered. On timeout, await throws AssertionError and the test fails.
		await("the install id", Duration.ofSeconds(20), () -> SolbedexSettingsManager.getInstance(app).getInstallID() >= 0);
		log("install id " + SolbedexSettingsManager.getInstance(app).getInstallID());
		for (String line : fixes) {
			// A data line begins with optional spaces, an optional minus and a digit; anything
			// else is skipped.
			if (!line.matches("\\s*-?[0-9].*")) {
				continue; // the header, blank lines
			}
			// The fields are lat, lon, accuracy and seconds since start. A line with fewer than
			// four fields throws, and the run is reported as failed.
			String[] f = line.split(",");
			// Due time in ms: "12.5" in the fourth field gives t0 + 12500.
			long due = t0 + Math.round(Double.parseDouble(f[3].trim()) * 1000);
			// Unlike await, this ignores the boolean waitFor returns, so after ten minutes the
			// loop moves on regardless.
			DeviceStandIn.waitFor(() -> System.currentTimeMillis() >= due, Duration.ofMinutes(10));
			// A fix is handed over only while the SDK has a GPS job waiting, so it can arrive
			// later than its second. It is stamped with the current time, not the CSV second.
			await("the SDK's GPS job", Duration.ofSeconds(60), () -> DeviceStandIn.gpsJobPending(app));
			log("fix " + f[0].trim() + "," + f[1].trim() + " accuracy " + f[2].trim() + " m");
			DeviceStandIn.runGpsJob(app, DeviceStandIn.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
					Float.parseFloat(f[2]), System.currentTimeMillis()));
		}
		// The condition is never true, so this is a plain two-second wait.
		DeviceStandIn.waitFor(() -> false, Duration.ofSeconds(2)); // the last broadcasts
		// main's System.exit then ends the SDK's threads and the backend stand-in
	}

	/**
	 * Turns a waitFor timeout into an AssertionError that names what was awaited.
	 */
	static void await(String what, Duration timeout, BooleanSupplier condition) {
		if (!DeviceStandIn.waitFor(condition, timeout)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/**
	 * Formats the extras as "[key=value, ...]". A null bundle gives "[]", and a List value is
	 * shown by its size, so a three-element list prints "key=3 items".
	 */
	static String extras(Bundle extras) {
		List<String> out = new ArrayList<>();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				out.add(key + "=" + (value instanceof List<?> list ? list.size() + " items" : value));
			}
		}
		return out.toString();
	}

	/** The app's service: prints what the SDK's callbacks hand it. */
	public static class AppService extends SolbedexUserService {
		// no foreground notification
		@Override
		public Intent getNotificationIntent() { return null; }

		@Override
		public String getNotificationTitle() { return null; }

		@Override
		public Integer getNotificationSmallIconId() { return null; }

		@Override
		public void newInitLocation(Location location) {
			log("service newInitLocation " + location.getLatitude() + "," + location.getLongitude());
		}

		@Override
		public void newDistance(String distance, boolean inside) {
			log("service newDistance " + distance + " m, inside " + inside);
		}

		@Override
		public void beaconScan(boolean scanning) {
			log("service beaconScan " + scanning);
		}

		@Override
		public void newFenceList(ArrayList<SolbedexFenceView> fences) {
			// Sums the points over all of a fence's geometry items: items of 5 and 4 points print
			// "9 points".
			for (SolbedexFenceView fence : fences) {
				int points = 0;
				for (SolbedexGeometryItem item : fence.getGeometries()) {
					points += item.getPoints().size();
				}
				log("service newFenceList " + fence.getName() + " (" + fence.getType() + ", radius " + fence.getRadius() + " m, "
						+ points + " points)");
			}
		}

		@Override
		public void solbedexActionData(SolbedexActionData data) {
			log("service solbedexActionData " + data.getData());
		}

		@Override
		public void solbedexActionBasic(SolbedexActionBasic message) {
			log("service solbedexActionBasic title '" + message.getTitle() + "' body '" + message.getBody() + "' image "
					+ message.getImageUrl());
		}
	}
}
