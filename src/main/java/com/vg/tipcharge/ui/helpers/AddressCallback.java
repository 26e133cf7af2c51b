package com.vg.tipcharge.ui.helpers;

import com.google.android.maps.GeoPoint;

/**
 * Receives ForwardGeocodeTask results on the UI thread. The point or the array is null when
 * nothing was found.
 */
public interface AddressCallback {
	/**
	 * Callback for results of geocoding
	 */
	void onPointResult(GeoPoint point, int mode);
	
	/**
	 * Callback for auto-complete mode of geocoding
	 */
	void onAddressesResult(String[] addresses);
}
