package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbedex.OnlineSdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.managers.SolbedexDataManager;

import org.junit.Test;

import java.util.List;

public class OnlinePathTest extends OnlineSdkTestBase {

	@Test
	public void startRegistersFetchesFencesAndReportsTheCafeEntry() {
		registerAndFetchFences();
		assertEquals(1L, installId());
		assertTrue(callbackCalls.contains("started"));
		List<Intent> lists = broadcasts(SolbedexService.NEW_FENCE_LIST);
		assertEquals(1, lists.size());
		List<SolbedexFenceView> views = lists.get(0).getParcelableArrayListExtra("fences");
		assertEquals(3, views.size()); // the beacon fence needs this app's UUID
		assertEquals("Cafe", views.get(0).getName());

		fixAt(CAFE_LAT, CAFE_LON + 0.0002, 10f);
		await("the entry", () -> !broadcasts(SolbeDex.SolbedexEventEnter).isEmpty());
		assertEquals("Cafe", broadcasts(SolbeDex.SolbedexEventEnter).get(0).getStringExtra(SolbeDex.SolbedexLocationName));
		await("the entry's message", () -> !broadcasts(SolbeDex.SolbedexActionBasic).isEmpty());
		SolbedexActionBasic message = (SolbedexActionBasic) broadcasts(SolbeDex.SolbedexActionBasic).get(0)
				.getSerializableExtra(SolbeDex.SolbedexActionBasicContent);
		assertEquals("Welcome to the Cafe", message.getTitle());
		Intent distance = broadcasts(SolbedexService.NEW_DISTANCE).get(0);
		assertEquals("36", distance.getStringExtra("distance"));
		assertTrue(distance.getBooleanExtra("inside", false));
		assertTrue(SolbedexDataManager.getInstance().getInside());
	}
}
