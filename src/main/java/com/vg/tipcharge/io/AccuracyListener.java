/*
 * Takes location updates until one is accurate enough. Each fix is passed to
 * LocationService.handleNewLocation. Once a fix's accuracy radius drops below 20 metres, both the
 * network and the GPS listener are unregistered from the service's location manager.
 */
package com.vg.tipcharge.io;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Listens for a single location update of good enough accuracy.
 * 
 */
final class AccuracyListener implements LocationListener {

	final LocationService service;
	
	AccuracyListener(LocationService service) {
		this.service = service;
	}
	
	@Override
	public final void onLocationChanged(Location location) {
		// getAccuracy is in metres. A fix of 15 is forwarded with false and stops all updates; a
		// fix of 35 is forwarded with true and listening goes on.
		if (location.getAccuracy() < 20) {
			// we have a decent fix - just end it
			LocationService.handleNewLocation(service, location, false);
			service.locationManager.removeUpdates(service.networkListener);
			service.locationManager.removeUpdates(service.gpsListener);
		} else {
			LocationService.handleNewLocation(service, location, true);
		}
	}
 
	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}
 
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
