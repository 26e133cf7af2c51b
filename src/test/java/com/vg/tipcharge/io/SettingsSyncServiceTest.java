/*
 * Calls SettingsSyncService.onHandleIntent directly for its get and set actions. A get intent
 * fills the DataCache singleton with user info, settings and RFID cards. A set intent sends
 * changed profile, filter and RFID Bundles, and a later get from a cleared cache must read them
 * back. setUp resets the server, session and cache and logs in before building the service, so
 * each test starts logged in. The second test listens for the local show broadcast to see how a
 * refused step is reported.
 */
package com.vg.tipcharge.io;

import static android.os.Looper.getMainLooper;
import static com.vg.tipcharge.io.AppUtils.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** The user screen's settings: parameters, map-filter flags and RFID cards, fetched and saved through SettingsSyncService. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncServiceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Shared get intent; each true extra asks for one part of the settings.
	 */
	private final Intent get = new Intent("action.settings.get").putExtra("userInfo", true)
			.putExtra("userSettings", true).putExtra("rfidSettings", true);
	private SettingsSyncService service;

	@Before
	public void setUp() {
		AppServer.reset();
		LoginSession.clearInstance();
		DataCache.clearInstance();
		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna123")));
		service = Robolectric.buildService(SettingsSyncService.class).create().get();
	}

	/**
	 * Scans the cached cards, each a HashMap, and returns the pin of the first whose id matches,
	 * or null when none matches. Calling equals on the wanted id means a card without an id is
	 * just skipped.
	 */
	private static String pinOf(String id) {
		for (Object card : DataCache.getInstance().getItemList()) {
			if (id.equals(((HashMap<?, ?>) card).get("id"))) {
				return (String) ((HashMap<?, ?>) card).get("pin");
			}
		}
		return null;
	}

	@Test
	public void fetchesThenSavesParametersFlagsAndACardPin() {
		// onHandleIntent is called directly, so the whole fetch finishes before the next line.
		service.onHandleIntent(get);
		DataCache cache = DataCache.getInstance();
		assertEquals("Anna Holm", cache.getMap().get("user"));
		assertTrue(cache.getConfigBundle().getBoolean("available"));
		assertFalse(cache.getConfigBundle().getBoolean("a16"));
		assertEquals("anna@example.org", cache.getProfileBundle().getString("email"));
		List<?> cards = cache.getItemList();
		assertEquals(2, cards.size());
		// Card 7 starts with PIN 1234, which the set below changes.
		assertEquals("1234", pinOf("7"));
		((List<Object>) cards).add(0, new HashMap<String, String>()); // a card the server sent without an id

		Bundle profile = new Bundle();
		profile.putString("email", "ev@anna.example");
		profile.putString("language", "da");
		Bundle flags = new Bundle();
		flags.putBoolean("a16", true);
		flags.putBoolean("available", false);
		Bundle rfid = new Bundle();
		rfid.putString("id", "7");
		rfid.putString("pin", "4321");
		// One set intent carries all three Bundles, so every kind of change is sent in a single
		// call.
		service.onHandleIntent(new Intent("action.settings.set").putExtra("chInfoParams", profile)
				.putExtra("mapFilterParams", flags).putExtra("rfidParams", rfid));

		// The cache is cleared so the next get must fill it from the server, proving the changes
		// were saved there.
		DataCache.clearInstance();
		service.onHandleIntent(get);
		cache = DataCache.getInstance();
		assertTrue(cache.getConfigBundle().getBoolean("a16"));
		assertFalse(cache.getConfigBundle().getBoolean("available"));
		assertEquals("ev@anna.example", cache.getProfileBundle().getString("email"));
		assertEquals("da", cache.getProfileBundle().getString("language"));
		assertEquals("4321", pinOf("7"));
	}

	@Test
	public void aRefusedStepEndsTheChainWithItsCodeInTheBroadcast() {
		final List<Intent> shown = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(intent);
			}
		}, new IntentFilter("action.settings.show"));
		service.onHandleIntent(get);
		Bundle rfid = new Bundle();
		rfid.putString("id", "8"); // a free card takes no PIN
		rfid.putString("pin", "4321");
		service.onHandleIntent(new Intent("action.settings.set").putExtra("rfidParams", rfid));
		// Local broadcasts are delivered through the main looper, so it is idled before shown is
		// read.
		shadowOf(getMainLooper()).idle();

		Intent last = shown.get(shown.size() - 1);
		// The last broadcast carries the progress value and response code that the refused RFID
		// step reported.
		assertEquals(16, last.getIntExtra("progress", 0));
		assertEquals(20, last.getIntExtra("responseMsg", 0));
		// The refused PIN is not stored on card 8.
		assertEquals(null, pinOf("8"));
	}
}
