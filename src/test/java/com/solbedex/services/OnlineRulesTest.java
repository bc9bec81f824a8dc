package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.stubs.device.DeviceStandIn;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The rules and error paths the online path rests on, run in a silence window over the current hour. */
public class OnlineRulesTest extends OnlineSdkTestBase {

	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return builder.setSilenceWindow(hour, (hour + 2) % 24);
	}

	@Test
	public void silenceHoldsTheActionAndAPoorFixIsNotEvaluated() {
		registerAndFetchFences();
		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the entry", () -> !broadcasts(SolbeDex.SolbedexEventEnter).isEmpty());
		// The next job comes once the entry's report is done; 200 m is too poor to evaluate.
		fixAt(CAFE_LAT, CAFE_LON + 0.001, 200f);
		assertEquals(200f, currentLocation().getAccuracy(), 0f);
		assertEquals(1, broadcasts(SolbedexService.NEW_DISTANCE).size());
		assertTrue(broadcasts(SolbeDex.SolbedexActionBasic).isEmpty());
	}

	@Test
	public void failedCallsReportNullBodiesAndStepTheRetry() {
		await("the install id", () -> installId() >= 0);
		SolbedexService worker = worker();
		Location here = DeviceStandIn.fix(CAFE_LAT, CAFE_LON, 10f, clock);
		worker.getInstallID(" ", ""); // a blank app key: 400, no body
		await("the exception report", () -> backend.exceptions().size() == 1);
		assertTrue(backend.exceptions().get(0).contains("body is null"));
		await("the retry after 30 s", () -> attempts(worker) == 1);
		SolbedexSettingsManager.getInstance(app).setInstallID(99); // unknown to the backend: 404
		worker.getFences(here, worker.getGEO_RADIUS());
		await("the exception report", () -> backend.exceptions().size() == 2);
		await("the retry after 180 s", () -> attempts(worker) == 2);

		backend.stop();
		worker.getInstallID("test-app-key", "");
		await("the retry after 1800 s", () -> attempts(worker) == 3);
		assertEquals(1800, worker.getAttemptRetryInverval()); // and there it stays
		worker.clearAttempts();
		worker.getFences(here, worker.getGEO_RADIUS());
		await("the retry after 30 s", () -> attempts(worker) == 1);
		assertEquals(2, backend.exceptions().size());
	}

	private static int attempts(SolbedexService worker) {
		try {
			Field attempt = SolbedexService.class.getDeclaredField("mAttempt");
			attempt.setAccessible(true);
			return attempt.getInt(worker);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
