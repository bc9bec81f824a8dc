/*
 * Resets the SDK's static state by reflection so that each Robolectric test, which shares one
 * class loader with the others, starts as if the process were new. resetSdk clears SolbeDex's
 * created flag, instance id and context. It drops the three manager singletons so the next
 * getInstance builds fresh ones, and it empties the GPS scheduler's static fix list and updating
 * flag.
 */
package com.solbedex;

import com.solbedex.managers.ActivityRecognitionManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.managers.job.GpsManagerSchedulerService;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The SDK keeps process-wide singletons, and Robolectric reuses one class loader across tests:
 * each test starts from a fresh SDK state.
 */
public final class SdkTestSupport {
	private SdkTestSupport() {
	}

	public static void resetSdk() throws Exception {
		set(SolbeDex.class, "mCreated", false);
		set(SolbeDex.class, "mInstanceId", "");
		set(SolbeDex.class, "mContext", null);
		set(SolbedexSettingsManager.class, "mInstance", null);
		set(SolbedexDataManager.class, "mInstance", null);
		set(ActivityRecognitionManager.class, "mInstance", null);
		set(GpsManagerSchedulerService.class, "isUpdating", false);
		// The fix list is emptied in place, so the same list object stays in the field.
		Field locations = GpsManagerSchedulerService.class.getDeclaredField("mLocationArray");
		locations.setAccessible(true);
		((List<?>) locations.get(null)).clear();
	}

	/**
	 * Writes a static field whether or not it is private; a renamed field throws
	 * NoSuchFieldException and fails the test's setup.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
