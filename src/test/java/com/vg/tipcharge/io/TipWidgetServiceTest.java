/*
 * Runs the home-screen widget end to end under Robolectric. setUp creates a widget whose update
 * starts TipWidgetService and binds a real LocationService, so fixes simulated on the
 * LocationManager reach the widget service. AsyncTask work is captured in a list instead of
 * running at once. Each test starts the service from its recorded start intent, feeds a fix or
 * lets time pass, runs the captured tasks, and reads the status the widget shows. The three cases
 * are a nearby charger, no fix within a minute, and a server that cannot be reached.
 */
package com.vg.tipcharge.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.ui.TipWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AppServer;

/** The home-screen widget against the app server stand-in, with fixes fed through the host. */
@RunWith(RobolectricTestRunner.class)
public class TipWidgetServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * AsyncTask background work lands here through the overridden executor, and runTasks drains
	 * it.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private int id;

	@Before
	public void setUp() {
		AppServer.reset();
		DataCache.clearInstance();
		// Holding background work back lets startService see the Refreshing… state before any
		// lookup has run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		LocationService location = Robolectric.buildService(LocationService.class).create().get();
		// Any bind to LocationService gets this real service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), location.onBind(null));
		// as on a device, each update replaces the widget's views
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// Creating the widget starts TipWidgetService; startService picks up that start intent.
		id = widgets.createWidget(TipWidgetProvider.class, R.layout.widget_layout);
	}

	private TipWidgetService startService() {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(TipWidgetService.class.getName(), start.getComponent().getClassName());
		// startCommand runs onStartCommand with no flags and start id 1, after which the widget
		// must already show Refreshing….
		TipWidgetService service = Robolectric.buildService(TipWidgetService.class, start).create().startCommand(0, 1).get();
		assertEquals("Refreshing…", text(R.id.status));
		return service;
	}

	/** Runs the widget's queued background tasks, then their results. */
	private void runTasks() {
		// Loops until the list is empty, so tasks queued while another runs are run too.
		while (!tasks.isEmpty())
			tasks.remove(0).run();
		// Idling the main looper delivers the tasks' results, which update the widget.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int viewId) {
		// Looks up the view afresh on each call because every update recreates the widget's views.
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	@Test
	public void showsTheNearestChargerAndRefreshesOnTap() {
		TipWidgetService service = startService();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.668);
		fix.setLongitude(12.560);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Delivering the fix on the main looper lets the service queue its nearby lookup, which
		// runTasks then runs.
		shadowOf(Looper.getMainLooper()).idle();
		runTasks();
		assertEquals("Vesterbro", text(R.id.status));
		assertEquals("612 m", text(R.id.distance));
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.mapButton).getVisibility());
		// Once the result is shown, the service stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
		shadowOf(app).clearStartedServices();
		// Tapping the widget starts the service again, which is how it refreshes.
		widgets.getViewFor(id).findViewById(R.id.widget).performClick();
		assertEquals(TipWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void showsNoLocationWhenNoFixComesWithinAMinute() {
		TipWidgetService service = startService();
		// 61 s passes the one-minute wait for a fix without any fix arriving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		runTasks();
		assertEquals(app.getString(R.string.widget_no_location), text(R.id.status));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void showsAConnectionProblemWhenTheServerCannotBeReached() {
		TipWidgetService service = startService();
		final Resources res = app.getResources();
		// Resources that return an address on local port 9 for url_development and the usual
		// string for everything else, so only the server call fails.
		Context offline = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int resId) {
						return resId == R.string.url_development ? "http://127.0.0.1:9/" : res.getString(resId);
					}
				};
			}
		};
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// The task is run directly with a bare network fix, skipping location handling, so only
		// the connection failure path is tested.
		new NearbyWidgetTask(service, offline).execute(fix);
		runTasks();
		assertEquals(app.getString(R.string.widget_connection_problem), text(R.id.status));
	}
}
