/*
 * Passes each location to LocationService.handleNewLocation with the flag false, then unregisters
 * the service's network listener.
 */
package com.vg.tipcharge.io;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Listens for the location provider to return a first location.
 * 
 */
final class SingleFixListener implements LocationListener {

	final LocationService service;
	
	SingleFixListener(LocationService service) {
		this.service = service;
	}
	
	@Override
	public final void onLocationChanged(Location location) {
		LocationService.handleNewLocation(service, location, false);
		// Only the network listener is removed here; a registered GPS listener keeps receiving
		// updates.
		service.locationManager.removeUpdates(service.networkListener);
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
