package com.vg.tipcharge.io;

import android.location.Location;

/**
 * Handler for the location service
 *
 */
public interface LocationReceiver {
	
	/**
	 * TimeoutTask passes the service's lastLocation here when its timeout fires.
	 */
	void onLocation(Location location);
}
