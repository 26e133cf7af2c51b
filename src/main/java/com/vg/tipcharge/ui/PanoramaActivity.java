/*
 * Displays charger search results both as a floating overlay on the live camera preview and as a
 * list, driven by location fixes from a bound service. Once connected, the service reports GPS
 * state and fixes back to this activity. checkGps then either shows a progress dialog and feeds
 * the last known fix into handleLocation, or raises a GPS alert. Each accepted fix updates the
 * overlay and list distances and starts a ChargerSearchTask. onResume and onPause pair up the wake
 * lock, camera, sensors, connectivity receiver, GPS callback and a delayed refresh, so every
 * resource taken in one is given back in the other.
 */
package com.vg.tipcharge.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LifecycleListener;
import com.vg.tipcharge.io.LocationBinder;
import com.vg.tipcharge.io.LocationReceiver;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.ar.CameraLayout;
import com.vg.tipcharge.ui.ar.FloatingLayout;
import com.vg.tipcharge.ui.elems.ChannelAdapter;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.DialogBuilder;
import com.vg.tipcharge.ui.elems.MessageDialog;
import com.vg.tipcharge.ui.elems.ProgressDialogBuilder;
import com.vg.tipcharge.ui.elems.StyledDialog;
import com.vg.tipcharge.ui.elems.TipProgressBar;

import java.util.ArrayList;

/**
 * Shows nearby chargers over the camera view. LocationService is bound in onStart and unbound in
 * onStop. serviceBound is true only while that connection is live, and each
 * locationService call below is guarded by it.
 */
public class PanoramaActivity extends Activity implements ServiceConnection, LifecycleListener, LocationReceiver {
	
	ListView listView;
	FloatingLayout floatingLayout;
	CameraLayout cameraLayout;
	ChannelAdapter adapter;
	TextView emptyListText;
	TipProgressBar progressBar;
	/**
	 * Posts and removes refreshTask, and both calls must go through this same instance for the
	 * removal in onPause to match.
	 */
	Handler handler = new Handler();
	/**
	 * The same list the adapter is built on in onCreate.
	 */
	ArrayList items;
	/**
	 * gpsAlert is rebuilt each time a GPS alert is shown; while secondaryDialog is showing,
	 * handleGpsUnavailable shows no GPS alert.
	 */
	StyledDialog gpsAlert, secondaryDialog;
	MessageDialog progressDialog;
	CustomToast toaster;
	/**
	 * The latest search, or null before the first fix and after onPause.
	 */
	ChargerSearchTask searchTask;
	private LocationService locationService;
	private Camera camera;
	private PowerManager.WakeLock wakeLock;
	private boolean serviceBound;
	/**
	 * The last accepted fix, set back to null when GPS becomes unavailable.
	 */
	Location location;
	/**
	 * Each listener is built once and given this activity, so it can reach the fields above.
	 */
	private BroadcastReceiver connectivityReceiver = new PanoramaConnectivityReceiver(this);
	private View.OnClickListener listButtonListener = new PanoramaToggleListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new PanoramaItemClickListener(this);
	DialogInterface.OnDismissListener dismissListener = new PanoramaDismissListener(this);
	Runnable refreshTask = new PanoramaRefreshRunnable(this);
	
	
	
	/**
	 * Fixes that are null or 1000 m or worse in accuracy are dropped. Each accepted fix updates
	 * distances and starts a new search in place of the one still running, and searchTask keeps
	 * the latest one so onPause can cancel it.
	 */
	private void handleLocation(Location newLocation) {
		// fixes less accurate than 1 km are ignored
		if (newLocation != null && newLocation.getAccuracy() < 1000) {
			location = newLocation;
			floatingLayout.setLocation(location);
			
			if (adapter != null) {
				adapter.updateDistances(location);
			}
			
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			searchTask = new ChargerSearchTask(this, location);
			searchTask.execute();
		}
	}
	
	
	/**
	 * Runs on service connect and when GPS turns on. With GPS on it waits on a progress dialog,
	 * closes any open GPS alert and tries the last known fix at once; handleLocation drops it if
	 * null or coarse. Otherwise, including when the service is not bound, it shows a fresh GPS
	 * alert.
	 */
	private void checkGps() {
		if (serviceBound && locationService.isGpsEnabled()) {
			// Attached on every show because handleGpsUnavailable removes it.
			progressDialog.setOnDismissListener(dismissListener);
			progressDialog.setMessage(R.string.progress_gps);
			progressDialog.show();
			
			if (gpsAlert != null && gpsAlert.isShowing()) {
				gpsAlert.dismiss();
				gpsAlert = null;
			}
			
			handleLocation(locationService.requestLastKnownLocation());
		} else {
			gpsAlert = buildGpsAlert();
			gpsAlert.show();
		}
	}


	/**
	 * Runs when GPS is switched off or the service disconnects: it closes the progress dialog, may
	 * show a GPS alert, and forgets the current fix.
	 */
	private void handleGpsUnavailable() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Removing the listener first keeps this dismiss from running dismissListener.
			progressDialog.setOnDismissListener(null);
			progressDialog.dismiss();
		}
		
		// if there is no secondary dialog showing display a GPS alert dialog.
		if (serviceBound && !locationService.isGpsEnabled() && (secondaryDialog == null || !secondaryDialog.isShowing())) {
			gpsAlert = buildGpsAlert();
			gpsAlert.show();
		}
		
		location = null;
	}



	/**
	 * Builds a new alert on each call, with both buttons wired to listeners that get this
	 * activity; setCancelable(false) means the back key cannot close it, so only a button can.
	 */
	private StyledDialog buildGpsAlert() {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setMessage(R.string.alert_gps_pan_msg)
			   .setTitle(R.string.alert_gps_title)
			   .setPositiveButton(R.string.yes, new PanoramaLocationSettingsListener(this))
			   .setNegativeButton(new PanoramaCancelListener(this));
		StyledDialog dialog = builder.create();
		dialog.setCancelable(false);
		return dialog;
	}
	
	
	@Override
	public final void onGpsEnabled() {
		checkGps();
	}


	/**
	 * Fixes arrive here once onServiceConnected has registered this activity as the location
	 * listener.
	 */
	@Override
	public final void onLocation(Location location) {
		handleLocation(location);
	}
	
	@Override
	public final void onGpsDisabled() {
		handleGpsUnavailable();	
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panorama);
		findViewById(R.id.buttonList).setOnClickListener(listButtonListener);
		emptyListText = (TextView) findViewById(R.id.emptyListText);
		progressBar = (TipProgressBar) findViewById(R.id.progressBar);
		cameraLayout = (CameraLayout) findViewById(R.id.cameraLayout);
		floatingLayout = (FloatingLayout) findViewById(R.id.floatingLayout);
		listView = (ListView) findViewById(R.id.panList);
		items = new ArrayList();
		adapter = new ChannelAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists only from API 13 (HONEYCOMB_MR2), so older devices use the
		// deprecated width and height getters.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			floatingLayout.screenWidth = display.getWidth();
			floatingLayout.screenHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			floatingLayout.screenWidth = size.x;
			floatingLayout.screenHeight = size.y;
		}
		
		toaster = CustomToast.makeToast(this, "", Toast.LENGTH_LONG);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created here but held only between onResume and onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");

		progressDialog = new ProgressDialogBuilder(this).create();
		PlaceFetcher.init(this);
		// savedInstanceState is null on a first launch and holds the bundle written by
		// onSaveInstanceState on recreation.
		LoginSession.restoreFromBundle(savedInstanceState);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	
	/**
	 * Returns true for every item, including ids not handled below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.explanation:
			startActivity(new Intent(this, ExplanationActivity.class));
			break;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.settings:
			startActivity(new Intent(getBaseContext(), TipPreferenceActivity.class));
			break;
		case R.id.logout:
			TipChargeApi.logout(this);
			// Stays disabled until onPrepareOptionsMenu reads the login state again.
			item.setEnabled(false);
			break;
		}
		return true;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		wakeLock.release();
		if (camera != null) {
			// The layout drops its reference before the camera is released, so it never holds a
			// released camera.
			cameraLayout.setCamera(null);
			camera.release();
			camera = null;
		}
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		
		floatingLayout.stopSensors();
		unregisterReceiver(connectivityReceiver);
		// Only the GPS callback is cleared here; the binding itself stays until onStop.
		if (serviceBound)
			locationService.setGpsCallback(null);
		handler.removeCallbacks(refreshTask);
	}
	
	
	/**
	 * Runs before each display of the menu, so logout tracks the current login state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.logout);
		item.setEnabled(LoginSession.getInstance().isLoggedIn());
		return true;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		wakeLock.acquire();
		// Camera.open() opens the first back-facing camera; it is released again in onPause.
		camera = Camera.open();
		cameraLayout.setCamera(camera);
		floatingLayout.startSensors();
		// Restores the GPS callback that onPause cleared when the activity was not stopped between.
		if (serviceBound)
			locationService.setGpsCallback(this);
		
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Schedules refreshTask once, 300000 ms (five minutes) after resume; onPause removes it if
		// it has not run yet.
		handler.postDelayed(refreshTask, 300000L);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LoginSession.saveToBundle(outState);
	}

	/**
	 * Asynchronous result of bindService in onStart, which may arrive after onResume. It passes
	 * 60000 and 100 as update timing and registers both callbacks. serviceBound is set before
	 * checkGps because checkGps tests it, and would otherwise always show the alert.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		locationService = ((LocationBinder) service).getService();
		locationService.setUpdateTiming(60000, 100);
		locationService.setGpsCallback(this);
		locationService.setLocationListener(this);
		serviceBound = true;
		checkGps();
	}

	/**
	 * Runs when the service is lost without an unbind; handleGpsUnavailable is called while
	 * serviceBound is still true, so it can still query the service and show a GPS alert.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		handleGpsUnavailable();
		serviceBound = false;
	}


	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the connection comes later
	 * through onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, LocationService.class);
		bindService(intent, this, Context.BIND_AUTO_CREATE);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releases the binding made in onStart, connected or not. Clearing the flag then blocks
		// further locationService calls.
		unbindService(this);
		serviceBound = false;
	}
}
