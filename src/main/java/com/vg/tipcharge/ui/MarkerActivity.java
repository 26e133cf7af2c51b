/*
 * Detail screen for one charger marker, filled from intent extras: position in microdegrees,
 * status, type, id, distance, title, favourite state, and flags for street view and live distance.
 * The status chooses the colours of the square and the pointer. A ChargerInfoFragment found or
 * added under "charger_info" loads the details, after which the distance is recomputed from
 * LocationService. The service is bound from onStart to onStop only when "update_dist" is true.
 * Buttons open navigation or street view for the position, toggle the favourite through
 * FavoriteTask, or finish with one of two result codes.
 */
package com.vg.tipcharge.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.vg.tipcharge.R;
import com.vg.tipcharge.io.FavoriteTask;
import com.vg.tipcharge.io.LocationBinder;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.ResultListener;
import com.vg.tipcharge.ui.fragments.ChargerInfoFragment;
import com.vg.tipcharge.ui.model.TipOverlayItem;

/**
 * <p>Activity used to represent marker.</p>
 */
public class MarkerActivity extends FragmentActivity
	implements ServiceConnection, OnClickListener, ResultListener {
	
	private TipOverlayItem marker;
	private TextView distanceText, titleText;
	private GeoPoint location;
	/**
	 * status defaults to 9 when absent, and distance uses -1 for unknown.
	 */
	private int status, type, distance, chargerId;
	private boolean favorite;
	private ImageView pointerImage;
	private String title;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop. The
	 * connection arrives asynchronously after bindService, so refreshDistance must check it.
	 */
	private boolean serviceBound;
	private LocationService locationService;
	private boolean updateDistance;
	private LinearLayout squareLayout;
	private ToggleButton favoriteButton;
	private ChargerInfoFragment chargerInfoFragment;
	
	/**
	 * <p>Applies background color according to marker state.</p>
	 * 
	 * @param state marker state
	 */
	public final void applyMarkerColor(final int state) {
		// Only states 1, 2 and 6 have their own colour. Every other value, including the default
		// status 9, falls to black.
		switch(state) {
		case 1:
			squareLayout.setBackgroundResource(R.drawable.marker_square_green);
			pointerImage.setBackgroundResource(R.drawable.marker_pointer_green);
		break;
		case 2:
			squareLayout.setBackgroundResource(R.drawable.marker_square_blue);
			pointerImage.setBackgroundResource(R.drawable.marker_pointer_blue);
		break;
		case 6:
			squareLayout.setBackgroundResource(R.drawable.marker_square_red);
			pointerImage.setBackgroundResource(R.drawable.marker_pointer_red);
		break;
		default:
			squareLayout.setBackgroundResource(R.drawable.marker_square_black);
			pointerImage.setBackgroundResource(R.drawable.marker_pointer_black);
		break;
		}
	}
	
	/**
	 * <p>Refreshes distance to charging location.</p>
	 */
	public final void refreshDistance() {
		// updateDistance alone is not enough, because the service connection may not have arrived
		// yet.
		if (updateDistance && serviceBound) {
			Location loc = locationService.requestLastKnownLocation();
			// Without a fix yet the distance shown stays as it is.
			if (loc == null) {
				return;
			}
			
			// The provider name only labels this Location object; no reading is taken from it.
			Location markerLoc = new Location(LocationManager.NETWORK_PROVIDER);
			// GeoPoint holds microdegrees, so dividing by the double 1E6 gives degrees with the
			// fraction kept; e.g. 52520000 becomes 52.52.
			markerLoc.setLatitude(location.getLatitudeE6()/1E6);
			markerLoc.setLongitude(location.getLongitudeE6()/1E6);
			
			// distanceTo returns metres as a float, and the cast truncates it, e.g. 1234.9 becomes
			// 1234.
			int dist = (int)loc.distanceTo(markerLoc);
			distanceText.setText(TipOverlayItem.formatDistance(dist));
		}
	}
	
	/**
	 * <p>Called by ChargerInfoFragment after each load of the charger details.</p>
	 */
	public final void onChargerLoaded() {
		refreshDistance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marker_detailed);
		
		distanceText = (TextView)findViewById(R.id.distanceTextValue);
		titleText = (TextView)findViewById(R.id.titleTextValue);
		pointerImage = (ImageView)findViewById(R.id.pointer);
		
		findViewById(R.id.closeBtn).setOnClickListener(this);
		findViewById(R.id.buttonMarkerInfo).setOnClickListener(this);
		findViewById(R.id.buttonMarkerDirections).setOnClickListener(this);
		favoriteButton = (ToggleButton)findViewById(R.id.buttonMarkerFavorite);
		favoriteButton.setOnClickListener(this);
		
		// Without a live session the favourite toggle is hidden and takes no space in the layout.
		if(!LoginSession.getInstance().isLoggedIn()) {
			favoriteButton.setVisibility(View.GONE);
		}
		
		View streetView = findViewById(R.id.buttonMarkerStreet);
		streetView.setOnClickListener(this);
		View routeView = findViewById(R.id.buttonMarkerRoute);
		routeView.setEnabled(false);
		
		squareLayout = (LinearLayout)findViewById(R.id.square);
		
		Intent intent = getIntent();
		status = intent.getIntExtra("status", 9);
		type = intent.getIntExtra("type", 0);
		chargerId = intent.getIntExtra("id", 0);
		distance = intent.getIntExtra("distance", -1);
		title = intent.getStringExtra("title");
		favorite = intent.getBooleanExtra("favorite", false);
		
		int latitude = intent.getIntExtra("lat", 0);
		int longtitude = intent.getIntExtra("lon", 0);
		// The coordinate extras default to 0, so a missing position gives the point (0,0).
		location = new GeoPoint(latitude, longtitude);
		marker = new TipOverlayItem(chargerId, location, status, type);
		// The marker's highlighted flag carries the favourite state; onResult and the info button
		// read it back from there.
		marker.setHighlighted(favorite);
		updateDistance = intent.getBooleanExtra("update_dist", false);
		
		boolean panoramaAvailable = intent.getBooleanExtra("street_view", false);
		streetView.setEnabled(panoramaAvailable);
		
		// -1 is also the default when the extra is missing, so an absent distance shows the
		// unavailable text.
		if(distance != -1) {
			distanceText.setText(TipOverlayItem.formatDistance(distance));
		} else {
			distanceText.setText(R.string.marker_detailed_unavailable);
		}
		
		titleText.setText(title);
		applyMarkerColor(status);
		
		favoriteButton.setChecked(favorite);
		
		FragmentManager manager = getSupportFragmentManager();
		chargerInfoFragment = (ChargerInfoFragment)manager.findFragmentByTag("charger_info");
		// setIds is called only on a new fragment, so a restored fragment keeps whatever ids it
		// already holds.
		if(chargerInfoFragment == null) {
			chargerInfoFragment = new ChargerInfoFragment();
			chargerInfoFragment.setIds(type, chargerId);
			manager.beginTransaction().add(chargerInfoFragment, "charger_info").commit();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.buttonMarkerDirections:
			double markerLat = location.getLatitudeE6()/1E6;
			double markerLon = location.getLongitudeE6()/1E6;
			
			// The degree values are appended with Java's double formatting, e.g. "q=52.52,13.405".
			String navString = "google.navigation:q="+markerLat+","+markerLon;
			Intent navIntent = new Intent(Intent.ACTION_VIEW,
		            Uri.parse(navString)).setFlags(
		        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | 
		        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			
			startActivity(navIntent);
		break;
		case R.id.buttonMarkerFavorite:
			
			// The toggle has already flipped when onClick runs, so isChecked() gives the requested
			// new state. onResult later resets the toggle from the marker's highlighted flag.
			new FavoriteTask(this, this, marker, favoriteButton.isChecked());
			
		 break;
		case R.id.closeBtn:
			// Closing returns code 200 with no data, while the info button returns 300 with
			// "fav_state", so the caller can tell the two exits apart.
			setResult(200);
			finish();
		break;
		case R.id.buttonMarkerInfo: //Activity finishes and returns the favorite state
			Intent result = new Intent();
			result.putExtra("fav_state", marker.isHighlighted());
			setResult(300, result);
			finish();
		break;
		case R.id.buttonMarkerStreet:
			double streetLat = location.getLatitudeE6()/1E6;
			double streetLon = location.getLongitudeE6()/1E6;
			
			String streetString = "google.streetview:"+
					"cbll="+streetLat+","+streetLon+
					"&cbp=1,99.56,,1,-5.27&mz=21";
			Intent streetIntent = new Intent(Intent.ACTION_VIEW,
		            Uri.parse(streetString)).setFlags(
		        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | 
		        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(streetIntent);
		break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		locationService = ((LocationBinder) binder).getService();
		// 5*60*1000 is five minutes in milliseconds; 100 is passed as the second timing argument.
		locationService.setUpdateTiming(5*60*1000, 100);
		serviceBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceBound = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(updateDistance) {
			Intent serviceIntent = new Intent(this, LocationService.class);
			bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releases the binding made in onStart, connected or not.
		if(updateDistance) {
			unbindService(this);
			// Unbinding does not trigger onServiceDisconnected, so the flag has to be cleared
			// here.
			serviceBound = false;
		}
	}

	@Override
	public final void onResult(int result) {
		// The toggle is set from the marker rather than from the result value, so the highlighted
		// flag decides what the user sees.
		favoriteButton.setChecked(marker.isHighlighted());
	}
}
