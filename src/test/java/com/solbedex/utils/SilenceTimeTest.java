package com.solbedex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solbedex.SdkTestSupport;
import com.solbedex.managers.SolbedexSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SilenceTimeTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.resetSdk();
		context = RuntimeEnvironment.getApplication();
	}

	/** Checks at the given local hour, by moving the default time zone so that it is that hour now. */
	private boolean silentAt(int hour) {
		TimeZone saved = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = (hour - utcHour + 36) % 24 - 12;
		try {
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
			return UtilFunctions.INSTANCE.checkSilenceTime(context);
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void theDefaultWindowWrapsPastMidnight() {
		// defaults: 23..5
		assertEquals(true, silentAt(23));
		assertEquals(true, silentAt(0));
		assertEquals(true, silentAt(4));
		assertEquals(false, silentAt(5));
		assertEquals(false, silentAt(22));
	}

	@Test
	public void aWindowWithinOneDayEndsBeforeItsStopHour() {
		SolbedexSettingsManager.getInstance(context).setSilenceWindow(9, 17);
		assertEquals(false, silentAt(8));
		assertEquals(true, silentAt(9));
		assertEquals(false, silentAt(17));
	}
}
