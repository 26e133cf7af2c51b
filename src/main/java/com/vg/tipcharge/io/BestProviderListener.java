/*
 * Forwards each location from its provider to LocationService.handleNewLocation with the flag
 * false. When that provider is disabled, it asks the service to request the best provider again;
 * enable and status changes are ignored.
 */
package com.vg.tipcharge.io;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Forwards location updates to the service.
 * 
 */
final class BestProviderListener implements LocationListener {

	final LocationService service;
	
	BestProviderListener(LocationService service) 
	{
		this.service = service;
	}
	
	@Override
	public final void onLocationChanged(Location location) 
	{
		LocationService.handleNewLocation(service, location, false);
	}
 
	@Override
	public final void onProviderDisabled(String provider) 
	{
		service.requestBestProvider();
	}

	@Override
	public final void onProviderEnabled(String provider) 
	{
	}
 
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
	
}
