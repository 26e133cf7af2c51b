/*
 * Runnable that, when run, hands the service's last known location to its registered receiver, if
 * one is set.
 */
package com.vg.tipcharge.io;

final class TimeoutTask implements Runnable {

	final LocationService service;
	
	TimeoutTask(LocationService service)
	{
		this.service = service;
	}
	
	@Override
	public final void run() 
	{
		if (service.locationListener != null)
			service.locationListener.onLocation(service.lastLocation);
	}
	
}
