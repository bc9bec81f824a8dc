/*
 * Calls SolbeDex's public methods while the SDK runs against the backend, and checks what reaches
 * the backend or WorkManager. The checks cover the instance id, a fence refetch, tags on the next
 * observation, cancelling the worker and an exception report. Each test first waits for the
 * install id, directly or through registerAndFetchFences, so the device is registered before the
 * call under test.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.solbedex.managers.ExceptionManager;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** SolbeDex's calls an app makes while the SDK runs, and the SDK's exception report. */
public class SolbeDexCallsTest extends OnlineSdkTestBase {

	@Test
	public void updateInstanceIdStoresItAndSendsItToTheBackend() {
		await("the install id", () -> installId() >= 0);
		SolbeDex.updateInstanceId("instance-7");
		assertEquals("instance-7", SolbedexSettingsManager.getInstance(app).getInstanceId());
		// The stored id alone is not enough; this waits until the backend's record for this
		// install holds it too.
		await("the PUT /install/1/", () -> "instance-7".equals(backend.instanceId(installId())));
	}

	@Test
	public void updateFencesFetchesTheFencesAgain() {
		registerAndFetchFences();
		SolbeDex.updateFences();
		fixAt(CAFE_LAT, CAFE_LON + 0.003, 10f); // where they were fetched: only the call refetches
		// A second NEW_FENCE_LIST broadcast shows the fences were fetched again after the call.
		await("a second fence list", () -> broadcasts(SolbedexService.NEW_FENCE_LIST).size() == 2);
	}

	@Test
	public void setTagsGoWithTheNextObservation() {
		registerAndFetchFences();
		SolbeDex.setTags(Map.of("tier", "gold"));
		// A fix about 14 m from the Cafe's centre makes an observation, which should carry the
		// tags set just before it.
		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the observation's tags", () -> backend.tags(installId()).equals(Map.of("tier", "gold")));
	}

	@Test
	public void stopCancelsTheWorker() throws Exception {
		await("the install id", () -> installId() >= 0); // the first run is up before WorkManager changes
		// WorkManager as on a busy device: the worker is started but its run never gets a thread
		WorkManagerTestInitHelper.closeWorkDatabase();
		// An executor that drops every task, so enqueued work is never run and stop meets a worker
		// that has not finished.
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(run -> { }).build());
		SolbeDex.start();
		SolbeDex.stop();
		List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("solbedex_worker").get();
		// The unique work's entry must end up cancelled, not merely left enqueued.
		assertEquals(WorkInfo.State.CANCELLED, works.get(0).getState());
	}

	@Test
	public void sendExceptionReachesTheBackend() {
		await("the install id", () -> installId() >= 0);
		ExceptionManager.sendException(app, worker().mRetrofit, new IllegalStateException("boom"), Map.of("where", "test"));
		await("the report", () -> backend.exceptions().size() == 1);
		String report = backend.exceptions().get(0);
		// The report must carry this install's id (1 on a fresh backend), the exception's message
		// and the extra map's key.
		assertTrue(report, report.contains("\"installId\":1") && report.contains("boom") && report.contains("where"));
	}
}
