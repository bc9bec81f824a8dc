// Stand-in for the device's BLE radio under Robolectric, on top of its Bluetooth shadows: starts
// the beacon scan service the SDK asked Android for, and hands the running scans iBeacon
// advertisements.
package com.solbedex.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;

import com.solbedex.managers.SolbedexBeaconManager;

import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class BeaconRadio {
	private BeaconRadio() {
	}

	/** Starts the beacon scan service if it is the next service the SDK asked for; returns it, or null. */
	public static SolbedexBeaconManager startRequestedScan(Application app) {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null || !SolbedexBeaconManager.class.getName().equals(intent.getComponent().getClassName())) {
			return null;
		}
		return Robolectric.buildService(SolbedexBeaconManager.class, intent).create().startCommand(0, 1).get();
	}

	/**
	 * Hands the scans running on this context's adapter an iBeacon advertisement: manufacturer data
	 * of company 0x004C, 0x02 0x15, the UUID, major, minor and the tx power at 1 m.
	 */
	public static void advertise(Application app, String uuid, int major, int minor, int txPower, int rssi) {
		UUID id = UUID.fromString(uuid);
		ByteBuffer ad = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
				.put((byte) 0x02).put((byte) 0x15).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) txPower);
		ScanResult result = new ScanResult(null, ScanRecord.parseFromBytes(ad.array()), rssi, SystemClock.elapsedRealtimeNanos());
		BluetoothManager manager = app.getSystemService(BluetoothManager.class);
		for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}
}
