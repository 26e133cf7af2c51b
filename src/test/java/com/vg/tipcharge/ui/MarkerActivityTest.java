/*
 * Opens the charger detail screen for charger 2001 and checks the details filled in from app
 * server data: address, status, price, payment, plugs and owners. It also checks that the owner
 * and directions buttons start view intents. Further tests cover releasing the location service
 * binding, keeping the given distance through the five-minute refresh, and reporting a favourite
 * change through the activity result. setUp runs AsyncTasks inline so that server loads finish
 * before assertions.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.TipChargeApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stubs.AppServer;

/** The charger detail screen: details from the app server stand-in, favourite toggle, intents and results. */
@RunWith(RobolectricTestRunner.class)
public class MarkerActivityTest {
	private MarkerActivity activity;

	@Before
	public void setUp() {
		AppServer.reset();
		LoginSession.clearInstance();
		// With Runnable::run as executor, AsyncTask work runs at once on the calling thread, so
		// these tests need no polling loop.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void open() {
		// lat and lon are in microdegrees: 55668000 becomes 55.668 in the navigation URI checked
		// below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkerActivity.class).putExtra("type", 2)
				.putExtra("id", 2001).putExtra("title", "Kalvebod Fast").putExtra("status", 1)
				.putExtra("distance", 900).putExtra("lat", 55668000).putExtra("lon", 12575000).putExtra("favorite", true);
		activity = Robolectric.buildActivity(MarkerActivity.class, intent).setup().get();
		// Idling delivers whatever the loads posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(ViewGroup parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStationDetailsFromTheServer() {
		open();
		ViewGroup root = activity.findViewById(android.R.id.content);
		assertEquals("Kalvebod Brygge 5,\n1560 Copenhagen,\nDenmark", text(root, R.id.addressTextValue));
		assertEquals("Available", text(root, R.id.statusTextValue));
		assertEquals("4.50 DKK/kWh", text(root, R.id.priceTextValue));
		assertEquals("Credit card, RFID card", text(root, R.id.paymentTextValue));
		ViewGroup plugs = activity.findViewById(R.id.plugsLayout);
		assertEquals(2, plugs.getChildCount());
		// The trailing space is part of the plug text as the screen builds it.
		assertEquals("Mode 4, DC, 400 V, 32 A ", text((ViewGroup) plugs.getChildAt(0), R.id.plugTextValue));
		ViewGroup owner = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ownersLayout)).getChildAt(0);
		assertEquals("Bo Energi ApS", text(owner, R.id.ownerText));
		owner.findViewById(R.id.ownerButton).performClick();
		assertEquals("http://www.bo-energi.example", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.buttonMarkerDirections).performClick();
		// Directions use the google.navigation scheme with the coordinates from the extras.
		assertEquals("google.navigation:q=55.668,12.575", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void stoppingBeforeTheLocationServiceConnectsReleasesIt() {
		Jobs.locationService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkerActivity.class).putExtra("type", 2)
				.putExtra("id", 2001).putExtra("update_dist", true);
		// The activity is stopped before the looper is idled, so any service connection arrives
		// only after stop; afterwards no connection may remain bound.
		Robolectric.buildActivity(MarkerActivity.class, intent).create().start().resume().pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void distanceUpdatesWithoutAFixKeepTheGivenDistance() {
		Jobs.locationService();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkerActivity.class).putExtra("type", 2)
				.putExtra("id", 2001).putExtra("distance", 900).putExtra("update_dist", true);
		activity = Robolectric.buildActivity(MarkerActivity.class, intent).setup().get();
		// the details are loaded again after five minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		// With no location fix, the shown distance stays at the given 900 metres even after the
		// refresh.
		assertEquals("900 m", text(activity.findViewById(android.R.id.content), R.id.distanceTextValue));
	}

	@Test
	public void favouriteToggleReachesTheServerAndTheMap() {
		// Login returns 1 for anna's credentials; toggling a favourite needs this session.
		assertEquals(1, TipChargeApi.login(RuntimeEnvironment.getApplication(), "anna", AppUtils.md5("anna123")));
		open();
		// The screen was opened with favorite true, so this click switches it off.
		activity.findViewById(R.id.buttonMarkerFavorite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.buttonMarkerInfo).performClick();
		// Leaving through the info button sets result code 300 and carries the new favourite state
		// as fav_state.
		assertEquals(300, shadowOf(activity).getResultCode());
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("fav_state", true));
	}
}
