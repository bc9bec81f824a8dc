/*
 * Checks how SolbeDex.Builder stores its settings. Only the first build after a reset writes them,
 * and an out-of-range silence-window hour falls back to its default one bound at a time. Each test
 * resets the SDK first, so a build from an earlier test never counts as the first.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solbedex.managers.SolbedexSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SolbeDexBuilderTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.resetSdk();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void onlyTheFirstBuildStoresItsSettings() {
		// Set before any build; the last assertion expects the settings to hold it once the first
		// build has run.
		SolbeDex.updateInstanceId("instance-1");
		new SolbeDex.Builder(context, "key-1", null)
				.setUUID("uuid-1")
				.setDevMode(true)
				.setOfflineMode(true)
				.setTags(Collections.singletonMap("group", "a"))
				.build();
		// A second build with other values; the assertions below expect none of them to replace
		// the first build's.
		new SolbeDex.Builder(context, "key-2", null).setUUID("uuid-2").setDevMode(false).build();

		SolbedexSettingsManager settings = SolbedexSettingsManager.getInstance(context);
		assertTrue(SolbeDex.isCreated());
		assertEquals("key-1", settings.getAppKey());
		assertEquals("uuid-1", settings.getUUID());
		assertTrue(settings.getDevMode());
		assertTrue(settings.getOfflineMode());
		assertEquals(Collections.singletonMap("group", "a"), settings.getTags());
		assertEquals("instance-1", settings.getInstanceId());
	}

	@Test
	public void silenceWindowFallsBackPerBound() {
		// A start of 30 is no hour of the day and falls back to 23, while the valid stop of 2 is
		// kept, so the window runs from 23 to 2.
		new SolbeDex.Builder(context, "key", null).setSilenceWindow(30, 2).build();
		SolbedexSettingsManager settings = SolbedexSettingsManager.getInstance(context);
		assertEquals(23, settings.getSilenceStart());
		assertEquals(2, settings.getSilenceStop());

		// The setter alone: a stop of -1 falls back to 5, and the valid start of 7 stays.
		settings.setSilenceWindow(7, -1);
		assertEquals(7, settings.getSilenceStart());
		assertEquals(5, settings.getSilenceStop());
	}
}
