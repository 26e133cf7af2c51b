/*
 * Runs PanoramaActivity under Robolectric against the AppServer stub, with location, sensors and
 * the service binding all supplied through the shadow framework. setUp clears the shared login
 * session and data cache and makes AsyncTask work run inline. It also registers a LocationService
 * binder, so the activity's bind call connects to a real service instance. Tests call start(),
 * then fix() to deliver a GPS position, then sense() to push sensor readings. Each helper idles
 * the main looper so posted callbacks have run before the assertions read dialogs, markers and the
 * list.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.ui.ar.MarkerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.AppServer;

/** The panorama against the app server stand-in, with location, sensors and camera fed through the host. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityTest {
	/**
	 * The LocationManager is read from the application once and fed by fix(), so the activity must
	 * obtain the same shadowed service for the simulated position to reach it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = app.getSystemService(LocationManager.class);

	@Before
	public void setUp() {
		// The server stub and the two singletons keep state between tests in one JVM, so all three
		// are reset before each test; otherwise a login or cached result would carry over.
		AppServer.reset();
		LoginSession.clearInstance();
		DataCache.clearInstance();
		// AsyncTask bodies run synchronously on the posting thread, so server calls finish within
		// the click or idle that starts them and no timed waiting is needed here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The service is created directly and its binder is registered for its ComponentName, so a
		// bindService call from the activity receives this binder on the next looper idle.
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
		// With this off, unbinding does not call onServiceDisconnected, so the activity's own
		// unbind does not trigger its disconnect handling.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	private PanoramaActivity start() {
		// setup() runs create, start, post-create, resume and the first layout; the idle that
		// follows delivers the service connection and anything posted during startup.
		PanoramaActivity activity = Robolectric.buildActivity(PanoramaActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A GPS fix 943 m west of the Kalvebod Fast station (2001), in Copenhagen. */
	private void fix() {
		// The fix carries the current time and a 10 m accuracy; 55.668, 12.560 is the point the
		// 943 m distance asserted below is measured from.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.668);
		l.setLongitude(12.560);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to listeners registered on the shadow manager, and the
		// idle runs whatever the activity posts in response before the caller asserts.
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds one synthetic event of the given sensor type with a fixed timestamp of 1 and sends it
	 * to the listeners registered on the shadow SensorManager.
	 */
	private void sense(int type, float... values) {
		SensorManager sm = app.getSystemService(SensorManager.class);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(1).build());
	}

	/**
	 * Searches the view tree depth-first for a TextView whose text equals text and clicks the
	 * first match, returning performClick's result; it returns false when nothing matches. The
	 * loop condition makes a plain non-group view fall straight through to false, which lets it
	 * press dialog buttons by their label.
	 */
	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	public void waitsForAFixThenShowsTheNearestChargersByCompassAndTilt() {
		PanoramaActivity activity = start();
		// The progress dialog is open from start() until a position arrives, because no fix has
		// been simulated yet.
		assertTrue(activity.progressDialog.isShowing());
		fix();
		// One fix is enough to run the search: its result is reported by toast, and the same five
		// places fill both the marker layer and the list adapter.
		assertEquals("5 places within 50 km", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.progressDialog.isShowing());
		assertEquals(5, activity.floatingLayout.getChildCount());
		assertEquals(5, activity.listView.getAdapter().getCount());
		// facing east, phone upright: the station due east is in the middle of the screen
		for (int i = 0; i < 300; i++)
			sense(Sensor.TYPE_ORIENTATION, 90, 0, 0);
		// The accelerometer reading puts almost all of gravity on the y axis with a small z part,
		// which is the upright pose the comment above refers to.
		sense(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0.1f);
		// Advancing 30 ms runs delayed work posted after the sensor events, so marker positions
		// are recomputed before screenX is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		MarkerView east = null;
		// The marker is found by its title rather than its index. If no title matches, east stays
		// null and the lines below throw instead of asserting.
		for (int i = 0; i < 5; i++) {
			MarkerView mv = (MarkerView) activity.floatingLayout.getChildAt(i);
			if ("Kalvebod Fast".equals(((TextView) mv.findViewById(R.id.txtTitle)).getText().toString()))
				east = mv;
		}
		// The station due east must sit within 3 pixels of the horizontal centre of the floating
		// layout.
		assertEquals(activity.floatingLayout.screenWidth / 2, east.screenX, 3);
		assertEquals("943 m", ((TextView) east.findViewById(R.id.txtDistValue)).getText().toString());
		// getCreatedFromResId gives the drawable resource the background was inflated from, which
		// shows which marker style was chosen.
		assertEquals(R.drawable.marker_square_green, shadowOf(east.findViewById(R.id.plainLayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void listModeAndMarkersOpenTheChargerOnTheMap() {
		PanoramaActivity activity = start();
		fix();
		View toggle = activity.findViewById(R.id.buttonList);
		// One press of the list toggle shows the list and hides both the camera layer and the
		// marker layer; a second press below returns to markers.
		toggle.performClick();
		assertEquals(View.VISIBLE, activity.listView.getVisibility());
		assertEquals(View.GONE, activity.cameraLayout.getVisibility());
		assertEquals(View.GONE, activity.floatingLayout.getVisibility());
		shadowOf(activity.listView).performItemClick(0);
		// A list item click starts TipMapActivity with the map action rather than opening details
		// in place.
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(TipMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("com.vg.tipcharge.ui.helpers.MAP_ACTION", map.getAction());
		toggle.performClick();
		assertEquals(View.VISIBLE, activity.floatingLayout.getVisibility());
		assertEquals(View.GONE, activity.listView.getVisibility());
		// a tapped marker opens its details; its map button opens the map, its directions button navigation
		MarkerView marker = (MarkerView) activity.floatingLayout.getChildAt(0);
		// The first click on a marker selects it and expands its detailed layout, which is where
		// the map and directions buttons live.
		marker.performClick();
		assertTrue(marker.selected);
		assertEquals(View.VISIBLE, marker.findViewById(R.id.detailedLayout).getVisibility());
		marker.findViewById(R.id.mapButton).performClick();
		assertEquals("com.vg.tipcharge.ui.helpers.MAP_ACTION", shadowOf(activity).getNextStartedActivity().getAction());
		marker.findViewById(R.id.dirButton).performClick();
		// The navigation URI begins with the charger's latitude, which starts with 55 for these
		// chargers.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("google.navigation:q=55."));
	}

	@Test
	public void gpsOffAndNetworkLossRaiseTheirAlerts() {
		// GPS is disabled before the activity starts, so the provider check made during startup
		// opens gpsAlert.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PanoramaActivity activity = start();
		assertTrue(activity.gpsAlert.isShowing());
		// Pressing the yes label opens the system location settings screen without closing the
		// activity.
		click(activity.gpsAlert.getWindow().getDecorView(), app.getString(R.string.yes));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// A broadcast with EXTRA_NO_CONNECTIVITY set swaps gpsAlert for secondaryDialog. The next
		// broadcast omits the extra, which reads as false, and brings gpsAlert back.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.secondaryDialog.isShowing());
		assertTrue(!activity.gpsAlert.isShowing());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!activity.secondaryDialog.isShowing());
		assertTrue(activity.gpsAlert.isShowing());
		// Answering no to the GPS alert finishes the activity.
		click(activity.gpsAlert.getWindow().getDecorView(), app.getString(android.R.string.no));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stoppingBeforeTheLocationServiceConnectsReleasesIt() {
		// The lifecycle runs to stop with no idle in between, so the posted service connection is
		// still pending when stop runs. The test then expects no bound connection to remain once
		// the looper is idled.
		Robolectric.buildActivity(PanoramaActivity.class).create().start().resume().pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void menuOpensItsScreens() {
		PanoramaActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(TipPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
