package com.vg.tipcharge.io;

import android.os.Binder;

/**
 * Lets clients bound to LocationService get the service instance through getService().
 */
public final class LocationBinder extends Binder {
	
	// the associated location service
	final LocationService service;
	
	/**
	 * Create a binder associating it to a location service
	 */
	public LocationBinder(LocationService service) {
		this.service = service;
	}
	
	/**
	 * Get the location service associated with this binder
	 */
	public final LocationService getService() 
	{
		return service;
	}

}
