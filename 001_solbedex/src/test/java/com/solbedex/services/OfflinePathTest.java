package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexActionBasic;

import org.junit.Test;

public class OfflinePathTest extends OnlineSdkTestBase {

	@Override
	protected SolbeDex.Builder configure(SolbeDex.Builder builder) {
		return builder.setOfflineMode(true);
	}

	@Test
	public void offlineModeWorksOutTheCafeEntryOnTheDeviceAndKeepsAskingForFixes() {
		registerAndFetchFences();
		fixAt(CAFE_LAT, CAFE_LON + 0.0015, 10f);
		// the next fix is due at the pace of the distance left (5 s here), not after the 600 s cap
		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the entry's message", () -> !broadcasts(SolbeDex.SolbedexActionBasic).isEmpty());
		SolbedexActionBasic message = (SolbedexActionBasic) broadcasts(SolbeDex.SolbedexActionBasic).get(0)
				.getSerializableExtra(SolbeDex.SolbedexActionBasicContent);
		assertEquals("entry", message.getTitle());
		assertTrue(broadcasts(SolbeDex.SolbedexEventEnter).isEmpty()); // no server confirms it offline
	}
}
