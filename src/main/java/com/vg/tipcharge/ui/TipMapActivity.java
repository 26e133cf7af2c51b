/*
 * Runs the main charger map screen: it builds a map view with custom zoom and satellite controls,
 * a sliding filter tray of checkboxes and an address search bar, and hands map work to a
 * MapOverlayManager. Checkbox changes are copied into filterBundle and saved after a short delay,
 * while restoreFilters pushes a bundle back into the boxes and on to the manager. Location comes
 * from a LocationService bound in onStart and released in onStop, and serviceBound guards each use
 * of it. Map callbacks, search results, connectivity broadcasts and tray events all lead either
 * into the manager or to enabling and disabling the on-map controls.
 */
package com.vg.tipcharge.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.LocationBinder;
import com.vg.tipcharge.io.LocationReceiver;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.PlaceFetcher;
import com.vg.tipcharge.io.ResultListener;
import com.vg.tipcharge.io.SettingsSyncService;
import com.vg.tipcharge.io.TipChargeApi;
import com.vg.tipcharge.ui.elems.SlidingTray;
import com.vg.tipcharge.ui.elems.TipAutoCompleteText;
import com.vg.tipcharge.ui.elems.TipMapView;
import com.vg.tipcharge.ui.elems.TipProgressBar;
import com.vg.tipcharge.ui.elems.StyledDialog;
import com.vg.tipcharge.ui.elems.MapListener;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.MapZoomControls;
import com.vg.tipcharge.ui.elems.DialogBuilder;
import com.vg.tipcharge.ui.elems.MarkerView;
import com.vg.tipcharge.ui.elems.TrayStateListener;
import com.vg.tipcharge.ui.helpers.AddressCallback;
import com.vg.tipcharge.ui.helpers.AppLaunchHelper;
import com.vg.tipcharge.ui.helpers.AddressLookup;
import com.vg.tipcharge.ui.helpers.MapOverlayManager;

public class TipMapActivity extends MapActivity implements ServiceConnection,
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener, ResultListener, LocationReceiver, MapListener, TrayStateListener,
        AddressCallback {
    /**
     * When true, the next service connection centers the map on the last known location and then
     * clears this flag. A restored state, a new intent, the map action and the favorites action
     * clear it first, and only the center action sets it again.
     */
    private boolean autoCenter = true;
    private CustomToast toast;
    /**
     * Stays true until the user takes over the position with the position button, a long press or
     * a search result. While it is true, a newly bound service gets this activity as its location
     * listener.
     */
    boolean initialLocation = true;

    LinearLayout searchBar;
    private ToggleButton searchButton;

    TipMapView mapView;
    private ViewGroup zoomContainer;

    MarkerView favoriteMarker;

    private View favoritesButton;
    /**
     * Current satellite mode, set from preferences and from the map toggle.
     */
    boolean satelliteOn;

    private MapZoomControls zoomControls;
    ToggleButton mapToggle;

    TipProgressBar progressBar;

    private TipAutoCompleteText searchText;

    private View positionButton;

    StyledDialog locationDialog;
    StyledDialog errorDialog;

    /**
     * Set by any preference change and consumed in onResume, so the preferences are applied once
     * on return instead of on every single change.
     */
    private boolean prefsChanged;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop;
     * locationService must not be used while this is false.
     */
    boolean serviceBound;
    SlidingTray topPanel;

    MapOverlayManager tipMapController;
    private AddressLookup searchHelper;
    AppLaunchHelper appLaunchHelper;

    LocationService locationService;
    /**
     * Mirror of the filter checkboxes, keyed by the same strings that restoreFilters reads. It is
     * written to the saved instance state and handed to the manager both on restore and on the
     * delayed save.
     */
    final Bundle filterBundle = new Bundle();
    /**
     * Main-thread handler that runs the delayed filter save, the location poller and the refresh
     * task.
     */
    final Handler handler = new Handler();
    /** Waits for the server's filters; unregisters itself on the reply, or at onDestroy. */
    private BroadcastReceiver settingsReply;
    private final Runnable refreshTask = new TipMapRefreshRunnable(this);

    /**
     * Every click first closes an open search bar, so a second press on the search toggle hides
     * it. The click unchecks the toggle, hideSearchBar hides the bar, and the checked test then
     * fails. With the bar hidden, hideSearchBar does nothing and the now checked toggle opens the
     * bar.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            hideSearchBar();
            switch (view.getId()) {
                case R.id.toggleMap:
                    satelliteOn = mapToggle.isChecked();
                    mapView.setSatellite(satelliteOn);
                    break;
                case R.id.buttonSearch:
                    if (searchButton.isChecked()) {
                        searchBar.setVisibility(View.VISIBLE);
                        searchText.requestFocus();
                    }
                    break;
                case R.id.buttonPos:
                    if (serviceBound) {
                        // Manual recentering stops location updates from steering the map, then
                        // recenters once on the last known location.
                        locationService.setLocationListener(null);
                        initialLocation = false;
                        tipMapController.onLocationUpdate(locationService.requestLastKnownLocation());
                    }
                    break;
                case R.id.buttonNearest:
                    tipMapController.loadChargers();
                    break;
            }
        }
    };

    /**
     * MapActivity requires this method; it reports that a route may be shown.
     */
    protected boolean isRouteDisplayed() {
        return true;
    }

    /**
     * Does nothing when the bar is already hidden. Otherwise it also unchecks the search toggle so
     * the toggle matches the bar, and closes the soft keyboard bound to the search field.
     */
    final void hideSearchBar() {
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchButton.setChecked(false);
            searchBar.setVisibility(View.GONE);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    private View.OnClickListener overlayListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.buttonMarkerChargersBatch:
                    tipMapController.selectCharger();
                    break;
                case R.id.buttonMarkerChargers:
                    tipMapController.showSelectedCharger();
                    break;
                case R.id.favoriteMarker:
                    favoriteMarker.setVisibility(View.GONE);
                    startActivityForResult(new Intent(TipMapActivity.this, MarkerActivity.class), 2);
                    break;
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The broadcast reports lost connectivity through this extra, so its value is
            // inverted; a missing extra counts as connected and re-enables the controls.
            boolean hasConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? false : true;
            setControlsEnabled(hasConnectivity);
        }
    };

    /**
     * Request 2 only. Result 200 hides the marker, and result 300 copies "fav_state" into the
     * marker's favorite toggle and its item. The route is shown again in every case.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        /* Show the marker again once the activity launched from it returns */
        if (requestCode == 2 && favoriteMarker != null) {
            favoriteMarker.setVisibility(View.VISIBLE);
            if (resultCode == 200) {
                favoriteMarker.hide();
            }
            if (resultCode == 300) {
                ToggleButton fav = (ToggleButton) favoriteMarker.findViewById(R.id.buttonMarkerFavorite);
                fav.setChecked(data.getBooleanExtra("fav_state", false));
                favoriteMarker.getStation().setHighlighted(fav.isChecked());
            }
            tipMapController.showRoute();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Cleared before handleIntent so that only the center action turns auto-centering back on.
        autoCenter = false;
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An intent with no action is ignored, and an unknown action changes nothing.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.vg.tipcharge.ui.helpers.MAP_ACTION")) {
                tipMapController.showSelectedCharger();
                autoCenter = false;
            } else if (intent.getAction().equals("com.vg.tipcharge.ui.helpers.MAP_FAVORITES")) {
                // The favorites action turns every filter off through an empty bundle, then zooms
                // to level 16 and selects a charger.
                restoreFilters(new Bundle());
                mapView.getController().setZoom(16);
                tipMapController.selectCharger();
                autoCenter = false;
            } else if (intent.getAction().equals("com.vg.tipcharge.ui.helpers.MAP_CENTER_ACTION")) {
                autoCenter = true;
            } else if (intent.getAction().equals("com.vg.tipcharge.ui.helpers.FINISH_ACTION")) {
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkBoxCreditcard:
                filterBundle.putBoolean("ccard", isChecked);
                break;
            case R.id.checkBoxRFID:
                filterBundle.putBoolean("rfid", isChecked);
                break;
            case R.id.checkBoxFree:
                filterBundle.putBoolean("free", isChecked);
                break;
            case R.id.checkBoxSMS:
                filterBundle.putBoolean("sms", isChecked);
                break;
            case R.id.checkBoxFastCh:
                filterBundle.putBoolean("dc", isChecked);
                // One box drives both "dc" and "mode4". restoreFilters sets both from "dc".
                filterBundle.putBoolean("mode4", isChecked);
                break;
            case R.id.checkBoxAvailable:
                filterBundle.putBoolean("available", isChecked);
                break;
            case R.id.checkBoxMode3:
                filterBundle.putBoolean("mode3", isChecked);
                break;
            case R.id.checkBoxAmp1:
                filterBundle.putBoolean("a10", isChecked);
                break;
            case R.id.checkBoxAmp2:
                filterBundle.putBoolean("a16", isChecked);
                break;
            case R.id.checkBoxAmp3:
                filterBundle.putBoolean("a32", isChecked);
                break;
            case R.id.checkBoxVol1:
                filterBundle.putBoolean("v230", isChecked);
                break;
            case R.id.checkBoxVol2:
                filterBundle.putBoolean("v400", isChecked);
                break;
            case R.id.checkBoxFavorites:
                filterBundle.putBoolean("favorite", isChecked);
                break;
            default:
                break;
        }
        /* Save the filter status after a while */
        handler.removeCallbacks(filterSaver);
        // Each toggle cancels the pending save and schedules a new one 200 ms later, so a burst of
        // changes is saved once. For example, boxes toggled at 0, 100 and 150 ms produce a single
        // save at 350 ms.
        handler.postDelayed(filterSaver, 200);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Views are wired in an order that later steps depend on. mapToggle and tipMapController
        // must exist before applyPreferences runs, and the manager must exist before
        // restoreFilters sends the restored or fetched filters to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        toast = CustomToast.makeToast(this, "", Toast.LENGTH_SHORT);

        findViewById(R.id.buttonNearest).setOnClickListener(clickListener);
        final WebView webView = (WebView) findViewById(R.id.webView);

        searchButton = (ToggleButton) findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(clickListener);
        searchBar = (LinearLayout) findViewById(R.id.searchBar);
        searchBar.setVisibility(View.GONE);
        searchText = (TipAutoCompleteText) findViewById(R.id.searchText);

        progressBar = (TipProgressBar) findViewById(R.id.progressBar);
        // The map view is built in code and inserted at index 0 of mapHolder, so the holder's
        // other children draw on top of it.
        mapView = new TipMapView(this);

        /* Programmatically set MapView layout params and other tweaks */
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.BOTTOM;
        mapView.setLayoutParams(layoutParams);
        mapView.setClickable(true);
        mapView.setId(R.id.mapview);

        ((FrameLayout) (findViewById(R.id.mapHolder))).addView(mapView, 0);
        mapView.setBuiltInZoomControls(true);
        mapView.setMapListener(this);

        topPanel = (SlidingTray) findViewById(R.id.topPanel);
        topPanel.setTrayStateListener(TipMapActivity.this);

        favoritesButton = findViewById(R.id.favorites);
        /* Set zoom container layout to sane defaults */
        final int pad = getResources().getDimensionPixelSize(R.dimen.zoom_bottom_padding);
        // The built-in zoom buttons are replaced by MapZoomControls inside the same layout, which
        // is then placed at the right with bottom padding taken from zoom_bottom_padding.
        final LinearLayout zoomLayout = (LinearLayout) mapView.getZoomButtonsController().getZoomControls();
        zoomLayout.removeAllViews();
        zoomControls = new MapZoomControls(mapView);
        zoomLayout.addView(zoomControls);
        final FrameLayout.LayoutParams zParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT);
        zParams.gravity = Gravity.RIGHT;
        zoomLayout.setLayoutParams(zParams);
        zoomLayout.setPadding(0, 0, 0, pad);
        zoomContainer = mapView.getZoomButtonsController().getContainer();

        final LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The satellite and position buttons are added to the zoom container, so they show and
        // hide together with the zoom controls.
        final View satLayout = li.inflate(R.layout.sat, null);
        zoomContainer.addView(satLayout);
        final FrameLayout.LayoutParams zcParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT);
        zcParams.gravity = Gravity.BOTTOM;
        satLayout.setLayoutParams(zcParams);
        satLayout.setPadding(0, 0, 0, pad);

        positionButton = satLayout.findViewById(R.id.buttonPos);
        positionButton.setOnClickListener(clickListener);

        appLaunchHelper = new AppLaunchHelper(webView);
        // The marker click listener and the web view launcher are given to the manager, which then
        // handles overlays, charger loading and route display for mapView.
        tipMapController = new MapOverlayManager(mapView, progressBar, new TipMapMarkerClickListener(this), 
            appLaunchHelper);
        // The activity acts as the address callback, so search results arrive in onPointResult.
        searchHelper = new AddressLookup(this, progressBar, this);
        searchText.setOnEditorActionListener(this);

        // The toggle is looked up in the zoom container because it belongs to the satellite layout
        // inflated into it.
        mapToggle = (ToggleButton) zoomContainer.findViewById(R.id.toggleMap);
        mapToggle.setOnClickListener(clickListener);

        /* Apply preferences */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Applied before the listener is registered, so the initial values are read directly and
        // only later edits set prefsChanged.
        applyPreferences(prefs);
        prefs.registerOnSharedPreferenceChangeListener(this);
        /* Reset the search state */
        PlaceFetcher.setSelectedPlace(null);

        /* Use this first to see if we are connected to any network */
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A saved state takes priority: its center (E6 integers), zoom and filters are restored and
        // autoCenter is skipped. Otherwise filters and provider checks run only on a fresh start
        // with a network. With no network, no filters are restored here.
        if (savedInstanceState != null) {
            // Coordinates are stored as microdegrees; for example, a latitude of 52.370200 is kept
            // as 52370200.
            final int lat = savedInstanceState.getInt("tipcharge.saved.lat");
            final int lon = savedInstanceState.getInt("tipcharge.saved.lon");
            final int zoom = savedInstanceState.getInt("tipcharge.saved.zoom");
            final MapController controller = mapView.getController();
            controller.setCenter(new GeoPoint(lat, lon));
            controller.setZoom(zoom);
            mapView.updateCenter();
            autoCenter = false;
            restoreFilters(savedInstanceState.getBundle("tipcharge.saved.filters"));
            // The restored area's chargers load once the map is laid out.
            mapView.post(new Runnable() {
                public void run() {
                    mapView.updateBoundsSilently();
                }
            });
        } else if (info != null && info.isConnectedOrConnecting()) {
            /* First, get login status */
            final boolean isLoggedIn = LoginSession.getInstance().isLoggedIn();
            final DataCache cache = DataCache.getInstance();
            final Bundle settings = cache.getConfigBundle();
            // A logged-in user with no cached settings gets the filters from SettingsSyncService,
            // applied when the "action.settings.show" local broadcast arrives. Cached settings are
            // applied at once, and a logged-out user starts with every filter off.
            if (isLoggedIn && settings == null) {
                settingsReply = new TipMapSettingsReceiver(this);
                LocalBroadcastManager.getInstance(this).registerReceiver(settingsReply, 
                    new IntentFilter("action.settings.show"));
                final Intent settingsIntent = new Intent(this, SettingsSyncService.class);
                settingsIntent.setAction("action.settings.get");
                settingsIntent.putExtra("userSettings", true);
                startService(settingsIntent);
            } else if (isLoggedIn && settings != null) {
                restoreFilters(settings);
            } else {
                restoreFilters(new Bundle());
            }

            /* Then, try to find out if GPS is enabled */
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Location providers are checked only on this path, a fresh start with a network.
            final boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
            final boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
            if (isGPS && isNetwork) {
                /* Both providers are enabled, zoom to the user position */
                mapView.getController().setZoom(17);
                mapView.updateCenter();
            } else {
                /* Pick the alert matching the disabled providers */
                int title = R.string.alert_netloc_title;
                int msg = R.string.alert_netloc_msg;
                if (!isGPS && !isNetwork) {
                    title = R.string.alert_loc_title;
                    msg = R.string.alert_loc_msg;
                } else if (!isGPS) {
                    title = R.string.alert_gps_title;
                    msg = R.string.alert_gps_msg;
                }
                DialogBuilder builder = new DialogBuilder(this);
                builder.setMessage(msg).setTitle(title).setPositiveButton(R.string.yes, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            /* Launch the settings */
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }).setNegativeButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                locationDialog = builder.create();
                locationDialog.show();
            }
        }
        // The session is restored whichever branch ran above. The launching intent is handled
        // last, so its action overrides the centering and filters set earlier.
        LoginSession.restoreFromBundle(savedInstanceState);
        handleIntent(getIntent());
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, Intent intent) {
            /* Get the settings from the result and store them */
            DataCache cache = DataCache.getInstance();
            Bundle result = new Bundle();
            final Bundle cached = cache.getConfigBundle();
            if (cached != null) {
                result.putAll(cached);
            }
            result.putAll(intent.getExtras());
            cache.setConfigBundle(result);
            if (LoginSession.getInstance().isLoggedIn()) {
                restoreFilters(result);
            }
            LocalBroadcastManager.getInstance(TipMapActivity.this).unregisterReceiver(settingsReceiver);
        }
    };

    /**
     * Expects a non-null bundle, and absent keys count as false. filterBundle becomes a copy of
     * the bundle with "mode4" forced to match "dc". For example, a bundle holding only "dc"=true
     * yields dc and mode4 true and every other filter false.
     */
    void restoreFilters(final Bundle bundle) {
        final boolean isAvailable = bundle.getBoolean("available", false);
        final boolean isDc = bundle.getBoolean("dc", false);
        final boolean isMode3 = bundle.getBoolean("mode3", false);
        final boolean is230v = bundle.getBoolean("v230", false);
        final boolean is400v = bundle.getBoolean("v400", false);
        final boolean is10a = bundle.getBoolean("a10", false);
        final boolean is16a = bundle.getBoolean("a16", false);
        final boolean is32a = bundle.getBoolean("a32", false);
        final boolean isCcard = bundle.getBoolean("ccard", false);
        final boolean isRfid = bundle.getBoolean("rfid", false);
        final boolean isFree = bundle.getBoolean("free", false);
        final boolean isSMS = bundle.getBoolean("sms", false);
        final boolean isFavorite = bundle.getBoolean("favorite", false);

        /* Store the bundle for later */
        filterBundle.clear();
        filterBundle.putAll(bundle);
        filterBundle.putBoolean("mode4", isDc);

        // Each box's listener is detached while the box is set. Otherwise onCheckedChanged would
        // rewrite filterBundle one key at a time and schedule a save of values the user did not
        // change.
        CheckBox available = (CheckBox) findViewById(R.id.checkBoxAvailable);
        available.setOnCheckedChangeListener(null);
        available.setChecked(isAvailable);
        available.setOnCheckedChangeListener(this);

        CheckBox mode3 = (CheckBox) findViewById(R.id.checkBoxMode3);
        mode3.setOnCheckedChangeListener(null);
        mode3.setChecked(isMode3);
        mode3.setOnCheckedChangeListener(this);

        CheckBox voltage230 = (CheckBox) findViewById(R.id.checkBoxVol1);
        voltage230.setOnCheckedChangeListener(null);
        voltage230.setChecked(is230v);
        voltage230.setOnCheckedChangeListener(this);

        CheckBox voltage400 = (CheckBox) findViewById(R.id.checkBoxVol2);
        voltage400.setOnCheckedChangeListener(null);
        voltage400.setChecked(is400v);
        voltage400.setOnCheckedChangeListener(this);

        CheckBox amp10 = (CheckBox) findViewById(R.id.checkBoxAmp1);
        amp10.setOnCheckedChangeListener(null);
        amp10.setChecked(is10a);
        amp10.setOnCheckedChangeListener(this);

        CheckBox amp16 = (CheckBox) findViewById(R.id.checkBoxAmp2);
        amp16.setOnCheckedChangeListener(null);
        amp16.setChecked(is16a);
        amp16.setOnCheckedChangeListener(this);

        CheckBox amp32 = (CheckBox) findViewById(R.id.checkBoxAmp3);
        amp32.setOnCheckedChangeListener(null);
        amp32.setChecked(is32a);
        amp32.setOnCheckedChangeListener(this);

        CheckBox fastChargers = (CheckBox) findViewById(R.id.checkBoxFastCh);
        fastChargers.setOnCheckedChangeListener(null);
        fastChargers.setChecked(isDc);
        fastChargers.setOnCheckedChangeListener(this);

        CheckBox ccard = (CheckBox) findViewById(R.id.checkBoxCreditcard);
        ccard.setOnCheckedChangeListener(null);
        ccard.setChecked(isCcard);
        ccard.setOnCheckedChangeListener(this);

        CheckBox rfid = (CheckBox) findViewById(R.id.checkBoxRFID);
        rfid.setOnCheckedChangeListener(null);
        rfid.setChecked(isRfid);
        rfid.setOnCheckedChangeListener(this);

        CheckBox free = (CheckBox) findViewById(R.id.checkBoxFree);
        free.setOnCheckedChangeListener(null);
        free.setChecked(isFree);
        free.setOnCheckedChangeListener(this);

        CheckBox sms = (CheckBox) findViewById(R.id.checkBoxSMS);
        sms.setOnCheckedChangeListener(null);
        sms.setChecked(isSMS);
        sms.setOnCheckedChangeListener(this);

        final CheckBox favorite = (CheckBox) findViewById(R.id.checkBoxFavorites);
        favorite.setOnCheckedChangeListener(null);
        favorite.setChecked(isFavorite);
        favorite.setOnCheckedChangeListener(this);

        /* Send the bundle downstream */
        tipMapController.restoreState(filterBundle);
    }

    /**
     * Fills the filter tray from the server's parameters and loads the chargers again with them.
     */
    void applyParameters(final Bundle params) {
        restoreFilters(params);
        // The reload is posted instead of run directly, so it runs after the current message has
        // finished.
        handler.post(new TipMapUpdateRunnable(this));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // Both menu resources are inflated into one menu, the map items first.
        menuInflater.inflate(R.menu.menu_map, menu);
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        /* user has finished input */
        boolean consumed = false;
        // IME_NULL covers the Enter key of a hardware keyboard. The event is consumed even when
        // the text is empty, so an empty search does nothing. Request code 1 marks the lookup as a
        // search, and onPointResult checks for it.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
            final String sText = searchText.getText().toString();
            if (!sText.equals("")) {
                searchHelper.lookup(v.getText().toString(), 1);
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favorites:
                startActivity(new Intent(this, FavoritesActivity.class));
                break;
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
                // Logout hides the favorites button and disables its own menu item at once;
                // onPrepareOptionsMenu recomputes both from the session the next time the menu
                // opens.
                favoritesButton.setVisibility(View.GONE);
                item.setEnabled(false);
                TipChargeApi.logout(this);
                PlaceFetcher.loadUserId();
                /* Hide the favorites button if necessary */
                final View childItem = mapView.getChildAt(0);
                // The map's first child, if there is one, is treated as the marker view and asked
                // to update its favorite control for the logged-out state.
                if (childItem != null) {
                    ((MarkerView) childItem).updateFavoriteVisibility();
                }
                break;
            default:
                break;
        }
        // Returning true consumes every item, including unmatched ones.
        return true;
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up: the connectivity receiver, the poller and the refresh
        // posts. Pending address lookups and manager tasks are cancelled as well.
        super.onPause();
        /* Stop any connectivity checks */
        unregisterReceiver(connectivityReceiver);
        /* Stop active tasks from the search helper */
        searchHelper.cancelAll();
        /* Stop active tasks from the controller */
        tipMapController.stopTasks();
        /* Stop location updates */
        handler.removeCallbacks(locationPoller);
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /* Stop waiting for a settings reply that has not come */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReply);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu is shown, so the logout and favorites items follow the current
        // login state.
        final boolean loggedIn = LoginSession.getInstance().isLoggedIn();
        menu.findItem(R.id.logout).setEnabled(loggedIn);
        final MenuItem faves = menu.findItem(R.id.favorites);
        faves.setVisible(loggedIn).setEnabled(loggedIn);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final LoginSession session = LoginSession.getInstance();
        final boolean isLoggedIn = session.isLoggedIn();
        /* Make favorites button visible/gone when user logs in/logs out */
        favoritesButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        /* Watch for connectivity changes */
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        /* If the preferences have changed since last resume, apply them */
        if (prefsChanged) {
            // Preferences edited in another screen, such as TipPreferenceActivity, are applied
            // here once on return.
            applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            prefsChanged = false;
        }
        /* Resume location updates */
        handler.postDelayed(locationPoller, 1000);
        /* Refresh the selected and pinned chargers' status every 5 minutes */
        handler.postDelayed(refreshTask, 300000L);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        /* Save the session and map state */
        LoginSession.saveToBundle(outState);
        // Center, zoom and filters are written under the keys that onCreate reads back, so a
        // recreated activity skips the network and provider checks.
        final GeoPoint center = mapView.getMapCenter();
        outState.putInt("tipcharge.saved.lat", center.getLatitudeE6());
        outState.putInt("tipcharge.saved.lon", center.getLongitudeE6());
        outState.putInt("tipcharge.saved.zoom", mapView.getZoomLevel());
        outState.putBundle("tipcharge.saved.filters", filterBundle);
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        /* We have bound to the service, we can use it now */
        locationService = ((LocationBinder) service).getService();
        locationService.setUpdateTiming(300000, 1000);
        /* Request location updates */
        if (initialLocation) {
            locationService.setLocationListener(this);
        }
        /* Set the last known/initial location automatically positioned */
        if (autoCenter) {
            // Centering happens once: clearing the flag keeps later rebinds from onStart from
            // moving the map back, unless the center action sets the flag again.
            tipMapController.onLocationUpdate(locationService.requestLastKnownLocation());
            autoCenter = false;
        }
        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        // The system calls this only when the service connection is lost; the poller and the click
        // handlers check the flag before touching locationService.
        serviceBound = false;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only records the change; the values are read in the next onResume.
        prefsChanged = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected runs later, so
        // locationService cannot be used right after this call.
        bindService(new Intent(this, LocationService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        /* Unbind from the service */
        // Releases the binding made in onStart, connected or not. unbindService does not call
        // onServiceDisconnected, so the flag is cleared here.
        unbindService(this);
        serviceBound = false;
    }

    /**
     * Runs 200 ms after the last checkbox change and hands the whole bundle to the manager to be
     * saved.
     */
    private Runnable filterSaver = new Runnable() {
        public void run() {
            tipMapController.saveFilterSettings(filterBundle);
        }
    };

    private void applyPreferences(final SharedPreferences prefs) {
        // Missing keys default to satellite off and a radius of 3.
        satelliteOn = prefs.getBoolean("satellite_option", false);
        mapView.setSatellite(satelliteOn);
        /* Show satellite toggle state */
        mapToggle.setChecked(satelliteOn);
        tipMapController.setRadius(prefs.getInt("filter_chnumber", 3));
    }

    /**
     * First runs 1 s after onResume, then every 30 s. If the service is not bound when it runs, it
     * stops rescheduling itself until the next onResume.
     */
    Runnable locationPoller = new Runnable() {
        public void run() {
            if (serviceBound) {
                tipMapController.updateUserLocation(locationService.requestLastKnownLocation());
                handler.postDelayed(locationPoller, 30000);
            }
        }
    };

    private void setControlsEnabled(final boolean enabled) {
        // INVISIBLE rather than GONE keeps the zoom container's space in the layout, while the
        // toggle and position buttons stay visible but ignore taps.
        final int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
        /* Hide and disable the zoom controls */
        zoomContainer.setVisibility(visibility);
        zoomControls.setEnabled(enabled);
        /* Disable the other map buttons */
        mapToggle.setClickable(enabled);
        positionButton.setClickable(enabled);
    }

    @Override
    public final void onTrayOpened() {
        // An open tray disables the map controls, the same way lost connectivity does.
        setControlsEnabled(false);
        topPanel.getHandle().setBackgroundResource(R.drawable.btn_curtain_exp);
    }

    @Override
    public final void onTrayClosed() {
        setControlsEnabled(true);
        topPanel.getHandle().setBackgroundResource(R.drawable.btn_curtain_col);
    }

    @Override
    public final void onLocation(final Location location) {
        tipMapController.updateUserLocation(location);
    }

    @Override
    public final void onPixelLongPress(final int x, final int y) {
        // A long press takes over from location updates, looks up the address under the pressed
        // pixel, and passes the tap on to the manager.
        if (serviceBound) {
            locationService.setLocationListener(null);
            initialLocation = false;
        }
        AddressLookup.lookupAddress(this, mapView.getProjection().fromPixels(x, y));
        tipMapController.onMapTapped(x, y);
    }

    @Override
    public final void onBounds(final GeoPoint nw, final GeoPoint se) {
        // Loads chargers for the visible corners; the animated variant below differs only by
        // passing true as the last argument.
        tipMapController.loadChargersBetween(nw, se, false);
    }

    @Override
    public final void onBoundsAnimated(final GeoPoint nw, final GeoPoint se) {
        tipMapController.loadChargersBetween(nw, se, true);
    }

    @Override
    public final void onPointResult(final GeoPoint point, final int resultCode) {
        // A null point means the lookup found nothing and shows a toast, and a point with a
        // request code other than 1 is ignored. A search result stops location tracking, closes
        // the search bar and the tray, and marks the point.
        if (point != null) {
            if (resultCode == 1) {
                if (serviceBound) {
                    locationService.setLocationListener(null);
                    initialLocation = false;
                }
                hideSearchBar();
                topPanel.close();
                tipMapController.setUserPoint(point);
            }
        } else {
            toast.setText(R.string.loc_no_address);
            toast.show();
        }
    }

    /**
     * This screen does not use address lists or generic results.
     */
    @Override
    public final void onAddressesResult(final String[] addresses) {
    }

    @Override
    public final void onResult(final int requestcode) {
    }
}
