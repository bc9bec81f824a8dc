package com.solbedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.classes.SolbedexError;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;
import com.solbedex.stubs.backend.BackendStub;
import com.solbedex.stubs.device.DeviceStandIn;
import com.solbedex.stubs.gms.ShadowFusedLocationProviderClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the SDK as an app would, against the backend stand-in on the sample fences: SolbeDex is
 * built and started, and the device stand-in plays WorkManager, the permissions and the GPS job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFusedLocationProviderClient.class)
public abstract class OnlineSdkTestBase {
	protected static final Duration WAIT = Duration.ofSeconds(10);
	/** The sample's Cafe, a 50 m point fence. */
	protected static final double CAFE_LAT = 52.52, CAFE_LON = 13.40;

	protected Application app;
	protected BackendStub backend;
	protected final List<String> callbackCalls = new ArrayList<>();
	/** The fixes' time; volatile, as a test may hand it to the backend stand-in as its clock. */
	protected volatile long clock = System.currentTimeMillis();

	@Before
	public void startSdk() throws Exception {
		// Runs first so nothing from an earlier test carries into this one's SDK.
		SdkTestSupport.resetSdk();
		ShadowFusedLocationProviderClient.reset();
		app = RuntimeEnvironment.getApplication();
		backend = new BackendStub("stubs/fences.json");
		// Port 0 takes any free port, and the URL is built from the port start returns; it is set
		// before the Builder runs.
		System.setProperty("solbedex.url", "http://127.0.0.1:" + backend.start(0));
		DeviceStandIn.initWorkManager(app);
		DeviceStandIn.grantLocation(app);
		configure(new SolbeDex.Builder(app, "test-app-key", new SolbedexServiceCallback() {
			@Override
			public void onStarted() {
				callbackCalls.add("started");
			}

			@Override
			public void onError(SolbedexError error) {
				callbackCalls.add("error " + error.getMessage());
			}
		})).build();
		SolbeDex.start();
	}

	/** Subclasses add their Builder settings here. */
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		return builder;
	}

	@After
	public void stopSdk() {
		SolbedexService worker = DeviceStandIn.worker();
		if (worker != null) {
			// Guarded because a test may end before any worker exists.
			worker.onStopped();
			if (worker.getMDwellTimer() != null) {
				// Cancelled so a pending dwell timer cannot fire into the next test.
				worker.getMDwellTimer().cancel();
			}
		}
		backend.stop();
		// Cleared so a later test cannot reach this stopped backend.
		System.clearProperty("solbedex.url");
	}

	protected SolbedexService worker() {
		return DeviceStandIn.worker();
	}

	protected long installId() {
		return SolbedexSettingsManager.getInstance(app).getInstallID();
	}

	protected void await(String what, BooleanSupplier condition) {
		if (!DeviceStandIn.waitFor(condition, WAIT)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Waits for the SDK to ask for a fix, then runs the GPS job with this one. */
	protected void fixAt(double lat, double lon, float accuracy) {
		await("a GPS job", () -> DeviceStandIn.gpsJobPending(app));
		// Each fix moves the clock 10 s ahead, so every fix is newer than the last.
		clock += 10_000;
		DeviceStandIn.runGpsJob(app, DeviceStandIn.fix(lat, lon, accuracy, clock));
	}

	/** Registers the device and takes the init fix 200 m east of the Cafe, then the fences. */
	protected void registerAndFetchFences() {
		await("the install id", () -> installId() >= 0);
		// 0.003° of longitude at 52.52° N is about 0.003 × 111 km × cos 52.52° ≈ 203 m, well
		// outside the Cafe's 50 m.
		fixAt(CAFE_LAT, CAFE_LON + 0.003, 10f);
		// The broadcast follows the stored fences, so waiting for it covers both.
		await("the fence list", () -> !broadcasts(SolbedexService.NEW_FENCE_LIST).isEmpty());
	}

	protected List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// Iterates over a copy, since broadcasts may be added from another thread while this loop
		// runs.
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	protected Location currentLocation() {
		return SolbedexDataManager.getInstance().getCurrentLocation();
	}
}
