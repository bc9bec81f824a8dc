package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.classes.SolbedexEvent;
import com.solbedex.managers.SolbedexBeaconManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.stubs.ble.BeaconRadio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Beacon fences, with the BLE radio played by BeaconRadio; tests named offline... run in offline mode. */
public class BeaconScanTest extends OnlineSdkTestBase {
	/** The sample's Shop door beacon fence: this UUID, major 1, minor 2, near, at lon 13.395 lat 52.52. */
	static final String SHOP_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	/**
	 * configure() reads the method name, so this rule decides each test's mode when the SDK is
	 * built.
	 */
	@Rule
	public final TestName test = new TestName();

	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		// The app UUID is the Shop beacon's, which makes the beacon fence part of the fetched
		// list.
		return builder.setUUID(SHOP_UUID).setOfflineMode(test.getMethodName().startsWith("offline"));
	}

	/** Takes a fix 14 m from the Shop door, plays the radio for the scan the SDK starts, and advertises its beacon. */
	private void seeTheShopDoorBeacon() {
		registerAndFetchFences();
		fixAt(52.52, 13.3952, 10f);
		await("the beacon scan", () -> !broadcasts(SolbedexService.BEACON_SCAN).isEmpty());
		// The first BEACON_SCAN broadcast has to report the scan started.
		assertTrue(broadcasts(SolbedexService.BEACON_SCAN).get(0).getBooleanExtra("scanning", false));
		assertNotNull(BeaconRadio.startRequestedScan(app));
		BeaconRadio.advertise(app, SHOP_UUID, 1, 2, -59, -65); // about 2 m away
		// The same major and minor under another UUID: the scan must drop it.
		BeaconRadio.advertise(app, "00000000-0000-0000-0000-000000000001", 1, 2, -59, -65);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the scan publishes what it saw
	}

	/** A fix 540 m away stops the scan (and no scan outlives the test). */
	private void leaveTheShopDoor() {
		// The far fix ends the scan with a second broadcast and stops the beacon service.
		fixAt(CAFE_LAT, CAFE_LON + 0.003, 10f);
		await("the scan's end", () -> broadcasts(SolbedexService.BEACON_SCAN).size() == 2);
		assertFalse(broadcasts(SolbedexService.BEACON_SCAN).get(1).getBooleanExtra("scanning", true));
		assertEquals(SolbedexBeaconManager.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theShopDoorBeaconIsSeenAndConfirmsTheEntry() {
		seeTheShopDoorBeacon();
		List<SolbedexBeacon> beacons = SolbedexDataManager.getInstance().getBeacons();
		assertEquals(1, beacons.size()); // the other UUID is left out
		assertEquals(SHOP_UUID + " 1 2 near", beacons.get(0).getUUID() + " " + beacons.get(0).getMajor() + " "
				+ beacons.get(0).getMinor() + " " + beacons.get(0).getProximity());
		await("the entry", () -> !broadcasts(SolbeDex.SolbedexEventEnter).isEmpty());
		// The location name carries the proximity in brackets.
		assertEquals("Shop door(near)", broadcasts(SolbeDex.SolbedexEventEnter).get(0).getStringExtra(SolbeDex.SolbedexLocationName));
		leaveTheShopDoor();
	}

	@Test
	public void offlineTheShopDoorBeaconGivesItsEntryOneDwellAndExitActions() {
		seeTheShopDoorBeacon();
		worker().getMDwellTimer().cancel(); // the test runs the dwell clock
		// Index 3 is the fourth fence, which is there only because of this app's UUID.
		SolbedexDataManager.getInstance().getFences()[3].getEvents().add(new SolbedexEvent(43, "dwell", 1, 0, -1, true, false));
		new SolbedexServiceInitTask().run(); // one second inside meets the window
		for (int period = 0; period < 2; period++) { // two more periods see it, each a new RSSI: a new pass
			BeaconRadio.advertise(app, SHOP_UUID, 1, 2, -59, -64 - period);
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the next period sees no beacon
		leaveTheShopDoor();
		// One dwell despite the later passes in range: repeated sightings must not fire it again.
		assertEquals(List.of("entry", "dwell", "exit"), OfflineModeTest.titles(broadcasts(SolbeDex.SolbedexActionBasic)));
	}
}
