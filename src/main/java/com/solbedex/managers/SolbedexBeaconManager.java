/*
 * A started service runs one BLE scan and a publish task on the main looper. Scan results go
 * through parseBeacon, are filtered by the configured UUID, and are collected in mSeen. Every
 * SCAN_PERIOD, mPublishTask stores the period's beacons in SolbedexDataManager and broadcasts
 * BEACON_UPDATE if their text differs from the last list published; it then clears mSeen and
 * reposts itself. onStartCommand starts the scan and the task only once per instance, and
 * onDestroy stops both and empties the shared list.
 */
package com.solbedex.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solbedex.classes.SolbedexBeacon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scans BLE advertisements for iBeacons of the configured UUID. Every SCAN_PERIOD the beacons
 * seen in that period are kept in SolbedexDataManager, and a change is broadcast as
 * "BroadcastBeaconUpdate", so a beacon no longer seen drops out.
 */
public class SolbedexBeaconManager extends Service {
	private static final String TAG                 = "SolbedexBeaconMgr";
	public static final String  BEACON_UPDATE       = "BroadcastBeaconUpdate";
	/**
	 * The period in ms: a beacon must be seen again within 5 s to stay in the published list.
	 */
	private static final long   SCAN_PERIOD         = 5000;
	private static final int    APPLE_COMPANY_ID    = 0x004C;
	private static final String CHANNEL_ID          = "Solbedex beacon scan";
	private static final int    NOTIFICATION_ID     = 4711;

	/**
	 * mPublishTask runs and reposts itself on this main-looper handler.
	 */
	private final Handler                     mHandler   = new Handler(Looper.getMainLooper());
	/**
	 * The key uuid:major:minor means repeated sightings within a period keep only the latest
	 * reading, and insertion order sets the order of the published list.
	 */
	private final Map<String, SolbedexBeacon> mSeen      = new LinkedHashMap<>();
	/**
	 * It starts empty, which no list's toString equals, so the first period always publishes, even
	 * an empty "[]".
	 */
	private String                            mPublished = "";
	private BluetoothLeScanner                mScanner;
	private String                            mUUID;
	private boolean                           mDevMode;

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			SolbedexBeacon beacon = parseBeacon(result);
			// parseBeacon writes the UUID in lowercase hex, so the comparison ignores case to
			// match the configured UUID however it is written.
			if (beacon != null && beacon.getUUID().equalsIgnoreCase(mUUID)) {
				mSeen.put(beacon.getUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor(), beacon);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			if (mDevMode) Log.i(TAG, "Beacon scan failed: " + errorCode);
		}
	};

	private final Runnable mPublishTask = new Runnable() {
		@Override
		public void run() {
			// Compares the text of the lists, not the objects, so a changed rssi or proximity, or
			// a different order, counts as a change and is broadcast.
			String seen = mSeen.values().toString();
			if (!seen.equals(mPublished)) {
				mPublished = seen;
				// A copy is stored, so the clear below does not empty the list that readers hold.
				SolbedexDataManager.getInstance().setBeacons(new ArrayList<>(mSeen.values()));
				Intent intent = new Intent();
				intent.setAction(BEACON_UPDATE);
				sendBroadcast(intent);
			}
			// Clearing after every period is what drops beacons that are no longer seen.
			mSeen.clear();
			mHandler.postDelayed(this, SCAN_PERIOD);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs on every start command, before the scanner check. Notification
		// channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= 26) {
			startForeground(NOTIFICATION_ID, createNotification());
		}
		// mScanner is null only until a start succeeds, so later start commands do not begin a
		// second scan. A failed start leaves it null, and the next start command tries again.
		if (mScanner == null) {
			mDevMode = SolbedexSettingsManager.getInstance(this).getDevMode();
			mUUID = SolbedexSettingsManager.getInstance(this).getUUID();
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
			mScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
			// With no Bluetooth manager, adapter or LE scanner, the service stops itself and asks
			// not to be restarted.
			if (mScanner == null) {
				if (mDevMode) Log.i(TAG, "Bluetooth LE scanner is not available");
				stopSelf();
				return START_NOT_STICKY;
			}
			mScanner.startScan(mScanCallback);
			// The first publish comes one period after the scan starts.
			mHandler.postDelayed(mPublishTask, SCAN_PERIOD);
			if (mDevMode) Log.i(TAG, "Beacon scan started for UUID " + mUUID);
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removing the callback ends the self-reposting loop; without it, the task would keep
		// running after the service is gone.
		mHandler.removeCallbacks(mPublishTask);
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
			mScanner = null;
		}
		// Leaves an empty list, not null, for readers of the shared beacons.
		SolbedexDataManager.getInstance().setBeacons(new ArrayList<SolbedexBeacon>());
		super.onDestroy();
	}

	private Notification createNotification() {
		NotificationManager manager = getSystemService(NotificationManager.class);
		// Creating a channel that already exists is harmless, so this can run on every start;
		// IMPORTANCE_MIN keeps the notification unobtrusive.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Beacon scan", NotificationManager.IMPORTANCE_MIN));
		return new Notification.Builder(this, CHANNEL_ID)
				.setContentTitle("Beacon scan")
				.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
				.build();
	}

	/**
	 * Reads an iBeacon advertisement: Apple's manufacturer data 0x02 0x15, then the UUID (16
	 * bytes), major and minor (2 bytes each, big-endian) and the tx power at 1 m (signed byte).
	 */
	static SolbedexBeacon parseBeacon(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] data = record != null ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
		// Requires at least 23 bytes so that index 22 exists. Shorter data, or data without the
		// 0x02 0x15 prefix, is not an iBeacon and yields null.
		if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		// Bytes 2 to 17 become 32 lowercase hex digits, which are then split 8-4-4-4-12.
		for (int i = 2; i < 18; i++) {
			hex.append(String.format("%02x", data[i]));
		}
		String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20);
		// Masking with 0xff prevents sign extension, so bytes 0x80 0x01 give 32769 rather than a
		// negative value.
		int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
		int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
		// Kept signed, so the byte 0xc5 reads as -59.
		int txPower = data[22];
		int rssi = result.getRssi();
		return new SolbedexBeacon(uuid, major, minor, rateProximity(rssi, txPower), txPower, rssi);
	}

	/**
	 * Estimates the distance from the signal's loss against the tx power at 1 m (free space):
	 * under 0.5 m is immediate, under 3 m near, beyond that far; no signal is unknown.
	 */
	static String rateProximity(int rssi, int txPower) {
		// A zero on either side is read as no reading.
		if (rssi == 0 || txPower == 0) {
			return "unknown";
		}
		// A free-space estimate in metres. With txPower -59, an rssi of -65 gives 10^(6/20) ≈ 2.0
		// m, which is near. An rssi of -50 gives about 0.35 m, immediate. An rssi of -70 gives
		// about 3.5 m, far.
		double distance = Math.pow(10.0, (txPower - rssi) / 20.0);
		if (distance < 0.5) {
			return "immediate";
		}
		return distance < 3.0 ? "near" : "far";
	}
}
