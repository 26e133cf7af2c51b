/*
 * Converts a Location to a GeoPoint in microdegrees, truncating toward zero; a null location gives
 * null.
 */
package com.vg.tipcharge.ui.helpers;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public final class LocationUtils {
	
	public static GeoPoint toGeoPoint(Location location) {
		GeoPoint geoPoint = null;
		if (location != null) {
			int latitude = (int) (location.getLatitude() * 1E6);
			int longitude = (int) (location.getLongitude() * 1E6);
			geoPoint = new GeoPoint(latitude, longitude);
		}
		return geoPoint;
	}
}
