package com.vg.tipcharge.io;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

/**
 * The service keeps the best known location
 * and requests fresh location updates on request 
 */
public class LocationService extends Service implements GpsStatus.Listener {

	private final IBinder binder=new LocationBinder(this);
	
	//posts timeoutRunnable after a better location was found
	final Handler handler=new Handler();
	
	LocationManager locationManager;
	private List enabledProviders;
	private String bestProvider;
	/**
	 * These two listeners are shared by onCreate, requestLastKnownLocation and onGpsStatusChanged,
	 * so registering one again replaces its earlier registration.
	 */
	LocationListener networkListener=new SingleFixListener(this), gpsListener=new AccuracyListener(this);
	private LocationListener bestProviderListener=new BestProviderListener(this);
	
	LocationReceiver locationListener;
	private LifecycleListener gpsStatusCallback;
	Location lastLocation;
	
	//start from 5 minutes
	private int updateIntervalMs = 5*60*1000;
	//change the location if changed by 1000 metres at least
	private int updateMinDistance = 1000;
	
	boolean gpsFixed; //whether the first GPS location has been checked for a clock offset
	int gpsTimeOffset; //millis subtracted from GPS location times
	
	Runnable timeoutRunnable = new TimeoutTask(this);
	
	//GPS start and stop as GpsStatus events; the GpsStatus listener is refused from API 31
	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onStarted() { onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED); }
		@Override
		public void onStopped() { onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED); }
	};
	
	//corrects the GPS time and keeps the location if it is better than the last one
	static void handleNewLocation(LocationService service, Location location, boolean delayed) {
		boolean better = true;
		if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			if(service.gpsFixed) {
				if(service.gpsTimeOffset != 0)
					location.setTime(location.getTime() - service.gpsTimeOffset);
			} else {
				//GPS time a day ahead of the device clock
				if(location.getTime() - System.currentTimeMillis() >= 22*60*60*1000L) {
					location.setTime(location.getTime() - 24*60*60*1000L);
					service.gpsTimeOffset = 24*60*60*1000;
				}
				service.gpsFixed = true;
			}
		}
		Location currentLocation = service.lastLocation;
		if(location != null) {
			if(currentLocation != null) {
				// A fix more than 2 minutes newer always wins, and one more than 2 minutes older
				// always loses. In between, a fix wins if it is more accurate, or if it is newer
				// and not less accurate, or if it is newer, from the same provider and at most 200
				// m less accurate.
				long timeDelta = location.getTime() - currentLocation.getTime();
				boolean significantlyNewer = timeDelta > 2*60*1000L;
				boolean significantlyOlder = timeDelta < -2*60*1000L;
				boolean newer = timeDelta > 0L;
				if(!significantlyNewer) {
					if(!significantlyOlder) {
						// The int cast truncates, so a 0.5 m difference counts as equal accuracy.
						int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
						boolean lessAccurate = accuracyDelta > 0;
						boolean moreAccurate = accuracyDelta < 0;
						boolean significantlyLessAccurate = accuracyDelta > 200;
						String provider = location.getProvider();
						String currentProvider = currentLocation.getProvider();
						boolean sameProvider = provider == null ? currentProvider == null : provider.equals(currentProvider);
						if(!moreAccurate && (!newer || lessAccurate) && (!newer || significantlyLessAccurate || !sameProvider)) {
							better = false;
						}
					} else {
						better = false;
					}
				}
			}
		} else {
			better = false;
		}
		// Any pending timeout run is removed first. A delayed run waits 10 s, and a direct run
		// goes on the next handler turn.
		if(better) {
			service.lastLocation = location;
			service.handler.removeCallbacks(service.timeoutRunnable);
			if(delayed) {
				service.handler.postDelayed(service.timeoutRunnable, 10000L);
			} else {
				service.handler.post(service.timeoutRunnable);
			}
		}
	}
	
	//returns immediately and waits for results to be put in the lastLocation var
	//call this only when scanning for available chargers
	public final Location requestLastKnownLocation() {
		//may get null location
		if(enabledProviders.contains(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, networkListener);
		// The returned value is whatever is already held and may be null. Fixes from these
		// requests arrive later through the listeners.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, gpsListener);
		return lastLocation;
	}
	
	final void requestBestProvider(){
		Criteria locationCriteria=new Criteria();
		locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationCriteria.setAltitudeRequired(false);
		locationCriteria.setBearingRequired(false);
		locationCriteria.setSpeedRequired(false);
		locationCriteria.setCostAllowed(false);
		// The listener is unregistered first so that it keeps only the newly chosen provider,
		// interval and distance.
		locationManager.removeUpdates(bestProviderListener);
		//true gives only the enabled provider if found
		bestProvider=locationManager.getBestProvider(locationCriteria, true);
		// If no enabled provider matches, nothing is requested and bestProvider stays null.
		if(bestProvider!=null)
			locationManager.requestLocationUpdates(bestProvider, updateIntervalMs, updateMinDistance, bestProviderListener);
	}
	
	/**
	 * The interval is in millis and the distance in metres. Both take effect at once by
	 * re-registering.
	 */
	public final void setUpdateTiming(int updateInterval,int updateDistance){
		updateIntervalMs=updateInterval;
		updateMinDistance=updateDistance;
		requestBestProvider();
	}
	
	public final void setGpsCallback(LifecycleListener callback) {
		gpsStatusCallback=callback;
	}
	
	public final void setLocationListener(LocationReceiver listener) {
		locationListener=listener;
	}
	
	public final boolean isGpsEnabled(){
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public final boolean isNetworkEnabled(){
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
		// This is read once. Providers enabled later are not seen by requestLastKnownLocation.
		enabledProviders=locationManager.getProviders(true);
		
		//start with the last known network location
		if(enabledProviders.contains(LocationManager.NETWORK_PROVIDER)){
			lastLocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, networkListener);
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, gpsListener);
		//request updates according to criteria
		requestBestProvider();
		
		//add a status listener instance and receive status updates
		locationManager.registerGnssStatusCallback(gnssCallback, handler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(timeoutRunnable);
		locationManager.unregisterGnssStatusCallback(gnssCallback);
		//always remove update instances in onDestroy()
		locationManager.removeUpdates(networkListener);
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(bestProviderListener);
	}

	@Override
	public void onGpsStatusChanged(int eventCode) {
		//just listen to "gps now on" messages and "gps now off"
		if(eventCode==GpsStatus.GPS_EVENT_STARTED){
			//if callback registered then call it
			if(gpsStatusCallback!=null) gpsStatusCallback.onGpsEnabled();
			//when gps starts and best provider was not GPS then restart providers
			if(bestProvider==null||!bestProvider.equals(LocationManager.GPS_PROVIDER)){
				//a device without a network provider refuses updates from it
				if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, networkListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, gpsListener);
				requestBestProvider();
			}
		}else if(eventCode==GpsStatus.GPS_EVENT_STOPPED){
			//if callback registered then call it
			if(gpsStatusCallback!=null) gpsStatusCallback.onGpsDisabled();
			//check providers if best switched back to network also
			if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, networkListener);
			requestBestProvider();
		}
	}
}
