/*
 * Runs TipMapActivity under Robolectric against the AppServer stub and DirectionsServer. Before
 * each test the session, cache and server are reset, location permissions are granted, and a last
 * known network fix is set. open() binds a real LocationService and builds the activity.
 * AsyncTasks are not forced inline here, so idle() sleeps real time while also advancing the main
 * looper, and await() polls a condition that way. Tests read the shown chargers by reflecting on
 * the map's ItemizedOverlays, touch the map with synthetic MotionEvents, and run recorded
 * SettingsSyncService starts by hand through runSettingsServices().
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.SettingsSyncService;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.helpers.AppLaunchHelper;
import com.vg.tipcharge.ui.helpers.MapOverlayManager;
import com.vg.tipcharge.ui.model.PathOverlay;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;
import stubs.DirectionsServer;

/** The map screen's jobs, run as a user would against the app server and geocoder stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TipMapActivityTest {
	/**
	 * controller is kept so tests can send new intents or recreate the screen. map must be re-read
	 * from it after recreate, because a new activity instance replaces the old one.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	LocationManager locations;
	ActivityController<TipMapActivity> controller;
	TipMapActivity map;

	@Before
	public void setUp() {
		AppServer.reset();
		LoginSession.clearInstance();
		DataCache.clearInstance();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = app.getSystemService(LocationManager.class);
		// The opening centre comes from this fix: 55.6761 and 12.5683 times 1e6 give the 55676100
		// and 12568300 microdegree values the tests assert.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(55.6761);
		here.setLongitude(12.5683);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// Every test starts with this filter preference at 1, which shows a single charger around
		// the user on opening. A test that needs another value overwrites it before open().
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("filter_chnumber", 1).commit();
	}

	/** Opens the map with the location service bound, and waits for its first searches. */
	void open(Intent intent) throws Exception {
		// The binding mirrors the panorama tests: bindService to LocationService receives this
		// service's binder.
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
		controller = Robolectric.buildActivity(TipMapActivity.class, intent).setup();
		map = controller.get();
		// The 1500 ms gives the first searches, which run on background threads, time to answer
		// and reach the overlays.
		idle(1500);
	}

	void open() throws Exception {
		open(new Intent(app, TipMapActivity.class));
	}

	void logIn() {
		assertEquals(1, TipChargeApi.login(app, "anna", AppUtils.md5("anna123")));
	}

	/** Lets background tasks and the main looper run for about ms milliseconds. */
	static void idle(int ms) throws Exception {
		// Integer division drops any remainder. For example, idle(1500) runs 75 rounds of a 20 ms
		// real sleep plus 20 ms of looper time, and idle(10) does nothing.
		for (int i = 0; i < ms / 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	void await(Callable<Boolean> done) throws Exception {
		// Polls at most 250 times at about 20 ms each, roughly five seconds, then asserts the
		// condition. The latest toast is included in the failure message because errors are
		// usually reported by toast.
		for (int i = 0; i < 250 && !done.call(); i++) {
			idle(20);
		}
		assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.call());
	}

	/** The chargers shown, by id; clusters as -1. */
	List<Integer> shown() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (TipOverlayItem item : items()) {
			// Chargers are identified by getAmount(), and an item of type 3 is a cluster that
			// counts as -1, so a list such as [1001, -1] means one charger and one cluster.
			ids.add(item.getType() == 3 ? -1 : item.getAmount());
		}
		return ids;
	}

	List<TipOverlayItem> items() throws Exception {
		// createItem is protected in ItemizedOverlay, so it is called through reflection for each
		// index below size(). Overlays that are not itemized fail the loop condition and add
		// nothing.
		Method createItem = ItemizedOverlay.class.getDeclaredMethod("createItem", int.class);
		createItem.setAccessible(true);
		List<TipOverlayItem> items = new ArrayList<TipOverlayItem>();
		for (Overlay o : map.mapView.getOverlays()) {
			for (int i = 0; o instanceof ItemizedOverlay && i < ((ItemizedOverlay) o).size(); i++) {
				Object item = createItem.invoke(o, i);
				if (item instanceof TipOverlayItem) {
					items.add((TipOverlayItem) item);
				}
			}
		}
		return items;
	}

	void tap(GeoPoint at) {
		// The point is projected to screen pixels, and both the down and the up land 5 pixels
		// above it, with nothing between them, so the map sees a tap.
		android.graphics.Point p = map.mapView.getProjection().toPixels(at, null);
		touch(MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(MotionEvent.ACTION_UP, p.x, p.y - 5);
	}

	void longPress(GeoPoint at) throws Exception {
		android.graphics.Point p = map.mapView.getProjection().toPixels(at, null);
		touch(MotionEvent.ACTION_DOWN, p.x, p.y);
		// Holding for 1000 ms of real and looper time exceeds the platform's default long-press
		// timeout of 500 ms.
		idle(1000);
		touch(MotionEvent.ACTION_UP, p.x, p.y);
	}

	void touch(int action, int x, int y) {
		// The event starts with downTime 0 and metaState 0, and is sent through
		// dispatchTouchEvent, so it follows the same path as a real touch.
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	TipOverlayItem charger(int id) throws Exception {
		for (TipOverlayItem item : items()) {
			// Type 3 items are skipped so a cluster whose amount equals the id is never returned.
			// The result is null when the charger is not shown, and callers either await it or
			// dereference it directly.
			if (item.getAmount() == id && item.getType() != 3) {
				return item;
			}
		}
		return null;
	}

	View bubble() {
		// The bubble is taken to be the map view's first child; the result is null until one is
		// added, which is why awaits check for null first.
		return map.mapView.getChildAt(0);
	}

	String bubbleText(int id) {
		return ((TextView) bubble().findViewById(id)).getText().toString();
	}

	/** Runs the settings services the map started (Robolectric only records them). */
	void runSettingsServices() {
		// Each recorded service start is taken off the queue in turn; those without an action are
		// skipped. Each remaining one gets a fresh SettingsSyncService that is created and sent
		// one start command, so the sync actually happens.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getAction() != null) {
				Robolectric.buildService(SettingsSyncService.class, i).create().startCommand(0, 1);
			}
		}
	}

	@Test
	public void opensAroundTheUserThenFollowsZoomsTapsAndPans() throws Exception {
		open();
		// one charger asked for around the user: the map zooms in on it and the user
		assertEquals(55676100, map.mapView.getMapCenter().getLatitudeE6(), 1000);
		assertTrue(map.mapView.getZoomLevel() >= 17);
		assertEquals(Arrays.asList(1001), shown());
		// zoomed out, the chargers of the visible area are asked for, in clusters
		View zoomOut = ((ViewGroup) ((ViewGroup) map.mapView.getZoomButtonsController().getZoomControls()).getChildAt(0)).getChildAt(0);
		while (map.mapView.getZoomLevel() > 12) {
			zoomOut.performClick();
		}
		await(() -> shown().contains(-1));
		// a tap on a cluster zooms in on it, showing its chargers
		GeoPoint cluster = items().get(shown().indexOf(-1)).getPoint();
		tap(cluster);
		assertEquals(13, map.mapView.getZoomLevel());
		assertEquals(cluster.getLatitudeE6(), map.mapView.getMapCenter().getLatitudeE6());
		await(() -> shown().containsAll(Arrays.asList(1001, 1002, 1003, 2001)));
		// dragging the map east to west brings the west in, the east out
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		touch(MotionEvent.ACTION_MOVE, 250, 100);
		touch(MotionEvent.ACTION_UP, 250, 100);
		await(() -> !shown().contains(1003) && shown().contains(2002));
	}

	@Test
	public void filtersComeFromTheServerAndEachChangeIsSearchedAndSaved() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("filter_chnumber", 3).commit();
		logIn();
		open();
		// With the preference at 3, the opening search includes 1002, before the server's saved
		// filters are applied.
		assertTrue(shown().contains(1002));
		// The logged-in open starts settings services that only get recorded. Running them applies
		// the saved filters, which tick the available box and drop 1002 without the map moving.
		runSettingsServices();
		final CheckBox available = (CheckBox) map.findViewById(R.id.checkBoxAvailable);
		// the saved filter ticks its box and leaves the occupied charger out, without a move
		await(() -> available.isChecked() && !shown().contains(1002));
		assertEquals(View.VISIBLE, map.findViewById(R.id.favorites).getVisibility());
		map.mapView.getController().setZoom(13);
		// The zoom is set on the controller directly, and updateBoundsSilently is called before
		// waiting for the search over the new area.
		map.mapView.updateBoundsSilently();
		await(() -> shown().equals(Arrays.asList(1001, 2001)));
		// the tray opens over the map and greys its controls
		map.topPanel.getHandle().performClick();
		idle(500);
		// While the tray is open, the map type toggle is not clickable.
		assertFalse(map.mapToggle.isClickable());
		available.performClick();
		map.findViewById(R.id.checkBoxFree).performClick();
		// Unticking available and ticking free must each lead to a new search, ending with 1002
		// and 2002.
		await(() -> shown().equals(Arrays.asList(1002, 2002)));
		runSettingsServices();
		// The changed filters reach the server only when the settings services run. This waits
		// until the fetched user parameters leave free true in the cached config, with available
		// false as checked next.
		await(() -> TipChargeApi.fetchUserParameters(app) == 1 && DataCache.getInstance().getConfigBundle().getBoolean("free"));
		assertFalse(DataCache.getInstance().getConfigBundle().getBoolean("available"));
		// the fast charge box, restored, asks for mode 4 as when it is ticked
		Bundle fast = new Bundle();
		fast.putBoolean("dc", true);
		map.restoreFilters(fast);
		// restoreFilters maps the saved dc flag to mode4 in filterBundle, the same value a ticked
		// fast charge box gives.
		assertTrue(map.filterBundle.getBoolean("mode4"));
	}

	@Test
	public void satelliteNearestAndMyPosition() throws Exception {
		// With satellite_option set, the map opens in satellite view with the toggle checked, and
		// one click turns satellite off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("satellite_option", true).commit();
		open();
		assertTrue(map.mapToggle.isChecked() && map.satelliteOn);
		map.mapToggle.performClick();
		assertFalse(map.satelliteOn);
		// The nearest button opens the bubble of the closest charger, which must be City Hall
		// Square for the user's fix.
		map.findViewById(R.id.buttonNearest).performClick();
		await(() -> bubble() != null && bubble().getVisibility() == View.VISIBLE);
		assertEquals("City Hall Square", bubbleText(R.id.txtChargerStation));
		// After the centre is moved far away, the position button returns it exactly to the last
		// known fix.
		map.mapView.getController().setCenter(new GeoPoint(56000000, 10000000));
		map.mapToggle.getRootView().findViewById(R.id.buttonPos).performClick();
		assertEquals(55676100, map.mapView.getMapCenter().getLatitudeE6());
		assertEquals(12568300, map.mapView.getMapCenter().getLongitudeE6());
	}

	@Test
	public void myPositionBeforeTheLocationServiceConnects() throws Exception {
		// The LocationService binding fails, so no position is known yet and the position button
		// leaves the centre as it is.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, LocationService.class));
		map = Robolectric.buildActivity(TipMapActivity.class).setup().get();
		int lat = map.mapView.getMapCenter().getLatitudeE6();
		map.mapToggle.getRootView().findViewById(R.id.buttonPos).performClick();
		// no position to go to yet: the map stays
		assertEquals(lat, map.mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void addressSearchMovesTheSearchThere() throws Exception {
		open();
		map.findViewById(R.id.buttonSearch).performClick();
		assertEquals(View.VISIBLE, map.searchBar.getVisibility());
		TextView text = (TextView) map.findViewById(R.id.searchText);
		text.setText("Nowhere");
		// A search for an address the geocoder cannot find shows the no-address toast and keeps
		// the search bar open.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> app.getString(R.string.loc_no_address).equals(ShadowToast.getTextOfLatestToast()));
		text.setText("Nyhavn");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A found address hides the search bar and centres the map there, at latitude 55679700,
		// and the new search finds 1003 within a distance under 500.
		await(() -> charger(1003) != null && charger(1003).getDistance() < 500);
		assertEquals(View.GONE, map.searchBar.getVisibility());
		assertEquals(55679700, map.mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void longPressTellsTheAddressAndSearchesThere() throws Exception {
		open();
		// out at sea there is no address to tell
		map.mapView.getController().setZoom(10);
		int toasts = ShadowToast.shownToastCount();
		longPress(new GeoPoint(55640000, 12750000));
		idle(1500);
		// A long press where no address exists shows no toast at all, so the toast count stays the
		// same.
		assertEquals(toasts, ShadowToast.shownToastCount());
		longPress(new GeoPoint(55679700, 12585200));
		// A long press on a land point first toasts its address, then searches around it, which
		// brings 1003 in close.
		await(() -> "Nyhavn 1,\n1051 K\u00f8benhavn K,\nDenmark".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> charger(1003) != null && charger(1003).getDistance() < 500);
		// a new point's pin tapped before its address comes does not tell the last point's address
		GeoPoint pin = map.mapView.getProjection().fromPixels(40, 40);
		toasts = ShadowToast.shownToastCount();
		map.onPixelLongPress(40, 40);
		tap(pin);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void aTappedChargerShowsItsBubble() throws Exception {
		open();
		// The bubble shows the name, status, distance and address of the tapped charger.
		tap(charger(1001).getPoint());
		assertEquals(View.VISIBLE, bubble().getVisibility());
		assertEquals("City Hall Square", bubbleText(R.id.txtChargerStation));
		assertEquals(app.getString(R.string.marker_status_available), bubbleText(R.id.txtStatusValue));
		// Charger 1001 sits at 55.6759, 12.569, as the directions test below shows. From the fix
		// at 55.6761, 12.5683 that is about 0.0002 deg × 111 km = 22 m north and 0.0007 deg × 62.7
		// km = 44 m east, so sqrt(22² + 44²) is about 49 m.
		assertEquals("49 m", bubbleText(R.id.txtDistanceValue));
		assertTrue(bubbleText(R.id.txtLocationValue).startsWith("Raadhuspladsen 1"));
		assertEquals(R.drawable.marker_square_green, shadowOf(bubble().findViewById(R.id.square).getBackground()).getCreatedFromResId());
	}

	@Test
	public void everyFiveMinutesTheSelectedChargersStatusIsAskedAgain() throws Exception {
		open();
		tap(charger(1001).getPoint());
		idle(1500);
		// as last seen: occupied
		charger(1001).setColor(6);
		// Advancing the looper five minutes reaches the periodic status request for the selected
		// charger. Its reply must restore colour 1 and leave the bubble open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await(() -> charger(1001).getColor() == 1);
		assertEquals(View.VISIBLE, bubble().getVisibility());
	}

	@Test
	public void theFavouriteStateFromTheDetailsStaysWithTheCharger() throws Exception {
		logIn();
		// An empty config bundle is set in the cache before opening, and charger 2001 is awaited
		// until it is highlighted.
		DataCache.getInstance().setConfigBundle(new Bundle());
		open();
		map.mapView.getController().setZoom(14);
		map.mapView.updateBoundsSilently();
		await(() -> charger(2001) != null && charger(2001).isHighlighted());
		tap(charger(2001).getPoint());
		bubble().findViewById(R.id.buttonMarkerInfo).performClick();
		// the details removed the favourite
		shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, 300, new Intent().putExtra("fav_state", false));
		bubble().findViewById(R.id.buttonMarkerInfo).performClick();
		assertFalse(shadowOf(map).getNextStartedActivityForResult().intent.getBooleanExtra("favorite", true));
	}

	@Test
	public void bubbleButtonsOpenDetailsDirectionsStreetViewAndToggleTheFavourite() throws Exception {
		logIn();
		DataCache.getInstance().setConfigBundle(new Bundle());
		open();
		tap(charger(1001).getPoint());
		bubble().findViewById(R.id.buttonMarkerInfo).performClick();
		ShadowActivity.IntentForResult details = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(MarkerActivity.class.getName(), details.intent.getComponent().getClassName());
		// The details intent carries the charger's id and its latitude in microdegrees.
		assertEquals(2, details.requestCode);
		assertEquals(1001, details.intent.getIntExtra("id", 0));
		assertEquals(55675900, details.intent.getIntExtra("lat", 0));
		// back from the details, result 300 carries the favourite state
		shadowOf(map).receiveResult(details.intent, 300, new Intent().putExtra("fav_state", true));
		ToggleButton favourite = (ToggleButton) bubble().findViewById(R.id.buttonMarkerFavorite);
		assertTrue(favourite.isChecked() && bubble().getVisibility() == View.VISIBLE);
		bubble().findViewById(R.id.buttonMarkerDirections).performClick();
		assertEquals("google.navigation:q=55.6759,12.569", shadowOf(map).getNextStartedActivity().getDataString());
		// the street view page tells whether there is street view here
		View street = bubble().findViewById(R.id.buttonMarkerStreet);
		((AppLaunchHelper.JavascriptCheck) shadowOf((WebView) map.findViewById(R.id.webView)).getJavascriptInterface("Android")).hasStreetview(true);
		idle(100);
		street.performClick();
		assertTrue(shadowOf(map).getNextStartedActivity().getDataString().startsWith("google.streetview:cbll=55.6759,12.569"));
		// the route toggle draws the route from the user
		DirectionsServer.start();
		bubble().findViewById(R.id.buttonMarkerRoute).performClick();
		await(() -> map.mapView.getOverlays().get(0) instanceof PathOverlay);
		// the favourite toggle marks the charger on the server
		favourite.performClick();
		// Toggling the favourite highlights the charger and stores it on the server, where it is
		// the first favourite fetched.
		await(() -> charger(1001).isHighlighted());
		List<TipOverlayItem> favourites = new ArrayList<TipOverlayItem>();
		TipChargeApi.fetchFavorites(app, favourites);
		assertEquals(1001, favourites.get(0).getAmount());
	}

	@Test
	public void menuOpensTheOtherScreensAndLogsOut() throws Exception {
		open();
		// The menu is built by calling the activity's own callbacks on a RoboMenu. Before login
		// the favourites item is hidden, and each other item starts the matching screen.
		Menu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.favorites).isVisible());
		int[] items = { R.id.explanation, R.id.about, R.id.settings };
		Class<?>[] screens = { ExplanationActivity.class, AboutActivity.class, TipPreferenceActivity.class };
		for (int i = 0; i < items.length; i++) {
			map.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}
		logIn();
		// After logging in, the menu is prepared again so the favourites item reflects the new
		// session. Logout ends the session and hides the favourites control on the map.
		map.onPrepareOptionsMenu(menu);
		map.onOptionsItemSelected(menu.findItem(R.id.favorites));
		assertEquals(FavoritesActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map.onOptionsItemSelected(menu.findItem(R.id.logout));
		assertFalse(LoginSession.getInstance().isLoggedIn());
		assertEquals(View.GONE, map.findViewById(R.id.favorites).getVisibility());
	}

	@Test
	public void otherScreensShowAChargerOnTheMapOrCloseIt() throws Exception {
		TipOverlayItem aarhus = new TipOverlayItem(1004, new GeoPoint(56162900, 10203900), 1, 1);
		aarhus.setTitle("Aarhus Harbour");
		// The selection is set statically before the activity is built, and the map action tells
		// the screen to show it.
		MapOverlayManager.setSelection(new GeoPoint(56150000, 10200000), aarhus);
		open(new Intent(app, TipMapActivity.class).setAction("com.vg.tipcharge.ui.helpers.MAP_ACTION"));
		// The extra two seconds let the location poller run at least once, and the bubble must
		// survive it.
		idle(2000);
		// still shown after the location poller ran
		assertEquals(View.VISIBLE, bubble().getVisibility());
		assertEquals("Aarhus Harbour", bubbleText(R.id.txtChargerStation));
		// The favourites action centres on the same selection at zoom 16, and the finish action
		// closes the screen.
		controller.newIntent(new Intent(app, TipMapActivity.class).setAction("com.vg.tipcharge.ui.helpers.MAP_FAVORITES"));
		idle(500);
		assertEquals(16, map.mapView.getZoomLevel());
		assertEquals("Aarhus Harbour", bubbleText(R.id.txtChargerStation));
		controller.newIntent(new Intent(app, TipMapActivity.class).setAction("com.vg.tipcharge.ui.helpers.FINISH_ACTION"));
		assertTrue(map.isFinishing());
	}

	@Test
	public void stoppingBeforeTheLocationServiceConnectsReleasesIt() throws Exception {
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
		// The lifecycle reaches stop before any idle, so the service connection is still pending.
		// Once idled, no bound connection may remain.
		Robolectric.buildActivity(TipMapActivity.class).create().start().resume().pause().stop();
		idle(100);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void providerCheckConnectivityLossAndRecreation() throws Exception {
		// With the network provider off, opening shows the network location dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.alert_netloc_title), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		// findViewsWithText appends to found, which already holds the title view, so the yes
		// button is at index 1.
		dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.yes), View.FIND_VIEWS_WITH_TEXT);
		found.get(1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());
		// without network the map's controls are greyed
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle(100);
		assertEquals(View.INVISIBLE, map.mapView.getZoomButtonsController().getContainer().getVisibility());
		assertFalse(map.mapToggle.isClickable());
		// centre, zoom and filters are kept when the screen is made again, and its chargers load
		map.findViewById(R.id.checkBoxFree).performClick();
		map.mapView.getController().setCenter(new GeoPoint(55680000, 12565000));
		map.mapView.getController().setZoom(13);
		// The filter, centre and zoom set just before recreate must come back on the new instance,
		// and its search must load the free chargers.
		controller.recreate();
		map = controller.get();
		assertEquals(55680000, map.mapView.getMapCenter().getLatitudeE6());
		assertEquals(13, map.mapView.getZoomLevel());
		await(() -> shown().containsAll(Arrays.asList(1002, 2002)) && !shown().contains(1001));
		// and the filter boxes still work
		map.findViewById(R.id.checkBoxFree).performClick();
		// Clicking the free box on the recreated screen updates its filterBundle, which shows the
		// restored boxes are wired to the filters.
		assertFalse(map.filterBundle.getBoolean("free"));
	}
}
